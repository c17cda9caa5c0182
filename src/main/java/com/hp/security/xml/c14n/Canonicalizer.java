package com.hp.security.xml.c14n;

import com.hp.security.xml.c14n.sax.SAXCanon;
import com.hp.security.xml.common.util.DebugUtils;

import java.io.InputStream;

import org.apache.xalan.processor.XSLProcessorVersion;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** 
 * Class providing a (full) W3C canonicalising interface in Java.
 */
public final class Canonicalizer
{
    /**
     * Read once at class load. The "debug" system property only needs to be present; its value is
     * ignored.
     */
    static final boolean DEBUG = (System.getProperty("debug") != null);
            

    /** 
     * The C14N'ed form of the document passed in at construction.
     */
    private byte[]                                              m_result
        = null;

    
    /** 
     * Constructor for canonicalising a document in the form of a
     * node.
     *
     * @param node Root level node of the document.
     * @param algType The C14N algorithm to perform.
     */
    public Canonicalizer
        ( Node                                                         node
          , C14nAlgorithm                                             algType
          )
    {
        try
        {
            // On any failure, the Xerces and Xalan versions are printed to stderr along with the
            // stack trace. The exception is then rethrown unchecked with only its message.
            m_result = new SAXCanon().performCanon(node, algType);
        }
        catch(Exception ex)
        {
            System.err.println
                ("Xerces (min 1.4.3)  : " 
                 + org.apache.xerces.framework.Version.fVersion
                 );
            System.err.println
                ("Xalan (min 2.2.D10) : " 
                 + XSLProcessorVersion.S_VERSION
                 );
            ex.printStackTrace();
            throw new RuntimeException(ex.getMessage());
        }
    }

    /** 
     * Constructor for canonicalising a document in the form of a
     * nodelist.
     *
     * @param nodeList Root level nodeList of the document.
     * @param algType The C14N algorithm to perform.
     */
    public Canonicalizer
        ( NodeList                                                 nodeList
          , C14nAlgorithm                                             algType
          )
    {
        try
        {
            m_result = new SAXCanon().performCanon(nodeList, algType);
        }

        catch(Exception ex)
        {
            System.err.println
                ("Xerces (min 1.4.3)  : " 
                 + org.apache.xerces.framework.Version.fVersion
                 );

            System.err.println
                ("Xalan (min 2.2.D10) : " 
                 + XSLProcessorVersion.S_VERSION
                 );

            ex.printStackTrace();
            throw new RuntimeException(ex.getMessage());
        }
    }

    /** 
     * Constructor for canonicalising a document in the form of an
     * inputstream.
     *
     * @param ios Input stream of the document.
     * @param algType The C14N algorithm to perform.
     */
    public Canonicalizer
        ( InputStream                                                  ios
          , C14nAlgorithm                                             algType
          )
    {
            // There is no catch here, so failures reach the caller directly, without the version
            // printout.
            m_result    
                = new SAXCanon().performCanon(ios, algType);
    }

    
    /** 
     * Returns the canonicalised form of the document passed in at
     * construction.
     */
    public byte[] getValue
        (
        )
    {
        // Each call returns a fresh copy, so callers cannot change the stored result.
        byte[]                                                       retVal
            = new byte[m_result.length];

        // The dump shows the stored bytes, not the copy handed out.
        if(DEBUG)
        {   DebugUtils.dump(m_result);
        }

        System.arraycopy
            (m_result                   // From
             , 0                            // From position.
             , retVal                       // To
             , 0                            // To position.
             , m_result.length              // Amount to copy.
             );

        return retVal;
    }
}
