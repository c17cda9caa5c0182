package com.hp.security.xml.c14n.sax;

import com.hp.security.xml.c14n.dom.NodeListIterator;

import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Turns an iterator over selected nodes into SAX events. Each element the iterator returns is
 * treated as an apex element and also receives the namespace declarations in scope from its DOM
 * ancestors.
 */
public class XSigC14nSAXParser
    extends C14nSAXParser {

    /**
     * Set just before an element taken from the iterator is handled, and cleared once its ancestor
     * namespaces are added, so only that first handleElement call adds them.
     */
    private boolean isApexElement = false;

    public void canonicalize(NodeList nodeList) throws SAXException {
        convertNodeList2SaxEvents(new NodeListIterator(nodeList));
    }
    
    public void canonicalize(NodeIterator nodeIterator) throws SAXException {
        convertNodeList2SaxEvents(nodeIterator);
    }
    
    public void convertNodeList2SaxEvents(NodeIterator nodeIterator)
        throws SAXException {

        Node              node = null;

        if (nodeIterator==null) throw new SAXException("iterator for node list is null");

        // Kept in a field because getAttributesAndNamespaces peeks at the next node.
        m_nodeIterator= nodeIterator;

        while ((node=m_nodeIterator.nextNode()) != null) {
            if (node.getNodeType()==Node.ELEMENT_NODE){
                isApexElement = true;
                handleElement(node);
            } else {
                super.handleNode(node);
            }
        }
    }

    protected Attributes getAttributesAndNamespaces(Element el,
                                                    Vector prefixes,
                                                    Vector namespaceURIs)
        throws SAXException {

        AttributesImpl ret = new AttributesImpl();

        // peek at the following node without moving the iterator; with no iterator (a DOM walk)
        // there is none
        Node nextNode = (m_nodeIterator == null) ? null : m_nodeIterator.nextNode();
        // Stepping back makes the main loop return the peeked node again instead of skipping it.
        // At the end of the list nothing was read, so there is nothing to step back over.
        if (nextNode != null)
            m_nodeIterator.previousNode();
        // When no attribute node follows, all of the element's DOM attributes are taken, namespace
        // declarations included; otherwise the superclass builds the set.
        if (nextNode == null || nextNode.getNodeType()!=Node.ATTRIBUTE_NODE)
            {
                NamedNodeMap nat = el.getAttributes();

                //this also passes namespace declarations of this node to the sax layer
                for (int j=0; j < nat.getLength(); j++) {
                    super.slotAttribute((Attr)nat.item(j),prefixes,namespaceURIs,ret);
                }

                return ret;
            }
        else
             return super.getAttributesAndNamespaces(el, prefixes, namespaceURIs);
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
        // This is the name of the declaration that would bind the element's own prefix. For p:a
        // the name is "xmlns:p" and the prefix "p"; for an unprefixed element they are "xmlns" and
        // "".
        String nameSpaceName = "xmlns";

        if (prefix != null) {
            nameSpaceName += ( ":" + prefix );
        }
        if (prefix == null) {
            prefix = "";
        }

        // An unprefixed element with no xmlns attribute adds "" with its namespace URI, which is
        // null when the element has no namespace.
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

        Node parent = el.getParentNode();

        // walk up the parent nodes
        while (parent != null) {
            // Nearer ancestors are visited first, so the closest declaration of a name wins and
            // outer ones with the same name are skipped. Non-element parents such as the document
            // are passed over, and the walk ends at a node with no parent.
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
     * @param node the element to start working on
     *
     * @throws SAXException
     */
    protected void handleElement(Node node) throws SAXException {

        Element         el = (Element) node;
        Attributes       attrs;
        Vector  namespaceURIs = new Vector();

        Vector  prefixes      = new Vector();

        // get Attributes
        attrs = getAttributesAndNamespaces(el, prefixes, namespaceURIs);

        // create a new basenode, data is the element, ancestor is the selection ancestor
        TreeNode treeNode = new TreeNode(el, super.currentAncestor);

        // update Attributes with interesting (xml:) attributes from ancestry
        mergeAttributes(attrs, collectXMLAttributes(treeNode));

        if(isApexElement) {
            addParentNamespaces(el, prefixes, namespaceURIs);
            isApexElement = false;
        }
        
        // remember the original ancestory node
        TreeNode oldAncestor = super.currentAncestor;

        // set the ancestor to the current element, will be used in subsequent
        // mergeAttributes calls
        super.currentAncestor = treeNode;

        // currentAncestor points to this element only while its events are sent, so siblings
        // handled afterwards link to the same enclosing node.
        sendEventsForElement(el, attrs, prefixes, namespaceURIs);

        // restore the ancestor node
        super.currentAncestor = oldAncestor;
    }
}
