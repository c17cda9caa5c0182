package com.hp.security.xml.c14n.sax;

import com.hp.security.xml.c14n.DocumentLocator;
import com.hp.security.xml.c14n.SAXNSStack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;

/**
 * Implements the content handler for calling back from the parser.
 * 
 * Much of this should be try/catching and throwing exceptions
 * on parse errors, because the parser will happily let in
 * XML that we P14n. It's up to the caller to check the return
 * status for whether it's XML that was parsed correctly, 
 * it is not catching a zillion things from ContentHandler
 * though that one could throw.
 *
 */
final class ContentHandlerImpl implements ContentHandler, DocumentLocator{

    private final SAXCanon CANONICALIZER;
    private boolean m_lesserThanRoot = true; // we start
    private int eltNumber = 0; // current element number
   
    private ArrayList prefixes; // buffered for next start element

    private SAXNSStack nsStack; // holds up to current element

    /**
     * Construct a new ContentHandlerImpl for SAXCanon.
     */
    ContentHandlerImpl(SAXCanon c14n) {
	CANONICALIZER = c14n;
	prefixes = new ArrayList();
	nsStack = new SAXNSStack();
    }

    /**
     * True until the first element has started.
     */
    public boolean lesserThanRoot() {
        return(m_lesserThanRoot);
    }
    
    /**
     * Do not call except through private isRootLevel and incr/decrEltNumber
     */
    private int getEltNumber() {
        if (eltNumber < 0) throw new RuntimeException("EltNumber is negative");
	return(eltNumber);
    }

    /**
     * True if at root, that is, prior to any descendent of root
     */
    public boolean isRootLevel() {
        return(getEltNumber() == 0);
    }

    private void incrEltNumber() {
	eltNumber++;
    }

    private void decrEltNumber() {
	eltNumber--;
    }


    /**
     * The locator is not used.
     */
    public void setDocumentLocator(Locator locator) {
        return;
    }
    
    // Callback methods: initial event handlers for incoming data.

    public void characters(char [] ch, int start, int length) {
	CANONICALIZER.getWriter().writeCDATA(ch, start, start + length);
    }
    
    public void ignorableWhitespace(char [] ch, int start, int length) {
	CANONICALIZER.getWriter().writeCDATA(ch, start, start + length);
    }

	//Transforms the characters that need to be escaped in the String
	protected String transformValue(String value){
		StringBuffer s = new StringBuffer();
		for(int i=0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c) {
			case '&':
				s.append("&amp;");
				break;
			case '<':
				s.append("&lt;");
				break;
			case '"':
				s.append("&quot;");
				break;
			case 0x09:
				s.append("&#x9;");
				break;
			case 0x0A:
				s.append("&#xA;");
				break;
			case 0x0D:
				s.append("&#xD;");
				break;
			default:
				s.append(c);
			}
		}
		return s.toString();
	}

	/*
 * just escape CharData 
 */ 
protected String writeEscapedCharData(String s) {    
	StringBuffer buffer = new StringBuffer();
	for (int i = 0; i < s.length(); i++) {
		char ch = s.charAt(i);
		if ('<' == ch) {
			buffer.append("&lt;");
		} else if ('&' == ch) {
			buffer.append("&amp;");
		} else if ('>' == ch) {
			buffer.append("&gt;");
		} else if ('\r' == ch) { 				
			buffer.append("&#xD;");
		} else {
			buffer.append(ch);
		}
	}

	return buffer.toString();
}

    public void startDocument() {
    }
   
    public void endDocument() {
    }

    public void processingInstruction(String target, String dataPI) {

        if (dataPI.length() > 0) { // a PI comes with some data
	    CANONICALIZER.getWriter().writePI(target, dataPI);
	}
	else { // just the PI tag name 
	    CANONICALIZER.getWriter().writePI(target);
	}
    }

	
    public void startPrefixMapping(String prefix, String uri) {
	prefixes.add(prefix);
	prefixes.add(uri);
    }

    public void endPrefixMapping(String prefix) {
    }        

    public void startElement(String uri, String localName,
	        	     String qName, Attributes attrs) {
		Comparator compNatural = new Comparator() {
			public int compare(Object o1, Object o2) {
				String s1 = (String) o1;
				String s2 = (String) o2;
				int comparedVal = s1.compareTo(s2);
				if (comparedVal==0){
					// never report equal keys, so duplicates are all kept
					return -1; 
				}else{
					return comparedVal;
				}
		}};
		SortedMap sortedAttributes = new TreeMap(compNatural);
		SortedMap sortedNSAttributes = new TreeMap(compNatural);
             
	m_lesserThanRoot = false;
	incrEltNumber();

	nsStack.newEntry();
	for (int i = 0; i < prefixes.size(); i += 2)
	    nsStack.push((String) prefixes.get(i), 
			 (String) prefixes.get(i + 1));
	prefixes.clear();
	Iterator it = nsStack.getValues();
	
	sortAttributes(attrs, sortedNSAttributes, sortedAttributes);	        
	CANONICALIZER.getWriter().writeStartElement(qName, it, sortedAttributes.values().iterator(), sortedNSAttributes.values().iterator());
    }
	        
	
	private void sortAttributes(Attributes attrs, SortedMap sortedNSAttributes, SortedMap sortedAttributes){
		//handle attributes
		int size = attrs.getLength();
		sortedNSAttributes.clear();
		sortedAttributes.clear();
		for (int i = 0; i < size; i++) {
			if(attrs.getQName(i).indexOf(':') == -1){ //hacky, should do this only for ns-attrs
				sortedAttributes.put(attrs.getQName(i),attrs.getQName(i) + "=\"" + canonAttributeValue(attrs.getValue(i)) + "\"");
			}
			else{
				sortedNSAttributes.put(attrs.getURI(i) + "\0" + attrs.getLocalName(i),attrs.getQName(i) + "=\"" + canonAttributeValue(attrs.getValue(i)) + "\"");
			}
		}
	}

	private String canonAttributeValue(String s) {
		int length = s.length();
		StringBuffer buf = new StringBuffer(length);
		for (int i = 0; i < length; i++) {
			char c = s.charAt(i);
			if (c == '&') {
				buf.append("&amp;");
			} else if (c == '<') {
				buf.append("&lt;");
			} else if (c == '"') {
				buf.append("&quot;");
			} else if (c == 0x09) {
				buf.append("&#x9;");
			} else if (c == 0x0A) {
				buf.append("&#xA;");
			} else if (c == 0x0D) {
				buf.append("&#xD;");
			} else {
				buf.append(c);
			}
		}
		return buf.toString();
	}

    public void endElement(String namespaceURI, String localName,
	        	   String qName) {
	nsStack.pop();
	CANONICALIZER.getWriter().writeEndElement(qName);
	decrEltNumber();

    }
    
    public void skippedEntity(String name) {
	throw new RuntimeException("skippedEntity called please check");
    }
}
