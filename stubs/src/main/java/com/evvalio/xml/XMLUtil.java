/*
 * Stand-in for the engine's XML utilities (XMLUtil): they are not to be had here. It hands on
 * to the JDK's parser.
 */
package com.evvalio.xml;

import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Parses XML into a DOM document.
 */
public class XMLUtil {
    /** Parses namespace-aware, with external entities and DTDs not loaded */
    public static Document read(Reader reader) throws XMLException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return factory.newDocumentBuilder().parse(new InputSource(reader));
        } catch (Exception e) {
            throw new XMLException(e);
        }
    }
}
