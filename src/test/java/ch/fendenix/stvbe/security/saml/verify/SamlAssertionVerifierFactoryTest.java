/*
 * Tests the verifier built from ExampleServer.config, called through SamlValidationUtil.validate,
 * so each refusal is checked by its exact exception message. It also tests that the factory
 * rejects a configuration with a missing key, a wrong password or an unknown alias, again by
 * message.
 */
package ch.fendenix.stvbe.security.saml.verify;

import static ch.fendenix.stvbe.security.saml.example.ExampleServer.ISSUER_ALIAS;
import static ch.fendenix.stvbe.security.saml.example.ExampleServer.OTHER_ALIAS;
import static ch.fendenix.stvbe.security.saml.example.ExampleServer.assertion;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ch.fendenix.stvbe.security.saml.example.ExampleServer;
import ch.fendenix.stvbe.security.saml.handler.extract.SamlAssertionExtractor;
import ch.fendenix.stvbe.security.saml.handler.util.SamlValidationException;
import ch.fendenix.stvbe.security.saml.handler.util.SamlValidationUtil;

import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.opensaml.SAMLAssertion;

public class SamlAssertionVerifierFactoryTest {

    /**
     * The verifier is built once per test instance and trusts only the certificate under
     * ISSUER_ALIAS.
     */
    private final SamlAssertionVerifier verifier = SamlAssertionVerifierFactory.getInstance().createVerifier(ExampleServer.config());

    @Test
    public void refusesInvalidAssertions() throws Exception {
        long now = System.currentTimeMillis();
        // The cases follow the verifier's check order. Unsigned fails the first check. A signature
        // by the OTHER_ALIAS key fails against the issuer certificate. With notOnOrAfter set to
        // now, the later check time is no longer before it, so the assertion has expired. With
        // notBefore one minute ahead, it is not yet valid.
        assertRefused("SAML assertion is not signed", assertion("alice", null, null, null));
        assertRefused("SAML assertion signature is not valid", assertion("alice", OTHER_ALIAS, null, null));
        assertRefused("SAML assertion has expired", assertion("alice", ISSUER_ALIAS, null, new Date(now)));
        assertRefused("SAML assertion is not yet valid", assertion("alice", ISSUER_ALIAS, new Date(now + 60000), null));
        // A null assertion is rejected inside validate before the verifier is called.
        assertRefused("no SAML assertion found", null);
    }

    @Test
    public void refusesIncompleteConfiguration() {
        // Putting null removes the value in effect, so the factory's get helper reports the key as
        // missing.
        assertConfigRefused("keystore.alias", null, "configuration key keystore.alias is missing");
        // A wrong password makes keyStore.load throw, and the factory wraps that error with the
        // "could not be read" message.
        assertConfigRefused("keystore.password", "wrong", "keystore src/test/resources/test-keystore.p12 could not be read");
        // An unknown alias makes getCertificate return null, which produces the alias message.
        assertConfigRefused("keystore.alias", "unknown", "keystore src/test/resources/test-keystore.p12 has no certificate with alias unknown");
    }

    /**
     * The fixed assertion is wrapped in an anonymous extractor. fail throws AssertionError, which
     * this catch does not catch, so a validation that wrongly succeeds still fails the test.
     */
    private void assertRefused(String message, final SAMLAssertion assertion) {
        try {
            SamlValidationUtil.validate(new SamlAssertionExtractor() {
                public SAMLAssertion getSAMLAssertion() {
                    return assertion;
                }
            }, verifier);
            fail(message);
        } catch (SamlValidationException e) {
            assertEquals(message, e.getMessage());
        }
    }

    /**
     * Each call starts from a fresh map, so changing one key here leaves the other cases
     * untouched.
     */
    private static void assertConfigRefused(String key, String value, String message) {
        Map<String, String> config = ExampleServer.config();
        config.put(key, value);
        try {
            SamlAssertionVerifierFactory.getInstance().createVerifier(config);
            fail(message);
        } catch (IllegalArgumentException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
