/*
 * Stand-in for the engine's XML utilities (XPathUtil): they are not to be had here. It hands on
 * to the JDK's XPath.
 */
package com.evvalio.xml;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

/**
 * Compiles XPath expressions against a namespace resolver.
 */
public class XPathUtil {
    private static final XPathUtil INSTANCE = new XPathUtil();

    public static XPathUtil getXPath() {
        return INSTANCE;
    }

    /** The third argument is passed as null by every caller and is not used here */
    public XPathExpression makeXPathExpression(String expression, XPathNamespaceResolver resolver,
            XPathVariableResolver variables) throws XMLException {
        XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(resolver);
        try {
            return new XPathExpression(xpath.compile(expression));
        } catch (XPathExpressionException e) {
            throw new XMLException(e);
        }
    }
}
