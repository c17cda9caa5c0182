package com.hp.security.xml.common.util;

import com.hp.security.xml.c14n.dom.NodeListIterator;

import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A SAX parser whose input is a node-set in document order, such as an
 * XPath selection: only the nodes the iterator returns are sent. With no
 * iterator set, it walks the DOM like DOM2SAXParser.
 *
 */
public class NodeList2SAXParser extends DOM2SAXParser {

    /** the nodes to send, or null to walk the DOM */
    protected NodeIterator m_nodeIterator = null;

    /**
     * sends the events for every node of the list
     * @param nodeList the node-set, in document order
     * @throws SAXException
     */
    public void convertNodeList2SaxEvents(NodeList nodeList)
        throws SAXException {

        Node node;

        m_nodeIterator = new NodeListIterator(nodeList);

        while ((node = m_nodeIterator.nextNode()) != null) {
            handleNode(node);
        }
    }

    /**
     * the attribute and namespace nodes that follow the element in the
     * iterator; the first other node is left for the next read
     */
    protected Attributes getAttributesAndNamespaces(Element el,
                                                    Vector prefixes,
                                                    Vector nsURIs)
        throws SAXException {

        if (m_nodeIterator == null) {
            return super.getAttributesAndNamespaces(el, prefixes, nsURIs);
        }

        AttributesImpl ret = new AttributesImpl();
        Node node;

        while ((node = m_nodeIterator.nextNode()) != null) {
            if (node.getNodeType() != Node.ATTRIBUTE_NODE) {
                m_nodeIterator.previousNode();
                break;
            }
            slotAttribute((Attr) node, prefixes, nsURIs, ret);
        }
        return ret;
    }

    /**
     * the nodes that follow in the iterator and lie beneath the parent;
     * the first one that does not is left for the caller
     */
    protected void handleChildren(Node parent) throws SAXException {

        if (m_nodeIterator == null) {
            super.handleChildren(parent);
            return;
        }

        Node node;

        while ((node = m_nodeIterator.nextNode()) != null) {
            if (!DOMUtils.isChild(parent, node)) {
                m_nodeIterator.previousNode();
                return;
            }
            handleNode(node);
        }
    }
}
