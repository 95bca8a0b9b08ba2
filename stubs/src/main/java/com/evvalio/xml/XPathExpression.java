/*
 * Stand-in for the engine's XML utilities (XPathExpression): they are not to be had here. It
 * hands on to the JDK's XPath.
 */
package com.evvalio.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A compiled XPath expression evaluated from a context node.
 */
public class XPathExpression {
    private javax.xml.xpath.XPathExpression expression;

    XPathExpression(javax.xml.xpath.XPathExpression expression) {
        this.expression = expression;
    }

    /** The first node selected, or null */
    public Node evaluateNode(Node context) throws XMLException {
        try {
            return (Node) expression.evaluate(context, XPathConstants.NODE);
        } catch (XPathExpressionException e) {
            throw new XMLException(e);
        }
    }

    /** Every node selected, in document order */
    public List evaluateNodeList(Node context) throws XMLException {
        try {
            NodeList nodes = (NodeList) expression.evaluate(context, XPathConstants.NODESET);
            List result = new ArrayList();
            for (int i = 0; i < nodes.getLength(); i++) {
                result.add(nodes.item(i));
            }
            return result;
        } catch (XPathExpressionException e) {
            throw new XMLException(e);
        }
    }
}
