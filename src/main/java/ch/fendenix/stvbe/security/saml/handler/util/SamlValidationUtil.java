package ch.fendenix.stvbe.security.saml.handler.util;

import ch.fendenix.stvbe.security.saml.handler.extract.SamlAssertionExtractor;
import ch.fendenix.stvbe.security.saml.verify.SamlAssertionVerifier;

import java.util.Iterator;

import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLSubjectStatement;

/**
 * Validiert die SAML Assertion einer Nachricht.
 */
public final class SamlValidationUtil {

    private SamlValidationUtil() {
    }

    /**
     * Extrahiert die Assertion, verifiziert sie und bestimmt den Principal.
     *
     * @param extractor liefert die Assertion
     * @param verifier verifiziert die Assertion
     * @return Assertion und Principal Name
     * @throws SamlValidationException falls keine Assertion vorhanden oder sie ungültig ist
     */
    public static SamlValidationResult validate(SamlAssertionExtractor extractor, SamlAssertionVerifier verifier)
            throws SamlValidationException {
        SAMLAssertion assertion = extractor.getSAMLAssertion();
        if (assertion == null) {
            throw new SamlValidationException("no SAML assertion found");
        }
        verifier.verify(assertion);
        // The principal is named by the subject of the first subject statement.
        for (Iterator<?> iter = assertion.getStatements(); iter.hasNext();) {
            Object statement = iter.next();
            if (statement instanceof SAMLSubjectStatement) {
                String name = ((SAMLSubjectStatement) statement).getSubject().getNameIdentifier().getName();
                return new SamlValidationResult(assertion, name);
            }
        }
        throw new SamlValidationException("SAML assertion has no subject statement");
    }
}
