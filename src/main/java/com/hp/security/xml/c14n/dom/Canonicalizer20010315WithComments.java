package com.hp.security.xml.c14n.dom;

/**
 * Provides a Canonicalizer that takes comments into account, that is, no comments are removed.
 */
public class Canonicalizer20010315WithComments extends Canonicalizer20010315 {

    /**
     * The constructor
     */
    protected Canonicalizer20010315WithComments() {
        // Comment nodes met during the walk are written to the output.
        allowComments(true);
    }
}
