package com.hp.security.xml.common.util;

import org.xml.sax.SAXParseException;

/**
 * Helpers for reporting SAX problems.
 *
 */
public final class SAXUtils {

    /**
     * not instantiable, only the static methods are used
     */
    private SAXUtils() {
    }

    /**
     * one line telling where the parser failed and why
     *
     * @param ex the exception the parser reported
     * @return systemId:line:column: message
     */
    public static String exceptionToString(SAXParseException ex) {
        return ex.getSystemId() + ":" + ex.getLineNumber() + ":"
            + ex.getColumnNumber() + ": " + ex.getMessage();
    }
}
