package com.hp.security.xml.c14n.dom;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * A NodeIterator over the nodes of a NodeList, in list order. The whatToShow
 * and filter values are only stored and returned; they do not restrict the
 * nodes returned.
 */
public class NodeListIterator implements NodeIterator {

    private NodeFilter m_filter = null;
    private int m_whatToShow = NodeFilter.SHOW_ALL;
    private Node m_root;
    private NodeList m_list;
    private int m_index = 0;
    private int m_length;

    /**
     * Initialise this iterator over a node list, with no advanced options.
     *
     * @param nodeList the node list
     */
    public NodeListIterator(NodeList nodeList) {
        this.m_list = nodeList;
        // The length is read once, so later changes to a live NodeList do not move the end of
        // iteration.
        this.m_length = nodeList.getLength();
        // The first item stands as the root. An empty list has a null root.
        m_root = (m_length > 0) ? nodeList.item(0) : null;

    }

    /**
     * Initialise this iterator over a node list, with the given whatToShow and filter values.
     *
     * @param nodeList the node list
     * @param whatToShow
     * @param filter
     */
    public NodeListIterator(NodeList nodeList, int whatToShow, NodeFilter filter) {
        this(nodeList);
        this.m_whatToShow = whatToShow;
        this.m_filter = filter;
    }

    /**
     * No particular work to do here.
     */
    public void detach() {
    }

    /**
     * Our entity references are never expanded for the purposes of c14n.
     *
     * @return boolean
     */
    public boolean getExpandEntityReferences() {
        return false;
    }

    /**
     * Get the node filter associated with this class
     *
     * @return NodeFilter
     */
    public NodeFilter getFilter() {
        return m_filter;
    }

    /**
     * Get the root node associated with this node list iterator. We consider the first node in the list to be the
     * root node.
     *
     * @return Node
     */
    public Node getRoot() {
        return m_root;
    }

    /**
     * Get the whatToShow set for this iterator.
     *
     * @return int
     */
    public int getWhatToShow() {
        return m_whatToShow;
    }

    /**
     * Gets the next node, or null at the end of the list.
     *
     * @return Node
     */
    public Node nextNode() {
        // This returns the item at the current index, then advances. After the last item it keeps
        // returning null.
        return (m_index < m_length) ? m_list.item(m_index++) : null;
    }

    /**
     * Gets the previous node.
     *
     * @return Node
     */
    public Node previousNode() {
        // Following DOM NodeIterator semantics, previousNode right after nextNode returns the same
        // node again. For example, after nextNode returns item 0, the index is 1 and this returns
        // item 0.
        return (m_index > 0) ? m_list.item(--m_index) : null;
    }

}
