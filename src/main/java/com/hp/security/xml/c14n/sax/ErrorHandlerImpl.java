package com.hp.security.xml.c14n.sax;

import com.hp.security.xml.common.util.SAXUtils;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Implements an error handler class for when SAX complains.
 *
 * Basically attempting to make errors within a Canonicalizer be
 * runtime exceptions rather than errors (in the java sense), because
 * we are likely to deal with multiple flavors of xml that aren't always
 * "well formed". 
 *
 */
final class ErrorHandlerImpl implements ErrorHandler {

    public void warning(SAXParseException ex) {
	throw new RuntimeException(SAXUtils.exceptionToString(ex));
    }

    public void error(SAXParseException ex) {
	throw new RuntimeException(SAXUtils.exceptionToString(ex));
    }

    public void fatalError(SAXParseException ex) {
	throw new RuntimeException(SAXUtils.exceptionToString(ex));
    }

}
