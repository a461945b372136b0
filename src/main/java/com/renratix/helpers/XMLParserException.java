package com.renratix.helpers;

public class XMLParserException extends Exception {
    /**
     * Package-private, so only classes in com.renratix.helpers can create it.
     */
    XMLParserException(String message) {
        super(message);
    }
}
