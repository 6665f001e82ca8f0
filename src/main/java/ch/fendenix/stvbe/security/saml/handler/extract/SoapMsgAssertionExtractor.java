/*
 * Pulls a SAML 1.0 assertion out of a SAAJ SOAPMessage on the first call to getSAMLAssertion and
 * caches it. processMessage scans the SOAP header for WS-Security Security elements,
 * handleSecurityHeader picks the Assertion child of each one, and getSAMLAssertion(SOAPElement)
 * turns that element into a DOM Element for the OpenSAML parser. Processing also detaches every
 * matched Security header from the message, so the message is changed by the first lookup.
 */
package ch.fendenix.stvbe.security.saml.handler.extract;

import ch.fendenix.stvbe.security.saml.handler.HandlerConstants;
import ch.fendenix.stvbe.security.saml.util.XPathHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.apache.axis.Message;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Extrahiert eine SAML Assertion aus einer SOAP Nachricht, die als SOAPMessage gegeben ist.
 */
public class SoapMsgAssertionExtractor implements SamlAssertionExtractor {

    private static final Log log = LogFactory.getLog(SoapMsgAssertionExtractor.class);

    private static final String WSS_SECURITY_ELEM = "Security";
    private static final String SAML_NS = "urn:oasis:names:tc:SAML:1.0:assertion";
    private static final String SAML_ASSERTION_ELEM = "Assertion";
    /**
     * Needs the XPath from XPathHelper.createXPath to bind the saml prefix; it matches the first
     * Assertion anywhere in the document, not only the element found by handleSecurityHeader.
     */
    private static final String SAML_ASSERTION_QUERY = "//saml:Assertion";

    private SOAPMessage msg;
    /**
     * Stays null until an assertion has been parsed, and null is also what callers get when none
     * exists.
     */
    private SAMLAssertion assertion;

    /**
     * @param msg SOAP Nachricht, von dem die SAML Assertion extrahiert werden soll
     */
    public SoapMsgAssertionExtractor(SOAPMessage msg) {
        this.msg = msg;
    }

    /**
     * A null cache triggers a rescan on each call, but the Security headers were already detached
     * on the first pass, so later scans find nothing and return null again.
     */
    public SAMLAssertion getSAMLAssertion() {
        if (assertion == null) {
            processMessage();
        }
        return assertion;
    }

    private void processMessage() {
        try {
            SOAPHeader header = msg.getSOAPPart().getEnvelope().getHeader();
            // A message without a header yields no assertion and no exception.
            if (header == null) {
                return;
            }
            //wir muessen die Liste der zu entfernenden Header erst aufbauen, da sonst das Iterieren nicht funtioniert
            List<SOAPElement> toRemove = new ArrayList<SOAPElement>();

            boolean found = false;
            // Non-element children such as text nodes are skipped by the instanceof test.
            for (Iterator iter = header.getChildElements(); iter.hasNext();) {
                Object obj = iter.next();
                if (!(obj instanceof SOAPElement)) {
                    continue;
                }
                SOAPElement element = (SOAPElement) obj;
                Name name = element.getElementName();
                if (!HandlerConstants.SECURITY_HEADER_QNAME.getNamespaceURI().equals(name.getURI()) || !WSS_SECURITY_ELEM.equals(name.getLocalName())) {
                    continue;
                }
                //gefunden
                if (log.isDebugEnabled()) {
                    log.debug("WSS Security Header found");
                }
                found = true;
                // With several Security headers, each match overwrites the field, so the last
                // header decides the result, including null if it has no assertion.
                assertion = handleSecurityHeader(msg, element);
                toRemove.add(element);
            }
            //Spaeter entfernen, sonst gibts ConcurrentModification
            //Header vor Weiterleitung an Server entfernen
            for (SOAPElement elem : toRemove) {
                // Detaching happens only after the scan, because removing nodes while the header
                // iterator is still in use would break the iteration.
                elem.detachNode();
            }
            if (!found && log.isDebugEnabled()) {
                log.debug("No wss:Security Header has been found!");
            }
        }
        catch (SOAPException e) {
            log.error("SAML Validation failed", e);
            // processMessage declares no checked exception, so SAAJ failures leave as the
            // unchecked SamlAssertionExtractorException.
            throw new SamlAssertionExtractorException("SAML Validation failed", e);
        }
    }

    /**
     * Only direct children of the Security element are checked; an Assertion nested deeper is not
     * found, and null is returned.
     */
    private SAMLAssertion handleSecurityHeader(SOAPMessage msg, SOAPElement securityHeader) {
        for (Iterator iter = securityHeader.getChildElements(); iter.hasNext();) {
            Object obj = iter.next();
            if (!(obj instanceof SOAPElement)) {
                continue;
            }
            SOAPElement element = (SOAPElement) obj;
            Name name = element.getElementName();
            if (SAML_NS.equals(name.getURI()) && SAML_ASSERTION_ELEM.equals(name.getLocalName())) {
                //Assertion gefunden
                log.trace("SAML Assertion found");
                return getSAMLAssertion(element);
            }
        }
        return null;
    }

    private SAMLAssertion getSAMLAssertion(SOAPElement element) {
        Element domElement = null;
        try {
            //Wenn Axis im Classpath ist, wird eine Axis Nachricht ueber deren Envelope ausgewertet
            Class<?> axisMsgClass = Class.forName("org.apache.axis.Message");
            if (axisMsgClass.isInstance(msg)) {
                log.debug("AXIS Message Found");
                try {
                    Document doc = ((Message) msg).getSOAPEnvelope().getAsDocument();
                    //Assertion per XPath im Dokument suchen
                    XPath xPath = XPathHelper.createXPath();
                    // A null result, when the query matches nothing, leaves domElement null so the
                    // generic copy below is used instead.
                    domElement = (Element) xPath.evaluate(SAML_ASSERTION_QUERY, doc, XPathConstants.NODE);
                }
                catch (Exception e) {
                    // Any failure on the Axis path is final; it does not fall back to the copy.
                    throw new SamlAssertionExtractorException("Axis Envelope could not be converted to a document", e);
                }
            }
        }
        catch (ClassNotFoundException e) {
            log.debug("AXIS not installed");
        }
        if (domElement == null) {
            try {
                DOMSource ds = new DOMSource(element);
                DOMResult dr = new DOMResult();
                // An identity transform copies the element into a new Document whose root is the
                // Assertion, detached from the SOAP tree.
                TransformerFactory.newInstance().newTransformer().transform(ds, dr);
                domElement = ((Document) dr.getNode()).getDocumentElement();
            }
            catch (TransformerConfigurationException te) {
                throw new SamlAssertionExtractorException("Can't extract SAML Assertion Element", te);
            }
            catch (TransformerException te) {
                throw new SamlAssertionExtractorException("Can't extract SAML Assertion Element", te);
            }
            catch (TransformerFactoryConfigurationError te) {
                throw new SamlAssertionExtractorException("Can't extract SAML Assertion Element", te);
            }
        }
        try{
            // The OpenSAML constructor parses the element; a malformed assertion surfaces as
            // SamlAssertionExtractorException.
            return new SAMLAssertion(domElement);
        }
        catch (SAMLException e) {
            throw new SamlAssertionExtractorException("Invalid SAML Assertion", e);
        }
    }

}
