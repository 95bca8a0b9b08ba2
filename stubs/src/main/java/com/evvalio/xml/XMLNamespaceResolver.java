/*
 * Stand-in for the engine's XML utilities (XMLNamespaceResolver): they are not to be had here.
 */
package com.evvalio.xml;

import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.XMLConstants;

/**
 * Resolves the prefixes of a fixed list of namespaces.
 */
public class XMLNamespaceResolver implements XPathNamespaceResolver {
    private XMLNamespace[] namespaces;

    public XMLNamespaceResolver(XMLNamespace[] namespaces) {
        this.namespaces = namespaces;
    }

    public String getNamespaceURI(String prefix) {
        for (int i = 0; i < namespaces.length; i++) {
            if (namespaces[i].getPrefix().equals(prefix)) {
                return namespaces[i].getNamespaceUri();
            }
        }
        return XMLConstants.NULL_NS_URI;
    }

    public String getPrefix(String namespaceUri) {
        Iterator prefixes = getPrefixes(namespaceUri);
        return prefixes.hasNext() ? (String) prefixes.next() : null;
    }

    public Iterator getPrefixes(String namespaceUri) {
        ArrayList prefixes = new ArrayList();
        for (int i = 0; i < namespaces.length; i++) {
            if (namespaces[i].getNamespaceUri().equals(namespaceUri)) {
                prefixes.add(namespaces[i].getPrefix());
            }
        }
        return prefixes.iterator();
    }
}
