package ch.fendenix.stvbe.security.saml.handler.extract;

/**
 * Fehler beim Extrahieren der SAML Assertion aus einer Nachricht.
 */
public class SamlAssertionExtractorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SamlAssertionExtractorException(String message, Throwable cause) {
        super(message, cause);
    }
}
