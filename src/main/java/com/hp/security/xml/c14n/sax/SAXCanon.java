package com.hp.security.xml.c14n.sax;

import com.hp.security.xml.c14n.C14nAlgorithm;
import com.hp.security.xml.c14n.CanonWriter;
import com.hp.security.xml.common.util.NodeList2SAXParser;
import com.hp.security.xml.common.util.SAXUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * This class performs the actual canonicalization. It encapsulates
 * both the required sax parser and default handlers
 *
 */
public final class SAXCanon {

    /**
     * marks whether this SAXCanon has started a canonicalization
     */
    private boolean started = false;

    /**
     * the writer used for the canonicalized data
     */
    private CanonWriter writer;

    /**
     * Bytes of the most recent canonicalization. Each successful performCanon call overwrites this
     * field and also returns it.
     */
    private byte[] result = null;

    /** whether comments are to be considered */
    private boolean m_withComments = false;

    private ArrayList mappingList = new ArrayList();

    private Hashtable mapTable = new Hashtable();

    private List mapList = new ArrayList();

    /** the ContentHandler which we use */
    private ContentHandlerImpl m_contentHandler;

    private boolean hasSeenAnElement = false;

    private boolean pendingEOF = false;

    /**
     * constructor creates the contentHandler and the writer bound to it
     *
     */
    public SAXCanon() {

        // The content handler has to exist first because the writer is constructed around it. Both
        // are created once and shared by every performCanon call on this instance, which is why
        // those methods are synchronized.
        m_contentHandler = new ContentHandlerImpl(this);

        this.writer = new CanonWriter(m_contentHandler);
    }

    /**
     * returns the associated writer.
     * @return the associated writer
     */
    CanonWriter getWriter() {
        return writer;
    }

    /**
     * just returns whether comments are to be considered
     *
     * @return true if comments are to be considered
     */
    boolean withComments() {

        // Set at the start of every performCanon call from the algorithm code, so it reflects the
        // call in progress.
        return m_withComments;
    }

    /**
     * returns true if isRootLevel() of the ContentHandler is true
     *
     * @return from ContentHandler
     */
    boolean isRootLevel() {

        // Both root-level queries delegate to the shared content handler, so they describe the
        // position in the event stream currently being written.
        return m_contentHandler.isRootLevel();
    }

    /**
     * returns true if lesserThanRoot() of the ContentHandler is true
     *
     * @return from ContentHandler
     */
    boolean lesserThanRoot() {

        return m_contentHandler.lesserThanRoot();
    }

    /**
     * performs the canonicalization of the given node according to the
     * given alogorithm.
     *
     * @param node the parent Node of the subtree
     * @param c14nAlg the C14nAlgorithm specifying canonicalization method
     *
     * @return the canonicalized data
     */
    synchronized public byte[] performCanon(Node node, C14nAlgorithm c14nAlg) {

        // The error, entity and DTD handlers are new for each call; only the content handler and
        // the writer are reused. The extension handler is constructed with this instance.
        ErrorHandler        errorHandler    = new ErrorHandlerImpl();
        ExtensionHandlerImpl lexicalHandler = new ExtensionHandlerImpl(this);
        EntityResolver      entityResolver  = new EntityResolverImpl();
        DTDHandler          dtdHandler      = new DTDHandlerImpl();

        // algorithm code 0 selects canonicalization with comments
        m_withComments = (c14nAlg.getCode() == C14nAlgorithm.WITH_COMMENTS_CODE);

        try {

            XSigDOM2SAXParser parser = new XSigDOM2SAXParser();

            parser.setDTDHandler(dtdHandler);

            // Aborts with an empty-message RuntimeException unless the parser reports back the
            // very DTD handler instance that was set.
            if (dtdHandler != parser.getDTDHandler())
                throw new RuntimeException("");

            parser.setContentHandler(m_contentHandler);
            parser.setErrorHandler(errorHandler);
            parser.setEntityResolver(entityResolver);
            // These are the standard SAX2 property names. The lexical handler receives comments,
            // CDATA and DTD boundaries, and the declaration handler receives DTD declarations; one
            // object serves both. A parser that rejects a property raises one of the
            // SAXNotRecognized or SAXNotSupported exceptions caught below.
            parser.setProperty("http://xml.org/sax/properties/lexical-handler",
                               lexicalHandler);
            parser.setProperty("http://xml.org/sax/properties/declaration-handler",
                               lexicalHandler);

            // convert DOM to SAX event
            if (node.getNodeType() == Node.DOCUMENT_NODE) {
                parser.convertDocument2SaxEvents((Document) node);
            } else if (node.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
                parser.convertDocFragment2SaxEvents((DocumentFragment) node);
            } else if (node.getNodeType() == Node.ELEMENT_NODE) {
                parser.convertElement2SaxEvents((Element) node);
            } else {
                // Attributes, text and every other node type end here. The SAXException is caught
                // by the last handler below and surfaces as a RuntimeException with this message.
                throw new SAXException(
                    "Cannot canonicalize arbitrary types. "
                        + "Node has to be of type Document "
                            + "or Element or DocumentFragment");
            }
        } catch (SAXParseException e) {

            // The three specific exceptions are subclasses of SAXException, so their handlers must
            // precede the general one or the code does not compile. Each handler prints to
            // standard output and rethrows only the message, without the original exception as
            // cause.
            System.out.println("Error in parsing: "
                    + SAXUtils.exceptionToString(e));

            throw new RuntimeException(e.getMessage());
        } catch (SAXNotRecognizedException e) {

            System.out.println("Error in parsing: " + e.getMessage());

            throw new RuntimeException(e.getMessage());
        } catch (SAXNotSupportedException e) {

            System.out.println("Error in parsing: " + e.getMessage());

            throw new RuntimeException(e.getMessage());
        } catch (SAXException e) {

            System.out.println("Error in parsing: " + e.getMessage()
                               + e.getException());

            // getException is null when the SAXException wraps no other exception.
            if (e.getException() != null) {
                e.getException().printStackTrace();
            }

            throw new RuntimeException(e.getMessage());
        }

        // convert the canonicalized data to a bytearray
        result = writer.toByteArray();

        return result;
    }

    /**
     * performs the canonicalization of a list of subtrees
     * (nodelist, nodeiterator). It operates with a single nodeIterator.
     * This is mandatory, as we need to know about previous states during
     * canonicalization.
     *
     * @param nodeList the NodeList to canonicalize
     * @param c14nAlg the C14nAlgorithm specifying canonicalization method
     *
     * @return the canonicalized data
     */
    synchronized public byte[] performCanon(NodeList nodeList,
                                         C14nAlgorithm c14nAlg) {

        ErrorHandler    errorHandler    = new ErrorHandlerImpl();
        ExtensionHandlerImpl lexicalHandler = new ExtensionHandlerImpl(this);
        EntityResolver  entityResolver  = new EntityResolverImpl();
        DTDHandler      dtdHandler      = new DTDHandlerImpl();

        // algorithm code 0 selects canonicalization with comments
        m_withComments = (c14nAlg.getCode() == C14nAlgorithm.WITH_COMMENTS_CODE);

        // algorithm code 2 is exclusive canonicalization
        if (c14nAlg.getCode() == C14nAlgorithm.EXCL_C14N_CODE) {
            // Exclusive canonicalization takes a separate path; m_withComments has already been
            // set to false for it.
            return performC14nCanon(nodeList, c14nAlg);
        }

        try {

            XSigC14nSAXParser parser = new XSigC14nSAXParser();

            parser.setDTDHandler(dtdHandler);

            if (dtdHandler != parser.getDTDHandler())
                throw new RuntimeException("");

            parser.setContentHandler(m_contentHandler);
            parser.setErrorHandler(errorHandler);
            parser.setEntityResolver(entityResolver);
            parser.setProperty("http://xml.org/sax/properties/lexical-handler",
                               lexicalHandler);
            parser.setProperty("http://xml.org/sax/properties/declaration-handler",
                               lexicalHandler);

            parser.canonicalize(nodeList);

        }
        catch (SAXParseException e) {

            System.out.println("Error in parsing: "
                    + SAXUtils.exceptionToString(e));

            throw new RuntimeException(e.getMessage());
        } catch (SAXNotRecognizedException e) {

            System.out.println("Error in parsing: " + e.getMessage());

            throw new RuntimeException(e.getMessage());
        } catch (SAXNotSupportedException e) {

            System.out.println("Error in parsing: " + e.getMessage());

            throw new RuntimeException(e.getMessage());
        } catch (SAXException e) {

            System.out.println("Error in parsing: " + e.getMessage()
                               + e.getException());

            if (e.getException() != null) {
                e.getException().printStackTrace();
            }

            throw new RuntimeException(e.getMessage());
        }

        // convert the canonicalized data to a bytearray
        result = writer.toByteArray();

        return result;
    }

    /**
     * Exclusive canonicalization of a node list; it accepts only algorithm code 2. Every failure
     * inside the try, including the handler identity check, is printed and rethrown as a
     * RuntimeException carrying only the message.
     */
    synchronized public byte[] performC14nCanon(NodeList nodeList,
                                         C14nAlgorithm c14nAlg) {

        ErrorHandler    errorHandler    = new ErrorHandlerImpl();
        ExtensionHandlerImpl lexicalHandler = new ExtensionHandlerImpl(this);
        EntityResolver  entityResolver  = new EntityResolverImpl();
        DTDHandler      dtdHandler      = new DTDHandlerImpl();

        // algorithm code 0 selects canonicalization with comments
        m_withComments = (c14nAlg.getCode() == C14nAlgorithm.WITH_COMMENTS_CODE);

        // only exclusive canonicalization (code 2) is handled here
        if (c14nAlg.getCode() != C14nAlgorithm.EXCL_C14N_CODE) {
            // m_withComments has been updated before this throw, so a rejected call still changes
            // it.
            throw new RuntimeException("Wrong algorithm: " + c14nAlg);
        }

        try {

            NodeList2SAXParser parser = new ExclC14nSAXParser();

            parser.setDTDHandler(dtdHandler);

            if (dtdHandler != parser.getDTDHandler())
                throw new RuntimeException("");

            parser.setContentHandler(m_contentHandler);
            parser.setErrorHandler(errorHandler);
            parser.setEntityResolver(entityResolver);
            parser.setProperty("http://xml.org/sax/properties/lexical-handler",
                               lexicalHandler);
            parser.setProperty("http://xml.org/sax/properties/declaration-handler",
                               lexicalHandler);
         
            parser.convertNodeList2SaxEvents(nodeList);
        }
        catch (Exception e) {
            System.out.println("Error in parsing: " + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }

        // convert the canonicalized data to a bytearray
        result = writer.toByteArray();

        return result;
    }

    /**
     * performs the canonicalization of the given byte data.
     * The InputStream is parsed with the Xerces SAX parser.
     *
     * @param bis the InputStream containing an XML Document
     * @param c14nAlg the C14nAlgorithm specifying canonicalization method
     *
     * @return the canonicalized data
     */
    synchronized public byte[] performCanon(InputStream bis,
                                         C14nAlgorithm c14nAlg) {

        ErrorHandler    errorHandler    = new ErrorHandlerImpl();
        ExtensionHandlerImpl lexicalHandler = new ExtensionHandlerImpl(this);
        EntityResolver  entityResolver  = new EntityResolverImpl();
        DTDHandler      dtdHandler      = new DTDHandlerImpl();
        XMLReader       reader;

        // algorithm code 0 selects canonicalization with comments
        m_withComments = (c14nAlg.getCode() == C14nAlgorithm.WITH_COMMENTS_CODE);

        try {
            // Loads the Xerces parser by class name. If that class cannot be found, a SAXException
            // is thrown and handled by the general SAXException handler below.
            reader = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");

            reader.setDTDHandler(dtdHandler);

            if (dtdHandler != reader.getDTDHandler())
                throw new RuntimeException("");

            reader.setContentHandler(m_contentHandler);
            reader.setErrorHandler(errorHandler);
            reader.setEntityResolver(entityResolver);
            reader.setProperty("http://xml.org/sax/properties/lexical-handler",
                               lexicalHandler);
            reader.setProperty("http://xml.org/sax/properties/declaration-handler",
                               lexicalHandler);

            InputSource inputSrc = new InputSource(bis);

            if (inputSrc.getSystemId()==null){
                // An InputSource built from a stream has no system id, so this branch always runs
                // and gives the parser the InputSource's own toString text as its identifier.
                inputSrc.setSystemId(inputSrc.toString());
            }

            reader.parse(inputSrc);
        }
        catch (IOException e) {

            // IOException is unrelated to SAXException, so its position among the handlers does
            // not matter.
            System.out.println("Error reading URI: " + e.getMessage());

            throw new RuntimeException(e.getMessage());
        }
        catch (SAXParseException e) {

            System.out.println("Error in parsing: "
                    + SAXUtils.exceptionToString(e));

            throw new RuntimeException(e.getMessage());
        } catch (SAXNotRecognizedException e) {

            System.out.println("Error in parsing: " + e.getMessage());

            throw new RuntimeException(e.getMessage());
        } catch (SAXNotSupportedException e) {

            System.out.println("Error in parsing: " + e.getMessage());

            throw new RuntimeException(e.getMessage());
        } catch (SAXException e) {

            System.out.println("Error in parsing: " + e.getMessage()
                               + e.getException());

            if (e.getException() != null) {
                e.getException().printStackTrace();
            }

            throw new RuntimeException(e.getMessage());
        }

        // convert the canonicalized data to a bytearray
        this.result = this.writer.toByteArray();

        return this.result;
    }

    public static void main(String[] args) {

        // Manual check: canonicalizes one file without comments and reports only when no bytes
        // come back.
        File fs = new File(
            "/home/user/programming/security/com/hp/security/xml/c14n/tests/xml/merlin-xmldsig-eight/"
            + "example-3.xml");

        FileInputStream fis = null;

        try {
            fis = new FileInputStream(fs);
        } catch (FileNotFoundException e) {
            System.out.println("Failed message: " + e);
            return;
        }

        byte[] result = null;
        SAXCanon canon = new SAXCanon();

        result = canon.performCanon(fis, C14nAlgorithm.WITHOUT_COMMENTS);
        if (result == null)
            System.out.println("Test failed.");

    }

}
