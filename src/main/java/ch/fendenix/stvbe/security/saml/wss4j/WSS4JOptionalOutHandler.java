/*
 * Filters the outgoing WSS4J action list at lookup time, so each outgoing message's security steps
 * depend on whether the issuer built from the configured SAML property file currently holds an
 * assertion.
 */
package ch.fendenix.stvbe.security.saml.wss4j;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ws.security.saml.SAMLIssuer;
import org.apache.ws.security.saml.SAMLIssuerFactory;
import org.codehaus.xfire.security.wss4j.WSS4JOutHandler;

/**
 * Hat der {@link PassthroughSamlIssuer} keine Assertion, wird die Action SAMLTokenUnsigned verworfen.
 * Bleibt danach keine Action uebrig, wird NoSecurity verwendet.
 */
public class WSS4JOptionalOutHandler extends WSS4JOutHandler {

	private static final Log log = LogFactory.getLog(WSS4JOptionalOutHandler.class);

	public WSS4JOptionalOutHandler() {
		super();
	}

	public WSS4JOptionalOutHandler(Properties props) {
		super(props);
	}

	@Override
	public String getString(String name, Object ctx) {
		// Only the action property is rewritten; every other property passes through unchanged.
		if (!"action".equals(name)) {
			return super.getString(name, ctx);
		}
		String action = super.getString(name, ctx);

		if (action.indexOf("SAMLTokenUnsigned") < 0) {
			return action;
		}

		// Without a SAML property file the issuer cannot be built, so the action stays as
		// configured.
		String propfile = getString("samlPropFile", ctx);
		if (propfile == null) {
			return action;
		}

		SAMLIssuer saml = SAMLIssuerFactory.getInstance(propfile);
		if (!(saml instanceof PassthroughSamlIssuer)) {
			return action;
		}

		if (((PassthroughSamlIssuer) saml).isAssertionAvailable()) {
			return action;
		}

		log.debug("the PassthroughSamlIssuer has no assertion available. SamlTokenUnsigned action will not run.");

		action = action.replace("SAMLTokenUnsigned", "");
		if (action.trim().length() == 0) {
			action = "NoSecurity";
		}

		return action;
	}
}
