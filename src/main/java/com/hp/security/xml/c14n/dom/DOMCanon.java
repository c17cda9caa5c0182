package com.hp.security.xml.c14n.dom;

import com.hp.security.xml.c14n.C14nAlgorithm;

import java.util.Hashtable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeIterator;

/**
 * This is a facade for DOM XML canonicalization. It creates the canonicalizer registered for the requested
 * algorithm and runs it on the input passed to the constructor.
 * <p/>
 */
public final class DOMCanon {
    /**
     * Character encoding name.
     */
    public static final String ENCODING = "UTF8";
    /**
     * XPath predicate excluding comments.
     */
    private static final String XPATH_NO_COMMENTS = "[not(self::comment())]";

    /**
     * XPath selecting the whole document, including comments.
     */
    public static final String XPATH_C14N_WITH_COMMENTS = "(//. | //@* | //namespace::*)";

    /**
     * XPath selecting the whole document, without comments.
     */
    public static final String XPATH_C14N_OMIT_COMMENTS =
            XPATH_C14N_WITH_COMMENTS + XPATH_NO_COMMENTS;

    /**
     * XPath selecting the subtree of the context node, including comments.
     */
    public static final String XPATH_C14N_WITH_COMMENTS_SINGLE_NODE =
            "(.//. | .//@* | .//namespace::*)";

    /**
     * XPath selecting the subtree of the context node, without comments.
     */
    public static final String XPATH_C14N_OMIT_COMMENTS_SINGLE_NODE =
            XPATH_C14N_WITH_COMMENTS_SINGLE_NODE + XPATH_NO_COMMENTS;

    /**
     * The hashtable which maps algorithm URI's to the implementing class name.
     */
    private static Hashtable m_registeredImpl = new Hashtable();


    static {
        // Registration runs once per class load. A later register call with either URI throws
        // IllegalStateException.
        register(C14nAlgorithm.WITHOUT_COMMENTS.toString(), "com.hp.security.xml.c14n.dom.Canonicalizer20010315WithoutComments");
        register(C14nAlgorithm.WITH_COMMENTS.toString(), "com.hp.security.xml.c14n.dom.Canonicalizer20010315WithComments");
    }

    private CanonicalizerInterface m_canonicalizer = null;

    /**
     * Initialize the canonicalizer ready for use.
     *
     * @param algorithmDescriptor
     */
    private DOMCanon(C14nAlgorithm algorithmDescriptor) {
        try {
            // Try and get the implementing class name.
            String knownCoreImpl = getImplementingClass(algorithmDescriptor.toString());

            // This exception is caught below and rethrown as IllegalStateException with the class
            // name shown as null.
            if (knownCoreImpl == null) {
                throw new IllegalArgumentException("DOMCanon does not support algorithm " +
                        algorithmDescriptor.toString());
            }

            // Try to create the instance specified in the registration database.
            Class implementingClass = Class.forName(knownCoreImpl);
            // Class.newInstance needs a no-argument constructor reachable from here. The
            // registered constructors are protected, and they are reachable because those classes
            // are in this package.
            m_canonicalizer = (CanonicalizerInterface) implementingClass.newInstance();

        } catch (Exception ee) {
            throw new IllegalStateException("Cannot create instance for class "
                    + getImplementingClass(algorithmDescriptor.toString())
                    + " to implement algorithm " + algorithmDescriptor.toString()
                    + "; " + ee.getMessage());
        }
    }

    /**
     * Initialises the canonicalizer and canonicalizes a node with all its descendants.
     *
     * @param inputNode           the node (including all its descendants) to be canonicalized.
     * @param algorithmDescriptor the AlgorithmDescriptor describing the algorithm to use.
     */
    public DOMCanon
    (Node inputNode, C14nAlgorithm algorithmDescriptor)

    {
        this(algorithmDescriptor);

        // Each DOMCanon creates its own canonicalizer, so output from separate facades never
        // mixes.
        m_canonicalizer.canonicalize(inputNode);

    }

    /**
     * Initialises the canonicalizer and canonicalizes a node list.
     *
     * @param inputList the node list to be canonicalized.
     * @param alg       the AlgorithmDescriptor describing the algorithm to use.
     */
    public DOMCanon
    (NodeList inputList, C14nAlgorithm alg)

    {

        this(alg);
        m_canonicalizer.canonicalize(inputList);
    }

    /**
     * Initialises the canonicalizer and canonicalizes the nodes of a node iterator.
     *
     * @param inputIterator the node iterator iface (from DOM level 2) to be canonicalized.
     * @param alg           the AlgorithmDescriptor describing the algorithm to use.
     */
    public DOMCanon
    (NodeIterator inputIterator, C14nAlgorithm alg)

    {

        this(alg);
        m_canonicalizer.canonicalize(inputIterator);
    }

    /**
     * Canonicalize a subtree of a DOM, optionally restricted by an XPath query.
     *
     * @param _nTopLevel     the top level of the subtree to be c14ned
     * @param _strXPathQuery the xpath query selecting the nodes of the subtree, or null if none
     * @param _nSubsetRoot   the namespace node for the xpath query
     */
    public DOMCanon
    (Node _nTopLevel, String _strXPathQuery, Node _nSubsetRoot, C14nAlgorithm alg)

    {

        this(alg);

        m_canonicalizer.canonicalize(_nTopLevel, _strXPathQuery, _nSubsetRoot);

    }


    /**
     * Normal method to get the canonicalized data as a byte[].
     *
     * @return the canonicalized data in bytes, ready to be digest or signed.
     */
    public byte[] getBytes() {
        return m_canonicalizer.getBytes();
    }

    /**
     * Object to key function for the registration table.
     *
     * @param algorithmURI
     * @return the key for the algorithm in the registration table.
     */
    private static Object algorithmURIToKey(String algorithmURI) {
        // Keys are the URI strings unchanged, so lookup needs an exact string match.
        return algorithmURI;
    }

    /**
     * Obtain the name of the class which implements the algorithm.
     *
     * @param algorithmURI the algorithm URI to work with
     * @return the class the URI maps in this particular canonicalizer factory, *OR*
     * null if the implemented algorithm is not supported by this factory.
     */
    private static String getImplementingClass(String algorithmURI) {
        return (String) m_registeredImpl.get(algorithmURIToKey(algorithmURI));
    }

    /**
     * Register a class, that is an implementation of a particular algorithm.
     *
     * @param algorithmURI   the URI of the algorithm to register
     * @param implementation the class which implements the canonicalizer
     * @throws IllegalStateException if the algorithm is already registered
     */
    public static void register(String algorithmURI, String implementation) {
        String existingReg = getImplementingClass(algorithmURI);
        // An empty class name counts as unregistered and can be replaced.
        if ((existingReg == null) || existingReg.length() == 0) {
            m_registeredImpl.put(algorithmURIToKey(algorithmURI), implementation);
        } else {
            throw new IllegalStateException("Algorithm " + algorithmURI +
                    " is already registered to be implemented by class " +
                    existingReg);
        }
    }
}
