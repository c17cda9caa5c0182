package com.hp.security.xml.c14n;

/**
 * Interface defining two methods that must be used by the consumers
 * of the CanonWriter and implemented that way.
 */
public interface DocumentLocator
{
    /**
     * Method that must be used by the consumers of the CanonWriter and
     * implemented to indicate how many elements are opened at the
     * current level.
     * @return <code>true</code> if the count is <= 1
     */
    boolean isRootLevel();
    
    /**
     * Method that must be used by the consumers of the CanonWriter and
     * implemented to indicate the state of the current element.
     * @return <code>true</code> if the current element is not the
     * root element.
     */
    boolean lesserThanRoot();
}
