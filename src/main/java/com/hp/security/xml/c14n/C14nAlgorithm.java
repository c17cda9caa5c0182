package com.hp.security.xml.c14n;

import java.util.Enumeration;

/** 
 * Implements a Type-safe enumeration of W3C canonicalisation library keys.
 * <p> 
 * Values are singletons, so <code>equals()</code> compares by identity.
 */
public final class C14nAlgorithm 
{

    /**
     * Canonical with comments algorithm code.
     */
    public static final short                               WITH_COMMENTS_CODE 
        = 0;

    /**
     * Canonical without comments.
     */
    public static final short                            WITHOUT_COMMENTS_CODE
        = 1;

    /**
     * Exclusive canonicalisation key. 
     */
    public static final short                                  EXCL_C14N_CODE
        = 2;

    /**
     * Algorithm type canonical with comments.
     */
    public static final C14nAlgorithm                           WITH_COMMENTS
        = new C14nAlgorithm
        ("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments"
         , WITH_COMMENTS_CODE
         );

    /**
     * Algorithm canonical without comments enumeration.
     */
    public static final C14nAlgorithm                        WITHOUT_COMMENTS
        = new C14nAlgorithm
        ("http://www.w3.org/TR/2001/REC-xml-c14n-20010315"
         , WITHOUT_COMMENTS_CODE
         );

    /**
     * Exclusive algorithm type.
     */
    public static final C14nAlgorithm                              EXCL_C14N
        = new C14nAlgorithm
        ("http://www.w3.org/2001/10/xml-exc-c14n#"
         , EXCL_C14N_CODE
         );

    /**
     * Simple lookup string.
     */
    private String                                                  m_stringId;

    /**
     * Cardinal ordinal position of the object.
     */
    private short                                                      m_ord;

    /**
     * Code associated with this object.
     */
    private short                                                     m_code;


    /**
     * Pointer to the previous object in containment.
     */
    private C14nAlgorithm                                             m_prev;

    /**
     * Pointer to the next object in containment.
     */
    private C14nAlgorithm                                             m_next;

    /**
     * Upper bound on the number of objects defined. It has no initializer: the instances above
     * are built first and count it up, and an initializer here would set it back to 0.
     */
    static private short                                          s_upperBound 
        ;

    /**
     * First object in containment.
     */
    static private C14nAlgorithm                                   s_first;

    /**
     * Last object in containment.
     */
    static private C14nAlgorithm                                    s_last;

    /**
     * Array of all defined objects, indexed by ordinal.
     */
    static private C14nAlgorithm[]                                s_typesArray
        ;

    /** 
     * Constructor explicitly using stringid and code.
     *
     * @param stringId A representation of the type of algorithm.
     * @param code The numerical equivalent of the stringId.
     */
    private C14nAlgorithm
        ( String                                                     stringId
          , short                                                        code
          )
    {
        // Keep the old array so its entries can be copied into the replacement array, which is one
        // slot larger.
        C14nAlgorithm[]                                          cpyTypesArray
            = s_typesArray;

        //  Increment the "next ordinal".
        //
        m_ord = s_upperBound++;

        //  Set members.
        //
        m_stringId     = stringId;
        // The code is stored as given and never checked against the ordinal. item(int) looks up by
        // position, so the codes 0, 1 and 2 match the ordinals only because the three instances
        // are created in that order. Reordering the declarations breaks that match.
        m_code         = code;

        //  Increment the arrays now for the new object.
        //
        s_typesArray = new C14nAlgorithm[s_upperBound];

        // Null only while the very first instance is being built, when there is nothing to copy.
        if(cpyTypesArray != null)
        {
            System.arraycopy
                ( cpyTypesArray   // From
                  , 0                 // From position.
                  , s_typesArray  // To.
                  , 0                 // To position.
                  , cpyTypesArray.length      // Amount to copy.
                  );
        }
        // The newest instance takes the final slot, so its array index equals its ordinal.
        s_typesArray[s_typesArray.length - 1] = this;

        // The first instance links to itself in both directions, forming a ring of one.
        if(s_first == null)
        {
            m_prev              = 
                m_next          = 
                s_first         = 
                s_last          = this;
        }

        else
        {
            //  Set the remaining 2 members so that we are 'in the loop'.
            //
            m_prev          = s_last;
            // Splice the new instance between the current last and the first so the ring stays
            // closed: last.next is always first, and first.prev is always last.
            s_last.m_next   = this;
            m_next          = s_first;
            s_first.m_prev  = this;

            //  Reassign <s_last> for next iteration.
            //
            s_last          = this;
        }
    }

    /**
     * Accesses the object's string version.
     */
    public String toString(
        )
    {   return m_stringId;
    }

    /**
     * Accesses the objects ordinal position within the enumeration.
     */
    public short getOrd(
        )
    {   return m_ord;
    }

    /**
     * Accesses the (pseudo-)numerical representation of the code.
     */
    public short getCode(
        )
    {   return m_code;
    }

    /**
     * Returns a handle to the previous object in enumeration order.
     */
    public C14nAlgorithm prev(
        )
    {   return m_prev;
    }

    /**
     * Returns a handle to the next object in enumeration order.
     */
    public C14nAlgorithm next(
        )
    {   return m_next;
    }

    /**
     * Returns a numerical value indicating the number of items the enumeration
     * contains.
     */
    public static short size(
        )
    {   return s_upperBound;
    }

    /**
     * Returns a handle to the first object in the enumeration.
     */
    public static C14nAlgorithm first(
        )
    {   return s_first;
    }

    /**
     * Returns a handle to the last object in the enumeration.
     */
    public static C14nAlgorithm last(
        )
    {   return s_last;
    }

    /**
     * Locates and returns a handle to a W3C canonicalisation type within the 
     * enumeration.
     */
    public static C14nAlgorithm item
        ( String                        stringId
          )
    {
        //  Iterate over the elements.
        //
        for
            ( short                                                    idx = 0
              ; idx < size()
              ; idx++
              )
        {
            C14nAlgorithm                                                  obj
                = s_typesArray[idx];

            // This is an exact, case-sensitive match against the URI returned by toString(). An
            // unknown URI, including null, throws IllegalArgumentException; this method never
            // returns null.
            if(obj.toString().equals(stringId))
            {   return obj;
            }
        }

        //  If not located then throw.
        //
        throw new IllegalArgumentException
            (stringId + " is not a valid algorithm representation");
    }

    /**
     * Returns an object referred to by argument <code>idx</code> where
     * <code>idx</code> is in the range <code>[0 ...
     * this.size()-1]</code>.
     */
    public static C14nAlgorithm item
        ( int                                                          idx
          )
    {
        // An index outside the array, including a negative one, becomes IllegalArgumentException
        // instead of ArrayIndexOutOfBoundsException.
        try
        {
            return s_typesArray[idx];
        }

        catch(ArrayIndexOutOfBoundsException ae)
        {   throw new IllegalArgumentException
                ("Code [" + idx 
                 + "] does not match any known algorithm type"
                );
        }
    }

    /**
     * Returns an enumeration object for traversal in the order of positions
     * defined by the enumeration type.
     */
    public static Enumeration elements
        (
        )
    {
        // Walks the ring from first() and stops once last() has been returned; otherwise next()
        // would wrap back to first() forever.
        class C14nAlgorithmEnumerationImpl implements java.util.Enumeration
        {
            private C14nAlgorithm                                      curr
                = C14nAlgorithm.first();

            /**
             * Standard method to indicate further elements in the
             * thesaurus.
             */
            public boolean hasMoreElements
                (
                )
            {   return curr != null;
            }

            /**
             * Method to retrieve next element in container.
             */
            public Object nextElement
                (
                )
            {   C14nAlgorithm                                             retVal
                    = curr;

                //  The list is circular, so stop after the last element.
                //
                if(curr != null)
                {   curr = (curr == C14nAlgorithm.last()) ? null : curr.next();
                }

                // Once the last element has been returned, hasMoreElements is false and further
                // calls return null instead of throwing.
                return retVal;
            }
        }
        // Each call returns an independent cursor that starts at first().
        return new C14nAlgorithmEnumerationImpl();
    }

    /**
     * Compares by identity, as enumerated types are singletons.
     */
    public final boolean equals
        (  Object                                                         obj
           )
    {   return this == obj;
    }
}
