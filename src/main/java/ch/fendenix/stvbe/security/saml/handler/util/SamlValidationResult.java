/*
 * Immutable result of SamlValidationUtil.validate, holding the verified assertion and the name
 * identifier taken from the subject of its first subject statement. Both fields are set once, in
 * the constructor.
 */
package ch.fendenix.stvbe.security.saml.handler.util;

import org.opensaml.SAMLAssertion;

/**
 * Resultat einer erfolgreichen Validierung: die Assertion und der Name des Principals.
 */
public class SamlValidationResult {

    private final SAMLAssertion assertion;
    private final String principalName;

    public SamlValidationResult(SAMLAssertion assertion, String principalName) {
        this.assertion = assertion;
        this.principalName = principalName;
    }

    public SAMLAssertion getAssertion() {
        return assertion;
    }

    public String getPrincipalName() {
        return principalName;
    }
}
