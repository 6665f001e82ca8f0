/*
 * Repeats the acceptance and refusal checks against the endpoint whose validation comes from the
 * @HandlerChain in handlers.xml instead of CXF interceptors. It also covers two further cases. A
 * handler whose init failed must throw on a message. An Axis message must yield its assertion
 * through SoapMsgAssertionExtractor, and afterwards its text no longer contains the Security
 * header.
 */
package ch.fendenix.stvbe.security.saml.handler;

import static ch.fendenix.stvbe.security.saml.example.ExampleServer.HANDLER_ADDRESS;
import static ch.fendenix.stvbe.security.saml.example.ExampleServer.assertion;
import static ch.fendenix.stvbe.security.saml.example.ExampleServer.post;
import static ch.fendenix.stvbe.security.saml.example.ExampleServer.request;
import static ch.fendenix.stvbe.security.saml.handler.CxfSamlValidationInterceptorTest.assertFault;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.fendenix.stvbe.security.saml.example.ExampleServer;
import ch.fendenix.stvbe.security.saml.handler.extract.SoapMsgAssertionExtractor;

import java.util.Map;

import org.apache.axis.Message;
import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.jaxws.handler.soap.SOAPMessageContextImpl;
import org.apache.cxf.message.MessageImpl;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.SAMLAssertion;

public class JaxWsSamlValidationHandlerTest {

    @BeforeClass
    public static void publish() {
        ExampleServer.publish();
    }

    /** Die Anfragen von ExampleServer.request sind eingerückt. */
    @Test
    public void acceptsAssertionOfTrustedIssuer() throws Exception {
        assertTrue(post(HANDLER_ADDRESS, request(assertion("alice", 60000))).contains("<return>alice (test-issuer)</return>"));
        assertTrue(post(HANDLER_ADDRESS, request(assertion("bob", 60000))).contains("<return>bob (test-issuer)</return>"));
    }

    @Test
    public void refusesMissingOrInvalidAssertion() throws Exception {
        assertFault(post(HANDLER_ADDRESS, request(null)));
        // Only the missing and the unsigned cases are posted here; the invalid-signature and
        // expired cases run through the same verifier in SamlAssertionVerifierFactoryTest.
        assertFault(post(HANDLER_ADDRESS, request(assertion("alice", null, null, null))));
    }

    @Test(expected = IllegalStateException.class)
    public void failedInitRefusesEveryRequest() {
        Map<String, String> config = ExampleServer.config();
        // ExampleServer.config returns a new map on each call, so this wrong password does not
        // affect the published endpoints.
        config.put("keystore.password", "wrong");
        JaxWsSamlValidationHandler handler = new JaxWsSamlValidationHandler();
        handler.init(config);
        // Even an empty message context must lead to IllegalStateException, which shows that a
        // handler whose init failed refuses the message rather than letting it through.
        handler.handleMessage(new SOAPMessageContextImpl(new SoapMessage(new MessageImpl())));
    }

    @Test
    public void extractsAssertionFromAxisMessage() throws Exception {
        SAMLAssertion assertion = assertion("alice", 60000);
        // The Axis Message is parsed from the same indented request text that is sent over HTTP.
        Message message = new Message(request(assertion));
        // The ids are compared because extraction yields an assertion object separate from the one
        // the request was built from.
        assertEquals(assertion.getId(), new SoapMsgAssertionExtractor(message).getSAMLAssertion().getId());
        assertFalse(message.getSOAPPartAsString().contains("Security"));
    }
}
