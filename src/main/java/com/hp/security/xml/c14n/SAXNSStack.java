package com.hp.security.xml.c14n;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * This class implements a 2 stack of namespaces :<br>
 * - universal stack that contains all the namespace scoped values<br>
 * - stack of namespace scope encountered<br>
 * A new entry in the second stack is made whenever startElement
 * occurs. The pop is made during endElement.
 */  
public class SAXNSStack
{
    // Sorting comparator placing the default namespace (starting
    // with '=') first, the others in natural order
    private static final Comparator valComparator = 
        new Comparator() 
    { 
        // Default declarations are the strings starting with '='; they sort first. Prefixed ones
        // start with ':' and compare by the prefix before their '=', then as plain strings, e.g.
        // ':a="u"' before ':a-b="u"' and ':ab="u"'. Every string must be non-empty.
        public int compare(Object o1, Object o2)
        {
            String prop1 = (String)o1, prop2 = (String)o2;
            if (prop1.charAt(0) == '=') 
            {
                return -1;
            }
            if (prop2.charAt(0) == '=') 
            {
                return 1;
            } 
            int byPrefix = prop1.substring(0, prop1.indexOf('='))
                .compareTo(prop2.substring(0, prop2.indexOf('=')));
            return (byPrefix != 0) ? byPrefix : prop1.compareTo(prop2);
        }
    }; 

    // Default namespace
    private final ArrayList DEFAULT_NS_STACK = new ArrayList(32);
    // Stack storing the information for each namespace scope
    private final ArrayList STACK = new ArrayList(32);

    // Return the current namespace scope
    private NSStackEntry getTop()
    {
        // Throws if no entry is open, i.e. newEntry() has not been called since the matching
        // pop().
        return (NSStackEntry)STACK.get(STACK.size() - 1) ;
    }

    // Return the innermost ':p="uri"' recorded for a prefix, or null when none is in scope
    private String getInScopeNS(String prefix)
    {
        for (int i = STACK.size() - 1; i >= 0; i--)
        {
            NSStackEntry entry = (NSStackEntry)STACK.get(i);
            int index = (entry.m_prefix == null) ? -1 : entry.m_prefix.lastIndexOf(prefix);
            if (index >= 0)
            {
                return (String)entry.m_value.get(index);
            }
        }
        return null;
    }

    /**
     * Builds the text that follows " xmlns" in a start tag: ':p="uri"' for a prefix, '="uri"' for
     * the default. The URI is not escaped. Equal strings mean the same prefix and URI.
     */
    private String appendPrefixAndURI(String prefix, 
                                      String uri,
                                      boolean isDefault)
    {
        StringBuffer tmp = new StringBuffer(128) ;
        if (!isDefault)
        {
            tmp.append(":") ;
            tmp.append(prefix) ;
        }
        tmp.append("=\"") ;
        tmp.append(uri) ;
        tmp.append("\"") ;
        return tmp.toString() ;
    }
	
    // Constructor
    public SAXNSStack()
    {
        // The bottom entry '=""' stands for no default namespace and is never popped, so xmlns=""
        // at top level counts as already in scope.
        DEFAULT_NS_STACK.add("=\"\"");
    }
	
    /**
     * Call once per start element before its push() calls, and pair it with exactly one pop() at
     * the end element.
     */
    public void newEntry()
    {
        STACK.add(new NSStackEntry()) ;
    }

    /** 
     * Puts a new namespace from the parser.
     */
    public void push
        ( String                                                     prefix
          , String                                                        uri
          )
    {
        // Any exception, such as pushing before newEntry(), is printed and swallowed, and that
        // declaration is dropped.
        try
        {
            String                                                       defNS
                = (String)DEFAULT_NS_STACK.get(DEFAULT_NS_STACK.size() - 1);
            boolean                                                 isDefault
                = ("").equals(prefix);
            String                                      prefixAndURI
                = appendPrefixAndURI(prefix,
                                     uri,
                                     isDefault
                                     );
            if( ! isDefault)
            {
                boolean                                        contain
                    = prefixAndURI.equals(getInScopeNS(prefix));
                // A prefix already bound to this URI by the nearest declaration in scope is not
                // recorded again. Bound to another URI, or to none, it is recorded, so a rebinding
                // back to an ancestor's URI is output too.
                if (contain) 
                {
                    return ;
                } 
                else 
                {
                    getTop().addNonDefaultNS(prefix, prefixAndURI);
                }
            }
            else
            {
                // A default declaration is recorded only when it differs from the inherited one.
                // Under xmlns="a", a child's xmlns="a" is dropped, but xmlns="" is recorded as
                // '=""'.
                if(!prefixAndURI.equals(defNS))
                {
                    getTop().setDefaultNS(prefixAndURI);
                    // Pushed so that descendants compare against it. pop() removes it only for the
                    // entry that set it, which keeps the two stacks aligned.
                    DEFAULT_NS_STACK.add(prefixAndURI);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    // Return the namespaces of the current scope
    public Iterator getValues()
    {
        // Sorted with the default declaration first; empty when this scope declared nothing new.
        return getTop().getAllNS().iterator();
    }

    // Remove this stack entry and all its namespaces
    public void pop()
    {
        // The entry's prefixed declarations go with it, and the ancestors' are in scope again.
        NSStackEntry	topEntry
            = (NSStackEntry)STACK.remove(STACK.size() - 1);

        String                                                 topDefaultNS
            = topEntry.getDefaultNamespace();
		
        if( topDefaultNS != null)
        {
            DEFAULT_NS_STACK.remove(DEFAULT_NS_STACK.size() - 1);
        }
    }

    /** 
     * Quick method for determining whether the stack of namespaces
     * contains a prefix, value pair.
     *
     * @param prefix The namespace prefix or '' to signify a default
     * namespace.
     
     * @param uri The value of the namespace.
     * @return <code>true</code> if the prefix is bound to this value by the
     * nearest declaration in scope; for a default namespace, <code>true</code>
     * if it is the current default.
     */
    public boolean contains
        ( String                                                     prefix
          , String                                                        uri
          )
    {
        String                                                 defaultNS
            = (String)DEFAULT_NS_STACK.get(DEFAULT_NS_STACK.size() - 1);

        boolean                                               isDefault
            = ("").equals(prefix);

        String                                        prefixAndURI
            = appendPrefixAndURI
            ( prefix
              , uri
              , isDefault
              );

        if( ! isDefault)
        {
            return prefixAndURI.equals(getInScopeNS(prefix));
        }
		
        return prefixAndURI.equals(defaultNS);
    }

    public String toString()
    {
        StringBuffer string = new StringBuffer();

        string.append
            ( "\nStack size="
              + STACK.size()
              + "\n"
              );

        for
            ( int                                                            i = 0
              ; i < STACK.size()
              ; i++
              )
        {
            string.append
                ( "["
                  + i
                  + "]:"
                  + ((NSStackEntry)STACK.get(i)).toString()
                  + "\n"
                  );
        }

        return string.toString();
    }
	
    //  Class NSStackEntry
    // ============================================================
    private final class NSStackEntry
    {
        private String m_defNSval = null;

        private ArrayList m_prefix = null;
        private ArrayList m_value = null;
	
        private void addNonDefaultNS(String prefix, String          uri)
        {
            if (m_prefix == null) 
            {
                m_prefix = new ArrayList();
                m_value = new ArrayList();
            }
	    
            m_prefix.add(prefix);
            m_value.add(uri);
        }
	 
        private void setDefaultNS(String value)
        {
            m_defNSval = value ;
        }

        private Collection getAllNS()
        {
            SortedSet tmp = new TreeSet(valComparator) ;
            String[] nonDefNS = getNonDefaultNS() ;
            if (nonDefNS == null) 
            {
                if (getDefaultNamespace() == null) 
                {
                    // Shared empty instance; callers must not add to the returned collection.
                    return EmptyCollection.getInstance() ;
                }
                else 
                {
                    ArrayList tmp2 = new ArrayList(1) ;
                    tmp2.add(getDefaultNamespace()) ;
                    return tmp2 ;
                }
            }
            else 
            {
                if (getDefaultNamespace() == null) 
                {
                    for (int i=0 ; i<nonDefNS.length ; i++) 
                    {
                        tmp.add(nonDefNS[i]) ;
                    }
                }
                else 
                {
                    tmp.add(getDefaultNamespace()) ;
                    for (int i=0 ; i<nonDefNS.length ; i++) 
                    {
                        tmp.add(nonDefNS[i]) ;
                    }
                }
            }
            return tmp ;
        }

        private String[] getNonDefaultNS()
        {
            if (m_value == null) 
            {
                // Returns null rather than an empty array when no prefixed namespace was added,
                // and callers check for it.
                return null ;
            }
            Object[] tab = m_value.toArray() ;
            String[] rcode = new String[tab.length] ;
            System.arraycopy(tab, 0, rcode, 0, tab.length) ;
            return rcode ;
        }

        private String getDefaultNamespace()
        {
            return m_defNSval ;
        }

        public String toString() 
        {
            StringBuffer buffer = new StringBuffer() ;
            Iterator iter = getAllNS().iterator() ;
            int i = 0 ;
            while(iter.hasNext()) 
            {
                buffer.append("  ns[" + i + "]= " + iter.next()) ;
                i++ ;
            }
            return buffer.toString() ;
        }
    }
}
