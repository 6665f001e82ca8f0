/*
 * Runs end-to-end tests against the CXF endpoint that ExampleServer publishes behind
 * WSS4JInInterceptor and CxfSamlValidationInterceptor. Each test posts a raw SOAP request over
 * HTTP and inspects the response text: a trusted, current assertion must come back as principal
 * and issuer, and every other case must produce a fault.
 */
package ch.fendenix.stvbe.security.saml.handler;

import static ch.fendenix.stvbe.security.saml.example.ExampleServer.CXF_ADDRESS;
import static ch.fendenix.stvbe.security.saml.example.ExampleServer.assertion;
import static ch.fendenix.stvbe.security.saml.example.ExampleServer.post;
import static ch.fendenix.stvbe.security.saml.example.ExampleServer.request;
import static org.junit.Assert.assertTrue;

import ch.fendenix.stvbe.security.saml.example.ExampleServer;

import java.util.Date;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.message.MessageImpl;
import org.junit.BeforeClass;
import org.junit.Test;

public class CxfSamlValidationInterceptorTest {

    /**
     * ExampleServer.publish publishes only once per JVM, so this test class and the other test
     * classes can all call it.
     */
    @BeforeClass
    public static void publish() {
        ExampleServer.publish();
    }

    @Test
    public void acceptsAssertionOfTrustedIssuer() throws Exception {
        // The assertions are valid for 60000 ms. whoami formats its answer as principal plus
        // issuer in brackets, so the issuer is always test-issuer.
        assertTrue(post(CXF_ADDRESS, request(assertion("alice", 60000))).contains("<return>alice (test-issuer)</return>"));
        assertTrue(post(CXF_ADDRESS, request(assertion("bob", 60000))).contains("<return>bob (test-issuer)</return>"));
    }

    @Test
    public void refusesMissingOrInvalidAssertion() throws Exception {
        Date now = new Date();
        assertFault(post(CXF_ADDRESS, request(null)));
        // A null signer alias yields an unsigned assertion.
        assertFault(post(CXF_ADDRESS, request(assertion("alice", null, null, null))));
        assertFault(post(CXF_ADDRESS, request(assertion("alice", ExampleServer.OTHER_ALIAS, null, null))));
        // notOnOrAfter is set to the time before the request, so by the time the server checks it,
        // the assertion has already expired.
        assertFault(post(CXF_ADDRESS, request(assertion("alice", ExampleServer.ISSUER_ALIAS, null, now))));
    }

    @Test(expected = IllegalStateException.class)
    public void unconfiguredInterceptorRefuses() {
        new CxfSamlValidationInterceptor().handleMessage(new SoapMessage(new MessageImpl()));
    }

    /**
     * A response passes only if it has a fault and no return element.
     * JaxWsSamlValidationHandlerTest reuses this helper.
     */
    static void assertFault(String response) {
        assertTrue(response, response.contains("<soap:Fault>") && !response.contains("<return>"));
    }
}
