package com.hp.security.xml.c14n;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Provides an empty <code>Collection</code> implementation for use by
 * the namespace stack.
 */
final class EmptyCollection
    implements Collection
{
    /**
     * Singleton instance of this <code>Collection</code>.
     */
    private static final EmptyCollection INSTANCE
        = new EmptyCollection();

    /**
     * Static <code>ArrayList</code> instance defined for use in the
     * iterator implementation.
     */
    private static final ArrayList EMPTY_LIST 
        = new ArrayList();

    /**
     * Private constructor.
     */
    private EmptyCollection()
    {
    }

    /**
     * Get singleton of the empty collection.
     */
    public static EmptyCollection getInstance()
    {
        // One shared instance; the private constructor keeps it the only one.
        return INSTANCE;
    }
    
    /**
     * Add operation not supported throws UnsupportedOperationException
     */
    public boolean add(Object obj)
    {
        // Operations that would add elements throw, so the shared instance can never become
        // non-empty.
        throw new UnsupportedOperationException("Cannot call add on the empty" +
                                                " collection"
                                                );
    }

    /**
     * Add operation not supported throws UnsupportedOperationException
     */
    public boolean addAll(Collection collection)
    {
        throw new UnsupportedOperationException("Cannot call addAll on the " +
                                                 "empty collection"
                                                 );
    }
    
    /**
     * No-op to clear collection.
     */
    public void clear()
    {
        // NOP
    }

    /**
     * Always return false.
     */
    public boolean contains(Object obj)
    {
        return false;
    }

    /**
     * Returns true only for an empty argument.
     */
    public boolean containsAll(Collection collection)
    {
        return collection.isEmpty();
    }
    
    /**
     * Equality test on instance of this collection.
     */
    public boolean equals(Object object)
    {
        // Any EmptyCollection equals any other; with a single instance, this matches identity.
        if (object != null &&
            object instanceof EmptyCollection)
        {
            return true;
        }
        return false;
    }

    /**
     * Return the identity hash value of the singleton instance.
     */
    public int hashCode()
    {
        // The hash is tied to the singleton's identity. This is consistent with equals because no
        // second instance can exist.
        return System.identityHashCode(getInstance());
    }
    
    /**
     * Instance is always empty thus always returns true.
     */
    public boolean isEmpty()
    {
        return true;
    }
    
    /**
     * Iterator implementation on an empty ArrayList.
     */
    public Iterator iterator()
    {
        // EMPTY_LIST is never added to, so every iterator is exhausted from the start.
        return EMPTY_LIST.iterator();
    }

    /**
     * Remove operation not supported throws UnsupportedOperationException
     */
    public boolean remove(Object o)
    {
        // Throws instead of returning false, even though nothing could be removed.
        throw new UnsupportedOperationException("Cannot call remove on the " +
                                                "empty collection");
    }

    /**
     * The collection is always empty, thus throws an operation not
     * supported by doing any operation.
     */
    public boolean removeAll(Collection c)
    {
        throw new UnsupportedOperationException("Cannot call remove on the empty" +
                                                " collection")	;  	
    }	
    
    /**
	 * The size of an empty collection is always zero making this
	 * call useless, thus throws an operation not supported by
	 * doing any operation.
     */
    public boolean retainAll(Collection c)
    {
        throw new UnsupportedOperationException("Cannot call retainAll on the " +
                                                "empty collection");  	
    }	
    
    /**
     * The size of the collection is of course always 0.
     */
    public int size()
    {
        return 0;
    }

    /**
     * The collection is of course always empty.
     */
    public Object[] toArray()
    {
        // A new zero-length array on each call.
        return new Object[0];
    }
    
    /**
     * This method delegates to the java.lang.reflect.Array class, so
     * it possible there would be a slight performance price to pay
     * calling it.
     */
    public Object[] toArray(Object[] array)
    {
        // Always returns a new zero-length array of the argument's component type, never the
        // argument itself. A null argument throws NullPointerException.
        return (Object[]) Array.newInstance(array.getClass().getComponentType(),0);
    }
}
