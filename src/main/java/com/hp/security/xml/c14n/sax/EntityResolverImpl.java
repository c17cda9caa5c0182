package com.hp.security.xml.c14n.sax;

import java.io.IOException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Implements an entity resolver when SAX asks us to parse an entity.
 *
 *
 */
final class EntityResolverImpl implements EntityResolver {

    public InputSource resolveEntity(String publicID, String systemID)
            throws SAXException, IOException {

	if (systemID != null) { 
            if (systemID.startsWith("file://")) {
		// the file URL is passed on unchanged
		return new InputSource(systemID); 
	    } 
	    else {
		// send whole thing, it's already minus the !DOCTYPE bit
		return new InputSource(systemID);
	    }
	} 
	else {
	    return null;
	}
    }
}
