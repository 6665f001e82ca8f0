/*
 * Searches the WSS4J receive results for a SAML assertion that WSS4J has already processed. The
 * outer Vector holds one WSHandlerResult per handler run, and each of these holds engine results;
 * the first non-null assertion in that nested order is returned.
 */
package ch.fendenix.stvbe.security.saml.handler.extract;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ws.security.WSSecurityEngineResult;
import org.apache.ws.security.handler.WSHandlerResult;
import org.opensaml.SAMLAssertion;

/**
 * Extrahiert die SAML Assertion aus WSS4j.
 */
public class Wss4jAssertionExtractor implements SamlAssertionExtractor {
    private static final Log log = LogFactory.getLog(Wss4jAssertionExtractor.class);

    /**
     * May be null when no WSS4J results exist.
     */
    private Vector<WSHandlerResult> result;


    public Wss4jAssertionExtractor(Vector<WSHandlerResult> results) {
        this.result = results;
    }

    /**
     * Liefert die erste SAML Assertion aus den WSS4j Resultaten.
     *
     * @return SAML Assertion oder null, falls keine gefunden wurde
     */
    public SAMLAssertion getSAMLAssertion() {
        // A null list counts the same as an empty one: the method returns null.
        if (result != null) {
            for (WSHandlerResult res : result) {
                @SuppressWarnings("unchecked")
				Vector<WSSecurityEngineResult> secResults = res.getResults();
                // Handler results are visited in Vector order, and within each one its engine
                // results, so an earlier handler's assertion wins.
                for (WSSecurityEngineResult secRes : secResults) {
                    SAMLAssertion assertion = secRes.getAssertion();
                    if (assertion != null) {
                        if (log.isDebugEnabled()) {
                            log.debug("SAML Assertion found: " + assertion);
                        }
                        return assertion;
                    }
                }
            }
        }
        log.debug("No SAML Assertion found");
        // Returning null leaves it to the caller to reject a message without an assertion.
        return null;
    }

}
