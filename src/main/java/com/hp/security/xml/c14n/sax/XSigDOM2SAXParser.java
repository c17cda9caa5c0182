package com.hp.security.xml.c14n.sax;

import com.hp.security.xml.common.util.DOM2SAXParser;

import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A SAX parser which handles a DOM tree.
 *
 */
public class XSigDOM2SAXParser
    extends DOM2SAXParser {

    /**
     * public constructor
     */
    public XSigDOM2SAXParser() {
        super();
    }

    /**
     * start parsing and sending Events for the children of the fragment
     * @param doc the document fragment whose children are parsed
     * @throws SAXException
     */
    public void convertDocFragment2SaxEvents(DocumentFragment doc)
        throws SAXException {

        // contentHandler is inherited; checking it first means nothing is emitted without a
        // handler.
        if (contentHandler == null) {
            throw new SAXException("ContentHandler not set");
        }

        // The fragment itself emits no events; only its children do.
        handleChildrenAddNamespaces(doc);
    }

    /**
     * start parsing and sending element, attributes for element and children
     * elements
     * @param el the element to start to parse on
     * @throws SAXException
     */
    public void convertElement2SaxEvents(Element el)
        throws SAXException {

        if (contentHandler == null) {
            throw new SAXException("ContentHandler not set");
        }

        // The element's DOM ancestors are walked here, so declarations inherited from above it are
        // emitted as well.
        handleElementAddNamespaces(el);
    }

    /**
     * visit the children of the given node. Element children get their
     * inherited namespaces added, all other children are handled as
     * plain nodes.
     *
     * @param el the Node whose children are visited
     *
     * @throws SAXException
     */
    protected void handleChildrenAddNamespaces(Node el)
        throws SAXException {

        NodeList        children = el.getChildNodes();

        if (children == null)
            return;

        for (int i = 0; i < children.getLength(); i++) {

            Node child = children.item(i);

            if (child.getNodeType() == Node.ELEMENT_NODE) {
                // Each element child gets its own ancestor namespaces added; other children go
                // through the base handleNode.
                handleElementAddNamespaces((Element) child);
            } else {
                super.handleNode(child);
            }
        }
    }       

    /**
     * This method collects the relevant data from the parent tree.
     * It considers that prefixes are mapped to uri's, and urls' are
     * mapped to prefixes, so the ns-data to be added does not
     * interfere with the current ns-data.
     *
     * @param el elements whose parent nodes are searched for namespace
     *           declarations
     * @param prefixes a vector containing prefixes to be added
     * @param namespaceURIs a vector containing namespaceURIs to be added
     *        to the corresponding prefixes
     */
    protected void addParentNamespaces(Element el,
                                       Vector prefixes,
                                       Vector namespaceURIs) {
        // declarations on the element itself and declarations already added
        HashMap namespacesAlreadyInScope = new HashMap();
        HashMap namespacesAlreadyAdded = new HashMap();

        // check the element's own namespace
        String prefix = el.getPrefix();
        // This uses the same naming rule as the iterator-based parser: p:a gives "xmlns:p" and the
        // prefix "p", while an unprefixed element gives "xmlns" and "".
        String nameSpaceName = "xmlns";

        if (prefix != null) {
            nameSpaceName += ( ":" + prefix );
        }
        if (prefix == null) {
            prefix = "";
        }

        if (!el.hasAttribute(nameSpaceName)) {
        // the element's own namespace is not declared on it, so add it
            namespacesAlreadyAdded.put(nameSpaceName, el.getNamespaceURI());
            prefixes.add(prefix);
            namespaceURIs.add(el.getNamespaceURI());
        }

        NamedNodeMap attrs = el.getAttributes();
        int attrsLength = attrs.getLength();

        for (int i = 0; i < attrsLength; i++) {

            Node attr = attrs.item(i);
            String attrNodeName = attr.getNodeName();

            if (attrNodeName.startsWith("xmlns")) {
                namespacesAlreadyInScope.put(attrNodeName, attr.getNodeValue());
            }
        }

        // Nearer ancestors come first, so the closest declaration of a name wins. For a fragment
        // child the parent is the fragment, which is no Element and has no parent, so only the
        // element's own namespace can be added.
        Node parent = el.getParentNode();

        // walk up the parent nodes
        while (parent != null) {
            if (parent instanceof Element) {
                NamedNodeMap attrs2 = parent.getAttributes();
                int attrs2Length = attrs2.getLength();

                for (int k = 0; k < attrs2Length; k++) {
                    Node attr = attrs2.item(k);
                    String attrNodeName = attr.getNodeName();

                    if (attrNodeName.startsWith("xmlns")) {

                        // found a namespace specification
                        if (!namespacesAlreadyInScope.containsKey(attrNodeName)
                                && !namespacesAlreadyAdded.containsKey(
                                    attrNodeName)) {

                            // not already contained and not already added,
                            // so add to namespace vectors
                            namespacesAlreadyAdded.put(
                                attrNodeName, attr.getNodeValue());

                            prefixes.add(getPrefix(attrNodeName));
                            namespaceURIs.add(attr.getNodeValue());
                        }
                    }
                }
            }
            parent = parent.getParentNode();
        }
    }

    /**
     * handle an element, i.e registering the namespaces and emit the
     * SAX events to the given ContentHandler
     *
     * @param el the element to start working on
     *
     * @throws SAXException
     */
    protected void handleElementAddNamespaces(Element el) throws SAXException {

        Attributes       attrs;
        Vector  namespaceURIs = new Vector();

        Vector  prefixes      = new Vector();

        // get Attributes
        attrs = getAttributesAndNamespaces(el, prefixes, namespaceURIs);

        // Runs after the attributes are collected, so entries added while collecting them come
        // first and inherited ones follow.
        addParentNamespaces(el, prefixes, namespaceURIs);

        sendEventsForElement(el, attrs, prefixes, namespaceURIs);
        
    }

}
