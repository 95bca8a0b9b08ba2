/*
 * Stand-in for the engine's XML utilities (XPathNamespaceResolver): they are not to be had here.
 */
package com.evvalio.xml;

import javax.xml.namespace.NamespaceContext;

/**
 * Resolves the prefixes of an XPath expression to namespace URIs.
 */
public interface XPathNamespaceResolver extends NamespaceContext {
}
