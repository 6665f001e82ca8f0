package ch.fendenix.stvbe.security.saml.handler;

import ch.fendenix.stvbe.security.saml.handler.extract.SamlAssertionExtractor;
import ch.fendenix.stvbe.security.saml.handler.extract.SoapMsgAssertionExtractor;
import ch.fendenix.stvbe.security.saml.handler.util.SamlValidationException;
import ch.fendenix.stvbe.security.saml.handler.util.SamlValidationResult;
import ch.fendenix.stvbe.security.saml.handler.util.SamlValidationUtil;
import ch.fendenix.stvbe.security.saml.verify.SamlAssertionVerifier;
import ch.fendenix.stvbe.security.saml.verify.SamlAssertionVerifierFactory;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SOAPHandler für Jax-WS, welcher eine SAML Assertion verifiziert.
 */
public class JaxWsSamlValidationHandler implements SOAPHandler<SOAPMessageContext> {

    /**
     * Name der Property, welche den Principal Namen beinhaltet.
     */
    public static final String PRINCIPAL_NAME_PROP = "saml.principal.name";

    /**
     * Name der Property, welche die SAML Assertion beinhaltet.
     */
    public static final String ASSERTION_PROP = "saml.assertion";

    private static final Log log = LogFactory.getLog(JaxWsSamlValidationHandler.class);
    private static final Set<QName> HEADERS;
    static {
        // getHeaders reports the WS-Security header as understood by this handler, so a
        // mustUnderstand flag on it does not cause a fault.
        HEADERS = Collections.singleton(HandlerConstants.SECURITY_HEADER_QNAME);
    }
    private SamlAssertionVerifier verifier;

    public Set<QName> getHeaders() {
        return HEADERS;
    }

    /**
     * Initialisiert den Handler. Fehler werden nur geloggt; der Handler bleibt dann unkonfiguriert.
     *
     * @param config Konfiguration
     */
    public void init(Map<String, String> config) {
        // Errors are only logged. The verifier then stays null, and every inbound request fails in
        // handleRequest.
        try {
            this.verifier = SamlAssertionVerifierFactory.getInstance().createVerifier(config);
            log.debug("SAML Handler configured. running in native mode.");
        }
        catch (RuntimeException e) {
            log.error("Handler initialization failed", e);
        }
    }

    public boolean handleMessage(SOAPMessageContext msgCtx) {
        // Responses pass through untouched; only inbound messages are validated.
        if(isOutboundMessage(msgCtx)){
            return true;
        }
        return handleRequest(msgCtx);
    }

    private boolean handleRequest(SOAPMessageContext msgCtx) {
        log.trace("Starting SAML Valdiation");
        if(verifier==null){
            // This is reached when init was never called or failed.
            throw new IllegalStateException("configuration not set");
        }
        try {
            SamlAssertionExtractor provider = getAssertionProvider(msgCtx);
            SamlValidationResult result = SamlValidationUtil.validate(provider, verifier);
            // The values are stored with the default handler scope first; the two setScope calls
            // below widen them.
            msgCtx.put(ASSERTION_PROP, result.getAssertion());
            msgCtx.put(PRINCIPAL_NAME_PROP, result.getPrincipalName());
            //scope setzen damit die properties auch fuer soap service verfuegbar sind
            msgCtx.setScope(ASSERTION_PROP, MessageContext.Scope.APPLICATION);
            msgCtx.setScope(PRINCIPAL_NAME_PROP, MessageContext.Scope.APPLICATION);
            log.trace("SAML Valdiation finished");
            return true;
        }
        catch (RuntimeException e) {
            // Runtime errors from extraction or validation are logged at info level and rethrown
            // unchanged.
            log.info("SAML Validation failed", e);
            throw e;
        }
        catch (SamlValidationException e) {
            log.error("SAML Validation failed", e);
            // handleMessage cannot throw the checked SamlValidationException, so it is wrapped in
            // a RuntimeException.
            throw new RuntimeException("SAML validation failed", e);
        }
    }

    /**
     * Erstellt einen neuen SamlAssertionExtractor für die SOAP Nachricht.
     *
     * @param context SOAP Nachricht Kontext mit der SOAP Nachricht
     * @return SAML Assertion Provider
     */
    protected SamlAssertionExtractor getAssertionProvider(SOAPMessageContext context){
        // A new extractor is built for each message, because the extractor caches the assertion it
        // found.
        return new SoapMsgAssertionExtractor(context.getMessage());
    }


    /**
     * Fault-Nachrichten werden nicht bearbeitet; liefert immer true, damit die nachfolgenden Handler weiterlaufen.
     */
    public boolean handleFault(SOAPMessageContext msgCtx) {
        return true;
    }

    public void close(MessageContext msgCtx) {
        //nothing todo
    }

    private boolean isOutboundMessage(MessageContext ctx){
        // A missing direction property counts as inbound, so such messages are validated.
        Boolean b = (Boolean) ctx.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);
        if(b==null) return false;
        return b;

    }

}
