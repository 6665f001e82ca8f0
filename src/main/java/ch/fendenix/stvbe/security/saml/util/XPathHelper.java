/*
 * Builds XPath objects whose namespace context knows exactly one binding: the prefix saml for the
 * SAML 1.0 assertion namespace. Expressions such as saml:Assertion can then resolve, while any
 * other prefix or namespace maps to null.
 */
package ch.fendenix.stvbe.security.saml.util;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

/**
 * Erstellt XPath Objekte, welche das Präfix saml für den SAML 1.0 Assertion Namespace kennen.
 */
public final class XPathHelper {

    private static final String SAML_PREFIX = "saml";
    private static final String SAML_NS = "urn:oasis:names:tc:SAML:1.0:assertion";

    private XPathHelper() {
    }

    public static XPath createXPath() {
        // A fresh XPath is made on every call, so callers never share one instance, because XPath
        // objects are not thread-safe.
        XPath xPath = XPathFactory.newInstance().newXPath();
        xPath.setNamespaceContext(new NamespaceContext() {
            public String getNamespaceURI(String prefix) {
                // Only an exact match of the prefix resolves, so an expression using any other
                // prefix finds no namespace.
                return SAML_PREFIX.equals(prefix) ? SAML_NS : null;
            }

            public String getPrefix(String namespaceURI) {
                return SAML_NS.equals(namespaceURI) ? SAML_PREFIX : null;
            }

            public Iterator<String> getPrefixes(String namespaceURI) {
                return Collections.singleton(getPrefix(namespaceURI)).iterator();
            }
        });
        return xPath;
    }
}
