package ch.fendenix.stvbe.security.saml.handler.extract;

import org.opensaml.SAMLAssertion;

/**
 * Liefert die SAML Assertion einer Nachricht.
 */
public interface SamlAssertionExtractor {

    /**
     * @return SAML Assertion oder null, falls keine vorhanden ist
     */
    SAMLAssertion getSAMLAssertion();
}
