package com.hp.security.xml.c14n.sax;

import org.w3c.dom.Node;

/**
 * A node in a tree, linked to its ancestor
 *
 */
public class TreeNode {

    /** The delegate node */
    protected Node node;
    /** A pointer to the ancestor */

    protected TreeNode ancestor;

    /**
     * Method getNode
     *
     * @return the node
     */
    public Node getNode() {
        return node;
    }

    /**
     * Method getAncestor
     *
     * @return the ancestor
     */
    public TreeNode getAncestor() {
        return ancestor;
    }

    /**
     * Constructor for a tree node
     *
     * @param node the node this TreeNode is a representation of
     * @param ancestor a pointer to the previous TreeNode representation
     *                 if the current node has one
     */
    public TreeNode(Node node, TreeNode ancestor) {
        // The ancestor is the enclosing TreeNode of the current selection, not necessarily the DOM
        // parent; following getAncestor walks that chain outward.
        this.node = node;
        this.ancestor = ancestor;
    }
}
