package com.hp.security.xml.c14n.dom;

/**
 * Provides a Canonicalizer that ignores comments, that is:
 * Any comments in the document or in the node-set are stripped out
 * or ignored as applicable.
 */
public class Canonicalizer20010315WithoutComments extends Canonicalizer20010315 {

    /**
     * The constructor
     */
    protected Canonicalizer20010315WithoutComments() {
        // Comment nodes are still visited, but handleComment writes nothing for them.
        allowComments(false);
    }
}
