package com.hp.security.xml.c14n.sax;

import org.xml.sax.DTDHandler;

/**
 * Implements a DTD handler for the declarations SAX reports.
 *
 * The canonical form has no DTD, so notation and unparsed entity
 * declarations are dropped.
 *
 */
final class DTDHandlerImpl implements DTDHandler {

    public void notationDecl(String name, String publicId, String systemId) {
    }

    public void unparsedEntityDecl(String name, String publicId,
                                   String systemId, String notationName) {
    }

}
