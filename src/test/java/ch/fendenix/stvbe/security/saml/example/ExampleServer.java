package ch.fendenix.stvbe.security.saml.example;

import ch.fendenix.stvbe.security.saml.handler.CxfSamlValidationInterceptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Key;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import javax.annotation.Resource;
import javax.jws.HandlerChain;
import javax.jws.WebService;
import javax.xml.ws.Endpoint;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.apache.cxf.jaxws.EndpointImpl;
import org.apache.cxf.ws.security.wss4j.WSS4JInInterceptor;
import org.apache.ws.security.handler.WSHandlerConstants;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLAuthenticationStatement;
import org.opensaml.SAMLNameIdentifier;
import org.opensaml.SAMLSubject;

/**
 * Beispiel: publiziert einen kleinen Dienst auf localhost, einmal geschützt durch WSS4JInInterceptor und
 * CxfSamlValidationInterceptor, einmal durch JaxWsSamlValidationHandler (@HandlerChain, handlers.xml), und
 * schreibt eine SOAP Anfrage mit frisch signierter Assertion in eine Datei, die mit curl gesendet werden kann.
 * Die Tests starten ihre Endpunkte auf dieselbe Weise.
 */
public class ExampleServer {

    public static final String NS = "urn:example:principal";
    public static final String CXF_ADDRESS = "http://localhost:9080/cxf/principal";
    public static final String HANDLER_ADDRESS = "http://localhost:9080/handler/principal";
    public static final String ISSUER_ALIAS = "issuer";
    public static final String OTHER_ALIAS = "other";
    private static final String KEYSTORE = "src/test/resources/test-keystore.p12";
    private static final String PASSWORD = "changeit";

    static {
        // Signatures without line breaks survive curl --data, which drops them
        System.setProperty("org.apache.xml.security.ignoreLineBreaks", "true");
    }

    /** Kleiner Dienst, der mit dem Principal der geprüften Assertion antwortet. */
    @WebService(targetNamespace = NS)
    public static class PrincipalService {
        @Resource
        protected WebServiceContext context;

        public String whoami() {
            MessageContext mc = context.getMessageContext();
            SAMLAssertion assertion = (SAMLAssertion) mc.get(CxfSamlValidationInterceptor.ASSERTION_PROP);
            return mc.get(CxfSamlValidationInterceptor.PRINCIPAL_NAME_PROP) + " (" + assertion.getIssuer() + ")";
        }
    }

    /** Derselbe Dienst hinter dem JaxWsSamlValidationHandler. */
    @WebService(targetNamespace = NS)
    @HandlerChain(file = "/handlers.xml")
    public static class HandlerPrincipalService extends PrincipalService {
    }

    /** Konfiguration, die dem Zertifikat des Test-Ausstellers vertraut. */
    public static Map<String, String> config() {
        Map<String, String> config = new HashMap<String, String>();
        config.put("keystore.file", KEYSTORE);
        config.put("keystore.password", PASSWORD);
        config.put("keystore.alias", ISSUER_ALIAS);
        return config;
    }

    private static boolean published;

    /** Publiziert beide Endpunkte, einmal pro JVM. */
    public static synchronized void publish() {
        if (published) {
            return;
        }
        published = true;
        EndpointImpl cxf = new EndpointImpl(new PrincipalService());
        Map<String, Object> wss4j = new HashMap<String, Object>();
        wss4j.put(WSHandlerConstants.ACTION, WSHandlerConstants.SAML_TOKEN_UNSIGNED);
        cxf.getInInterceptors().add(new WSS4JInInterceptor(wss4j));
        cxf.getInInterceptors().add(new CxfSamlValidationInterceptor(config()));
        cxf.publish(CXF_ADDRESS);
        Endpoint.publish(HANDLER_ADDRESS, new HandlerPrincipalService());
    }

    /**
     * Erstellt eine Assertion für den Principal, gültig von notBefore bis notOnOrAfter,
     * signiert mit dem Schlüssel unter signerAlias (null: unsigniert).
     */
    public static SAMLAssertion assertion(String principal, String signerAlias, Date notBefore, Date notOnOrAfter)
            throws Exception {
        SAMLSubject subject = new SAMLSubject(new SAMLNameIdentifier(principal, null, null),
                Collections.singleton(SAMLSubject.CONF_SENDER_VOUCHES), null, null);
        SAMLAssertion assertion = new SAMLAssertion("test-issuer", notBefore, notOnOrAfter, null, null,
                Collections.singleton(new SAMLAuthenticationStatement(subject,
                        SAMLAuthenticationStatement.AuthenticationMethod_Password, new Date(), null, null, null)));
        if (signerAlias != null) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(KEYSTORE);
            keyStore.load(in, PASSWORD.toCharArray());
            in.close();
            Key key = keyStore.getKey(signerAlias, PASSWORD.toCharArray());
            assertion.sign("http://www.w3.org/2000/09/xmldsig#rsa-sha1", key,
                    Collections.singleton(keyStore.getCertificate(signerAlias)));
        }
        return assertion;
    }

    /** Eine Assertion des Test-Ausstellers, ab jetzt für die gegebene Dauer gültig. */
    public static SAMLAssertion assertion(String principal, long validMillis) throws Exception {
        long now = System.currentTimeMillis();
        return assertion(principal, ISSUER_ALIAS, new Date(now - 60000), new Date(now + validMillis));
    }

    /** Eine eingerückte SOAP Anfrage an whoami, mit der Assertion im wsse:Security Header (null: ohne Header). */
    public static String request(SAMLAssertion assertion) {
        String header = assertion == null ? "" : "  <soap:Header>\n"
                + "    <wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">\n"
                + "      " + assertion + "\n"
                + "    </wsse:Security>\n"
                + "  </soap:Header>\n";
        return "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" + header
                + "  <soap:Body>\n"
                + "    <p:whoami xmlns:p=\"" + NS + "\"/>\n"
                + "  </soap:Body>\n"
                + "</soap:Envelope>\n";
    }

    /** Sendet die Anfrage per HTTP POST und liefert die Antwort, auch einen SOAP Fault. */
    public static String post(String address, String request) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(address).openConnection();
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        OutputStream out = con.getOutputStream();
        out.write(request.getBytes("UTF-8"));
        out.close();
        InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    public static void main(String[] args) throws Exception {
        publish();
        File file = new File("target/saml-request.xml");
        FileWriter writer = new FileWriter(file);
        writer.write(request(assertion("alice", 3600000)));
        writer.close();
        System.out.println("CXF interceptor: " + CXF_ADDRESS);
        System.out.println("JAX-WS handler:  " + HANDLER_ADDRESS);
        System.out.println("Request (valid for one hour): " + file.getAbsolutePath());
                Thread.currentThread().join();
    }
}
