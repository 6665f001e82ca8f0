/*
 * Checked exception for a missing or invalid assertion; the second constructor keeps the
 * underlying cause, such as a failed signature check.
 */
package ch.fendenix.stvbe.security.saml.handler.util;

/**
 * Die SAML Assertion fehlt oder ist ungültig.
 */
public class SamlValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public SamlValidationException(String message) {
        super(message);
    }

    public SamlValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
