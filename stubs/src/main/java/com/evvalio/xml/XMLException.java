/*
 * Stand-in for the engine's XML utilities (XMLException): they are not to be had here.
 */
package com.evvalio.xml;

/**
 * A failure of parsing, serialising or XPath evaluation.
 */
public class XMLException extends Exception {
    public XMLException(Exception cause) {
        super(cause.getMessage(), cause);
    }
}
