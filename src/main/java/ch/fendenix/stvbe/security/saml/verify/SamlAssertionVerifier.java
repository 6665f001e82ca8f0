package ch.fendenix.stvbe.security.saml.verify;

import ch.fendenix.stvbe.security.saml.handler.util.SamlValidationException;

import org.opensaml.SAMLAssertion;

/**
 * Verifiziert eine SAML Assertion.
 */
public interface SamlAssertionVerifier {

    /**
     * @param assertion die zu prüfende Assertion
     * @throws SamlValidationException falls die Assertion ungültig ist
     */
    void verify(SAMLAssertion assertion) throws SamlValidationException;
}
