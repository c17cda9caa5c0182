package com.hp.security.xml.c14n.dom;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Interface to be implemented by any class used to canonicalize XML.
 * <br/><br/>
 * Canonicalization is the process of constructing a sequence of
 * octets from an input such as a DOM Node or a NodeIterator.
 */
public interface CanonicalizerInterface {

    /**
     * Canonicalize all nodes in a tree.
     *
     * @param inputNode the root node / subtree to be canonicalized
     */
    void canonicalize(Node inputNode);


    /**
     * Canonicalize nodes in a node-set. The order is assumed to be correct.
     *
     * @param nodeList The node-set that will be canonicalized
     */
    void canonicalize(NodeList nodeList);


    /**
     * Canonicalize the nodes returned by a NodeIterator.
     *
     * @param nodeIterator The NodeIterator over a (sub)tree to be canonicalized.
     */
    void canonicalize(NodeIterator nodeIterator);


    /**
     * Canonicalize the nodes selected by the specified XPath expression
     * in a subtree of the DOM.
     *
     * @param subtreeRoot  the root of the subtree to be canonicalized
     * @param xPathNodeSet the xPath NodeSet, or null to canonicalize the entire subtree
     * @param contextNode  context node for the xpath expression
     */

    void canonicalize(Node subtreeRoot, String xPathNodeSet, Node contextNode);


    /**
     * Get the canonical octet stream as a array of bytes.
     *
     * @return a byte array of canonicalized octets.
     */
    byte[] getBytes();

}
