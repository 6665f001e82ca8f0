/*
 * Tests WSS4JOptionalOutHandler used together with PassthroughSamlIssuer. An XFire client calls
 * the CXF endpoint, and each call carries whatever assertion the current thread has set at that
 * moment, which the endpoint echoes back as principal and issuer. A second helper runs the handler
 * directly on a parsed request that has no header. It shows that without an assertion the SAML
 * token, and with it the Security header, is left out, while other actions such as Timestamp still
 * run.
 */
package ch.fendenix.stvbe.security.saml.wss4j;

import static org.junit.Assert.assertEquals;

import ch.fendenix.stvbe.security.saml.example.ExampleServer;

import java.io.StringReader;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.codehaus.xfire.MessageContext;
import org.codehaus.xfire.client.Client;
import org.codehaus.xfire.client.XFireProxyFactory;
import org.codehaus.xfire.exchange.OutMessage;
import org.codehaus.xfire.service.Service;
import org.codehaus.xfire.service.binding.ObjectServiceFactory;
import org.codehaus.xfire.util.dom.DOMOutHandler;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class WSS4JOptionalOutHandlerTest {

    /** Schnittstelle des Beispieldienstes für den XFire Client. */
    public interface Principal {
        String whoami();
    }

    @BeforeClass
    public static void publish() {
        ExampleServer.publish();
    }

    @After
    public void clear() {
        // The assertion lives in a ThreadLocal and tests may run on the same thread, so it is
        // cleared after each test to keep one test's assertion out of the next.
        PassthroughSamlIssuer.setAssertion(null);
    }

    /**
     * action holds the WSS4J action list, and samlPropFile names the SAML properties file. The
     * expected answers below only come out if that file makes the issuer hand on the assertion set
     * through PassthroughSamlIssuer.
     */
    private static WSS4JOptionalOutHandler handler(String action) {
        Properties props = new Properties();
        props.put("action", action);
        props.put("samlPropFile", "passthrough-saml.properties");
        return new WSS4JOptionalOutHandler(props);
    }

    /** XFire Client für den Dienst hinter dem CxfSamlValidationInterceptor. */
    private static Principal client(String action) throws Exception {
        // The service model uses the same service name and namespace as ExampleServer's
        // PrincipalService, so the whoami operation matches the endpoint.
        Service model = new ObjectServiceFactory().create(Principal.class, "PrincipalService", ExampleServer.NS, null);
        Principal principal = (Principal) new XFireProxyFactory().create(model, ExampleServer.CXF_ADDRESS);
        Client client = Client.getInstance(principal);
        // DOMOutHandler is added before the WSS4J handler so the outgoing message is already a DOM
        // document when the handler runs; secure imitates this through the DOM_MESSAGE property.
        client.addOutHandler(new DOMOutHandler());
        client.addOutHandler(handler(action));
        return principal;
    }

    @Test
    public void passesHandedOnAssertionToTheCall() throws Exception {
        // The same client is used for both calls. The second answer being bob shows that the
        // handler reads the thread's assertion afresh on each call rather than once at setup.
        Principal principal = client("SAMLTokenUnsigned");
        PassthroughSamlIssuer.setAssertion(ExampleServer.assertion("alice", 60000));
        assertEquals("alice (test-issuer)", principal.whoami());
        PassthroughSamlIssuer.setAssertion(ExampleServer.assertion("bob", 60000));
        assertEquals("bob (test-issuer)", principal.whoami());
    }

    /** Ohne Assertion bleibt das Token weg: kein Security Header, eine Timestamp Action läuft noch. */
    @Test
    public void leavesTokenOutWithoutAssertion() throws Exception {
        // With no assertion set, SAMLTokenUnsigned alone adds nothing, so the document has zero
        // Security elements.
        assertEquals(0, secure("SAMLTokenUnsigned").getElementsByTagNameNS("*", "Security").getLength());
        // With "Timestamp SAMLTokenUnsigned", the SAML token is skipped but the Timestamp action
        // still adds exactly one Timestamp element.
        assertEquals(1, secure("Timestamp SAMLTokenUnsigned").getElementsByTagNameNS("*", "Timestamp").getLength());
    }

    /** Schickt eine Nachricht ohne Header durch den Handler, wie ihn DOMOutHandler hinterlässt. */
    private static Document secure(String action) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // request(null) builds an envelope with no header, like the bare message DOMOutHandler
        // leaves.
        Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(ExampleServer.request(null))));
        MessageContext ctx = new MessageContext();
        OutMessage out = new OutMessage(ExampleServer.CXF_ADDRESS);
        out.setProperty(DOMOutHandler.DOM_MESSAGE, doc);
        ctx.setCurrentMessage(out);
        // The handler changes the document in place, so the same doc is returned for inspection.
        handler(action).invoke(ctx);
        return doc;
    }
}
