package com.hp.security.xml.common.util;

import com.hp.security.xml.c14n.dom.Canonicalizer20010315;

import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A SAX parser whose input is a DOM tree: it walks the nodes and sends
 * the SAX2 events for them to the handlers set on it.
 *
 */
public class DOM2SAXParser {

    /** the SAX2 property naming the lexical handler */
    private static final String LEXICAL_HANDLER
        = "http://xml.org/sax/properties/lexical-handler";

    /** the SAX2 property naming the declaration handler */
    private static final String DECLARATION_HANDLER
        = "http://xml.org/sax/properties/declaration-handler";

    /** receives the content events */
    protected ContentHandler contentHandler = null;

    /** receives comments and CDATA boundaries, may be null */
    private LexicalHandler lexicalHandler = null;

    /** the DTD handler set by the caller */
    private DTDHandler dtdHandler = null;

    /**
     * public constructor
     */
    public DOM2SAXParser() {
    }

    public void setContentHandler(ContentHandler handler) {
        contentHandler = handler;
    }

    /**
     * The DOM is already parsed, so no parse error is ever reported.
     */
    public void setErrorHandler(ErrorHandler handler) {
    }

    /**
     * The DOM is already parsed, so no entity is ever resolved.
     */
    public void setEntityResolver(EntityResolver resolver) {
    }

    public void setDTDHandler(DTDHandler handler) {
        dtdHandler = handler;
    }

    public DTDHandler getDTDHandler() {
        return dtdHandler;
    }

    /**
     * sets the lexical handler; the declaration handler is taken but gets
     * no events, as a document type node sends none
     *
     * @param name the SAX2 property name
     * @param value the handler
     * @throws SAXNotRecognizedException for any other property
     */
    public void setProperty(String name, Object value)
        throws SAXNotRecognizedException, SAXNotSupportedException {

        if (LEXICAL_HANDLER.equals(name)) {
            lexicalHandler = (LexicalHandler) value;
        } else if (!DECLARATION_HANDLER.equals(name)) {
            throw new SAXNotRecognizedException(name);
        }
    }

    /**
     * sends the events for a whole document
     * @param doc the document
     * @throws SAXException
     */
    public void convertDocument2SaxEvents(Document doc)
        throws SAXException {

        if (contentHandler == null) {
            throw new SAXException("ContentHandler not set");
        }

        contentHandler.startDocument();
        handleChildren(doc);
        contentHandler.endDocument();
    }

    /**
     * sends the events for the children of the fragment
     * @param doc the document fragment
     * @throws SAXException
     */
    public void convertDocFragment2SaxEvents(DocumentFragment doc)
        throws SAXException {

        if (contentHandler == null) {
            throw new SAXException("ContentHandler not set");
        }

        handleChildren(doc);
    }

    /**
     * sends the events for an element and everything beneath it
     * @param el the element
     * @throws SAXException
     */
    public void convertElement2SaxEvents(Element el)
        throws SAXException {

        if (contentHandler == null) {
            throw new SAXException("ContentHandler not set");
        }

        handleElement(el);
    }

    /**
     * sends the events for the children of the given node
     *
     * @param parent the node whose children are visited
     * @throws SAXException
     */
    protected void handleChildren(Node parent) throws SAXException {

        NodeList children = parent.getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
            handleNode(children.item(i));
        }
    }

    /**
     * sends the events for one node. A document type, and any node that
     * is no content (a document, an attribute), sends nothing.
     *
     * @param node the node
     * @throws SAXException
     */
    protected void handleNode(Node node) throws SAXException {

        switch (node.getNodeType()) {
        case Node.ELEMENT_NODE:
            handleElement(node);
            break;
        case Node.TEXT_NODE:
            characters(node.getNodeValue());
            break;
        case Node.CDATA_SECTION_NODE:
            if (lexicalHandler != null) {
                lexicalHandler.startCDATA();
            }
            characters(node.getNodeValue());
            if (lexicalHandler != null) {
                lexicalHandler.endCDATA();
            }
            break;
        case Node.COMMENT_NODE:
            if (lexicalHandler != null) {
                char[] ch = node.getNodeValue().toCharArray();
                lexicalHandler.comment(ch, 0, ch.length);
            }
            break;
        case Node.PROCESSING_INSTRUCTION_NODE:
            ProcessingInstruction pi = (ProcessingInstruction) node;
            contentHandler.processingInstruction(pi.getTarget(), pi.getData());
            break;
        case Node.ENTITY_REFERENCE_NODE:
            // the replacement text stands in place of the reference
            handleChildren(node);
            break;
        default:
            break;
        }
    }

    private void characters(String data) throws SAXException {
        char[] ch = data.toCharArray();
        contentHandler.characters(ch, 0, ch.length);
    }

    /**
     * sends the events for an element with its attributes, namespace
     * declarations and content
     *
     * @param node the element
     * @throws SAXException
     */
    protected void handleElement(Node node) throws SAXException {

        Element el = (Element) node;
        Vector prefixes = new Vector();
        Vector nsURIs = new Vector();

        Attributes attrs = getAttributesAndNamespaces(el, prefixes, nsURIs);

        sendEventsForElement(el, attrs, prefixes, nsURIs);
    }

    /**
     * collects the element's attributes, and its namespace declarations
     * into the two vectors
     *
     * @param el the element
     * @param prefixes receives the declared prefixes ("" for the default)
     * @param nsURIs receives the declared namespace URIs
     * @return the attributes, an AttributesImpl
     * @throws SAXException
     */
    protected Attributes getAttributesAndNamespaces(Element el,
                                                    Vector prefixes,
                                                    Vector nsURIs)
        throws SAXException {

        AttributesImpl ret = new AttributesImpl();
        NamedNodeMap attrs = el.getAttributes();

        for (int i = 0; i < attrs.getLength(); i++) {
            slotAttribute((Attr) attrs.item(i), prefixes, nsURIs, ret);
        }
        return ret;
    }

    /**
     * puts a namespace declaration into the two vectors and any other
     * attribute into the attributes. The declaration of the xml prefix is
     * dropped, as canonical XML never writes it.
     *
     * @param attr the attribute or XPath namespace node
     * @param prefixes receives the declared prefix
     * @param nsURIs receives the declared namespace URI
     * @param attributes receives the attribute
     */
    protected void slotAttribute(Attr attr, Vector prefixes, Vector nsURIs,
                                 AttributesImpl attributes) {

        String name = attr.getName();

        if (name.equals("xmlns") || name.startsWith("xmlns:")) {
            String prefix = getPrefix(name);

            if (!("xml".equals(prefix) && Canonicalizer20010315.S_XMLNAMESPACEURI.equals(attr.getValue()))) {
                prefixes.add(prefix);
                nsURIs.add(attr.getValue());
            }
        } else {
            attributes.addAttribute(attr.getNamespaceURI(), attr.getLocalName(),
                                    name, "CDATA", attr.getValue());
        }
    }

    /**
     * sends startPrefixMapping for each namespace, then startElement, the
     * element's content, endElement and endPrefixMapping. A null namespace
     * URI stands for no namespace.
     *
     * @param el the element
     * @param attrs its attributes
     * @param prefixes the prefixes to map
     * @param nsURIs the namespace URIs for the prefixes
     * @throws SAXException
     */
    protected void sendEventsForElement(Element el, Attributes attrs,
                                        Vector prefixes, Vector nsURIs)
        throws SAXException {

        for (int i = 0; i < prefixes.size(); i++) {
            String uri = (String) nsURIs.elementAt(i);

            contentHandler.startPrefixMapping((String) prefixes.elementAt(i),
                                              (uri == null) ? "" : uri);
        }

        String uri = (el.getNamespaceURI() == null) ? "" : el.getNamespaceURI();

        contentHandler.startElement(uri, el.getLocalName(), el.getTagName(), attrs);
        handleChildren(el);
        contentHandler.endElement(uri, el.getLocalName(), el.getTagName());

        for (int i = 0; i < prefixes.size(); i++) {
            contentHandler.endPrefixMapping((String) prefixes.elementAt(i));
        }
    }

    /**
     * the prefix a namespace declaration declares
     *
     * @param name the declaration's name: xmlns:p gives p, xmlns gives ""
     * @return the prefix
     */
    protected String getPrefix(String name) {
        return name.startsWith("xmlns:") ? name.substring(6) : "";
    }
}
