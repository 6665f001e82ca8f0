/*
 * Checks an assertion in a fixed order. It must be signed, its signature must verify against the
 * single issuer certificate given at construction, and the current time must lie inside its
 * validity window. Each failure throws SamlValidationException with its own message, so the first
 * check that fails decides what the caller sees.
 */
package ch.fendenix.stvbe.security.saml.verify;

import ch.fendenix.stvbe.security.saml.handler.util.SamlValidationException;

import java.security.cert.Certificate;
import java.util.Date;

import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLException;

/**
 * Prüft, ob eine Assertion vom vertrauenswürdigen Aussteller signiert wurde und jetzt gültig ist.
 */
public class CertificateSamlAssertionVerifier implements SamlAssertionVerifier {

    private final Certificate issuerCertificate;

    /**
     * @param issuerCertificate Zertifikat des vertrauenswürdigen Ausstellers
     */
    public CertificateSamlAssertionVerifier(Certificate issuerCertificate) {
        this.issuerCertificate = issuerCertificate;
    }

    public void verify(SAMLAssertion assertion) throws SamlValidationException {
        // Checked before the signature so that an unsigned assertion gets its own message rather
        // than a signature failure.
        if (!assertion.isSigned()) {
            throw new SamlValidationException("SAML assertion is not signed");
        }
        try {
            assertion.verify(issuerCertificate);
        }
        catch (SAMLException e) {
            throw new SamlValidationException("SAML assertion signature is not valid", e);
        }
        Date now = new Date();
        // The window is half-open: notBefore is inclusive and notOnOrAfter is exclusive. A missing
        // bound is simply skipped. For example, a notOnOrAfter equal to now already counts as
        // expired.
        if (assertion.getNotBefore() != null && now.before(assertion.getNotBefore())) {
            throw new SamlValidationException("SAML assertion is not yet valid");
        }
        if (assertion.getNotOnOrAfter() != null && !now.before(assertion.getNotOnOrAfter())) {
            throw new SamlValidationException("SAML assertion has expired");
        }
    }
}
