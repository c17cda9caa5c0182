/*
 * Receives lexical and declaration events for the canonicalizer. The only events that produce
 * output are comments, which are written through the canonicalizer's writer when withComments() is
 * true and the parser is not inside a DTD. startDTD and endDTD toggle inDTD, so comments inside
 * the DTD are dropped. CDATA boundaries, entity boundaries and declarations are all ignored.
 */
package com.hp.security.xml.c14n.sax;

import org.xml.sax.SAXException;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;

/**
 * Implements the lexical and other handlers needed to register
 * the c14n entities such as comment, CDATA etc.
 * 
 * Among other features it handles the given setting about dealing with
 * comments.
 *
 */
final class ExtensionHandlerImpl implements LexicalHandler, DeclHandler {

    private final SAXCanon CANONICALIZER;
    /**
     * False until startDTD and again after endDTD; it is a single flag, not a nesting count.
     */
    private boolean inDTD = false;

    ExtensionHandlerImpl(SAXCanon c14n){
	CANONICALIZER = c14n;
    }
 
    public void comment(char[] ch, int start, int length) throws SAXException {
   
	// Comments are suppressed while inside the DTD even when comments are enabled.
	if (!isDTD()) {
	    if (CANONICALIZER.withComments()) {
		CANONICALIZER.getWriter().writeComment(ch, start, length);
	    }
	}
    }
    
    public void startCDATA() {
	return; 
    }
    public void endCDATA() {
     return;
    }

    public void startDTD(String name, String publicId, String systemId) {
	setDTD();
    }

    public void endDTD() {
	clearDTD();
    }

    public void startEntity(String name) {
	return;
    }

    public void endEntity(String name) {
    }

    public void attributeDecl(String eName, String aName, String type,
                              String valueDefault, String value) {
	return;	
    }

    public void elementDecl(String name, String model) {
	return;
    }
    
    public void externalEntityDecl(String name, String publicId, String systemId) {
	return;
    }

    public void internalEntityDecl(String name, String value) {
        return;
    }

    // private methods
    private void setDTD() {
	inDTD = true;
    }

    private void clearDTD() {
	inDTD = false;
    }

    private boolean isDTD() {
	return inDTD;
    }
}
