/*
 * Stand-in for the engine's XML utilities (XMLNamespace): they are not to be had here.
 */
package com.evvalio.xml;

/**
 * A namespace prefix and the URI it stands for.
 */
public class XMLNamespace {
    private String prefix;
    private String namespaceUri;

    public XMLNamespace(String prefix, String namespaceUri) {
        this.prefix = prefix;
        this.namespaceUri = namespaceUri;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getNamespaceUri() {
        return namespaceUri;
    }
}
