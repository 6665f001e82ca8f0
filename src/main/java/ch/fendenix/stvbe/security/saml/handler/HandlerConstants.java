package ch.fendenix.stvbe.security.saml.handler;

import javax.xml.namespace.QName;

/**
 * Konstanten der SAML Handler.
 */
public final class HandlerConstants {

    /**
     * QName des wsse:Security Headers (WS-Security 1.0).
     */
    public static final QName SECURITY_HEADER_QNAME = new QName(
            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security", "wsse");

    private HandlerConstants() {
    }
}
