package ch.fendenix.stvbe.security.saml.wss4j;

import java.util.Properties;

import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.saml.SAMLIssuer;
import org.opensaml.SAMLAssertion;
import org.w3c.dom.Document;

/**
 * SAMLIssuer für WSS4J, der keine Assertion ausstellt, sondern die für den aktuellen Thread
 * übergebene Assertion unverändert weiterreicht.
 */
public class PassthroughSamlIssuer implements SAMLIssuer {

    private static final ThreadLocal<SAMLAssertion> ASSERTION = new ThreadLocal<SAMLAssertion>();

    /**
     * Wird von der SAMLIssuerFactory mit den Properties der SAML Properties Datei aufgerufen.
     *
     * @param properties SAML Properties (nicht verwendet)
     */
    public PassthroughSamlIssuer(Properties properties) {
    }

    /**
     * Setzt die Assertion, die der aktuelle Thread weiterreicht.
     *
     * @param assertion Assertion oder null, um sie zu entfernen
     */
    public static void setAssertion(SAMLAssertion assertion) {
        ASSERTION.set(assertion);
    }

    /**
     * @return true, falls der aktuelle Thread eine Assertion weiterreicht
     */
    public boolean isAssertionAvailable() {
        return ASSERTION.get() != null;
    }

    public SAMLAssertion newAssertion() {
        return ASSERTION.get();
    }

    public void setUserCrypto(Crypto crypto) {
        // no signing, no crypto
    }

    public void setUsername(String username) {
        // the assertion is handed on as it is
    }

    public Crypto getIssuerCrypto() {
        return null;
    }

    public String getIssuerKeyName() {
        return null;
    }

    public String getIssuerKeyPassword() {
        return null;
    }

    public boolean isSenderVouches() {
        return false;
    }

    public void setInstanceDoc(Document instanceDoc) {
        // the assertion is not built for a document
    }
}
