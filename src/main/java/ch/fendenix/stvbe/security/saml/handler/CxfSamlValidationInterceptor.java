package ch.fendenix.stvbe.security.saml.handler;

import ch.fendenix.stvbe.security.saml.handler.extract.SamlAssertionExtractor;
import ch.fendenix.stvbe.security.saml.handler.extract.Wss4jAssertionExtractor;
import ch.fendenix.stvbe.security.saml.handler.util.SamlValidationException;
import ch.fendenix.stvbe.security.saml.handler.util.SamlValidationResult;
import ch.fendenix.stvbe.security.saml.handler.util.SamlValidationUtil;
import ch.fendenix.stvbe.security.saml.verify.SamlAssertionVerifier;
import ch.fendenix.stvbe.security.saml.verify.SamlAssertionVerifierFactory;

import java.util.Map;
import java.util.Vector;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.phase.Phase;
import org.apache.ws.security.handler.WSHandlerConstants;
import org.apache.ws.security.handler.WSHandlerResult;

/**
 * Interceptor für CXF, welcher eine SAML Assertion verifiziert.
 */
public class CxfSamlValidationInterceptor extends AbstractSoapInterceptor {

    /**
     * Name der Property, welche den Principal Namen beinhaltet.
     */
    public static final String PRINCIPAL_NAME_PROP = "saml.principal.name";

    /**
     * Name der Property, welche die SAML Assertion beinhaltet.
     */
    public static final String ASSERTION_PROP = "saml.assertion";

    private SamlAssertionVerifier verifier;

    /**
     * Konstruktor, der nur verwendet werden sollte, falls die Konfiguration nachträglich hinzugefügt wird.
     *
     * @see #setProperties(Map)
     */
    public CxfSamlValidationInterceptor(){
        // Registered for the PRE_PROTOCOL phase. The WSS4J results read under RECV_RESULTS must
        // already be in the message by the time this interceptor runs.
        super(Phase.PRE_PROTOCOL);
    }
    /**
     * Konstruktor mit Konfiguration
     *
     * @param properties Konfiguration
     */
    public CxfSamlValidationInterceptor(Map<String, String> properties){
        this();
        setProperties(properties);
    }

    public void setProperties(Map<String, String> config) {
        // Replaces any earlier verifier. handleMessage refuses to run until this has been called,
        // either directly or through the configuring constructor.
        verifier = SamlAssertionVerifierFactory.getInstance().createVerifier(config);
    }


    /**
     * Erstellt einen neuen SamlAssertionExtractor für die SOAP Nachricht.
     *
     * @param msg SOAP Nachricht
     * @return SAML Assertion Provider
     */
    @SuppressWarnings("unchecked")
	protected SamlAssertionExtractor getAssertionProvider(SoapMessage msg) {
        // This is an unchecked cast. If the entry is missing, null is passed on, and the extractor
        // then reports no assertion.
        Vector<WSHandlerResult> result = (Vector<WSHandlerResult>) msg.get(WSHandlerConstants.RECV_RESULTS);
        return new Wss4jAssertionExtractor(result);
    }

    @Override
    public void handleMessage(SoapMessage msg) throws Fault {
        // Without configuration every message fails with an IllegalStateException, not with a
        // Fault.
        if(verifier==null){
            throw new IllegalStateException("configuration not set");
        }
        try {
            SamlAssertionExtractor provider = getAssertionProvider(msg);
            SamlValidationResult result = SamlValidationUtil.validate(provider, verifier);
            // Both values are stored on the message, so later interceptors and the service can
            // read them under these property names.
            msg.put(ASSERTION_PROP, result.getAssertion());
            msg.put(PRINCIPAL_NAME_PROP, result.getPrincipalName());
        } catch (SamlValidationException e) {
            // Any validation failure becomes a CXF Fault, so the request is rejected.
            throw new Fault(e);
        }
    }

}
