package com.hp.security.xml.c14n.dom;

import com.hp.security.xml.c14n.CanonWriter;
import com.hp.security.xml.c14n.DocumentLocator;
import com.hp.security.xml.common.util.DOMUtils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Canonical XML (2001-03-15) canonicalizer working over DOM nodes. Subclasses
 * decide whether comments are kept in the output.
 */
public abstract class Canonicalizer20010315 implements CanonicalizerInterface, DocumentLocator {

    /**
     * The namespace URI bound to the "xml" prefix.
     */
    public static final String S_XMLNAMESPACEURI = "http://www.w3.org/XML/1998/namespace";
    /**
     * Flag to say whether we allow comments in the canonicalization.
     */

    private boolean m_withComments = false;

    /**
     * The iterator to iterate over the document tree.
     */
    private NodeIterator m_nodeIterator = null;

    /**
     * Flag to tell whether no element has been started yet.
     */
    private boolean m_lesserThanRoot = true;

    /**
     * Number of elements currently open: raised in startElement, lowered in endElement. Zero means
     * the walk is outside every element.
     */
    private int m_eltNumber = 0;

    /**
     * Flag to tell whether we are in the DTD.
     */
    private boolean inDTD = false;

    /**
     * The output destination for the canonicalization process.
     */
    private CanonWriter m_writer = new CanonWriter(this);

    /**
     * Orders the sort keys of the attributes to be written.
     */
    private static final Comparator strComparator = new Comparator() {
        // Plain String.compareTo orders by UTF-16 code unit. startElement prefixes its keys so
        // that namespace declarations ("1...") sort before attributes ("2...").
        public int compare(Object o1, Object o2) {
            return ((String) o1).compareTo((String) o2);
        }
    };

    /**
     * The constructor to subclass.
     */
    protected Canonicalizer20010315() {
    }

    /**
     * Canonicalize a subtree of a DOM.
     *
     * @param rootNode the root of the subtree to be canonicalized.
     */
    public void canonicalize(Node rootNode) {
        // m_writer is created once per instance and never replaced, so repeated canonicalize calls
        // on one instance all write to the same writer.
        setNodeIterator(rootNode);
        performCanonicalization();
    }

    /**
     * Canonicalize a list of nodes using this algorithm descriptor. This assumes that the
     * list is in order.
     *
     * @param nodes the list of nodes
     */
    public void canonicalize(NodeList nodes) {
        // List order decides nesting, because processNode treats a node as a child only when it
        // comes directly after its parent or a preceding sibling.
        m_nodeIterator = new NodeListIterator(nodes);
        performCanonicalization();
    }

    /**
     * Canonicalize the nodes returned by a NodeIterator. The order is assumed to be correct.
     *
     * @param nodeIterator The NodeIterator over the nodes to be canonicalized.
     */
    public void canonicalize(NodeIterator nodeIterator) {
        this.m_nodeIterator = nodeIterator;
        performCanonicalization();
    }

    /**
     * Canonicalize the nodes selected by the specified XPath expression,
     * or the whole subtree if no expression is given.
     *
     * @param rootNode     the root of the subtree to be canonicalized
     * @param xpathNodeSet the xpath nodeset, or null to canonicalize the whole rootNode
     * @param contextNode  the namespace node for the xpath expression
     */

    public void canonicalize(Node rootNode, String xpathNodeSet, Node contextNode) {
        if (xpathNodeSet == null) {
            setNodeIterator(rootNode);
        } else {
            try {
                // Nodes are selected relative to rootNode; contextNode supplies the namespace
                // bindings for prefixes used in the expression.
                NodeList nl = XPathAPI.selectNodeList(rootNode, xpathNodeSet, contextNode);
                m_nodeIterator = new NodeListIterator(nl);

            } catch (TransformerException te) {
                // An XPath failure surfaces as an Error carrying only the message text.
                throw new Error(te.getMessage());
            }
        }
        performCanonicalization();
    }

    /**
     * Get the canonicalization as an array of bytes.
     *
     * @return a byte array of canonicalized octets.
     */
    public byte[] getBytes() {
        return m_writer.toByteArray();
    }

    /**
     * Is the algorithm including comments ?
     *
     * @return true if comments are written
     */
    public boolean isWithComments() {
        return m_withComments;
    }

    /**
     * Set the flag to say whether to allow comments in the canonicalization.
     *
     * @param value
     */
    protected void allowComments(boolean value) {
        m_withComments = value;
    }

    /**
     * Get true if no element has been started yet.
     *
     * @return boolean
     */
    public boolean lesserThanRoot() {
        return m_lesserThanRoot;
    }

    /**
     * Gets the eltNumber.
     *
     * @return Returns a int
     */
    private int getEltNumber() {
        // A negative count means more end tags than start tags have been processed.
        if (m_eltNumber < 0) {
            throw new RuntimeException("EltNumber is negative");
        }

        return m_eltNumber;
    }

    /**
     * Is at root level?
     *
     * @return true if no element is currently open
     */
    public boolean isRootLevel() {
        return getEltNumber() == 0;
    }

    /*
     * Increment the element count of elements in the document. This allows the class to tell when we are inside the
     * root element.
     */
    private void incrEltNumber() {
        m_eltNumber++;
    }

    /*
     * Decrement the element count of elements in the document. When this counts down to zero, we are outside the root
     * element.
     */
    private void decrEltNumber() {
        m_eltNumber--;
    }

    /**
     * Get the next node to be processed.
     *
     * @return the next node to be processed for canonicalization.
     */
    private Node nextNode() {
        return m_nodeIterator.nextNode();
    }

    /**
     * Set the node iterator over a DOM. Actually it is possible to specify
     * any node.
     *
     * @param startNode
     */
    public void setNodeIterator(Node startNode) {
        try {
            m_nodeIterator = DOMUtils.createNodeIterator(startNode);
        } catch (DOMException de) {
            throw new RuntimeException(de.getMessage());
        }
    }

    /**
     * Writes a comment unless we are in the DTD or comments are excluded.
     *
     * @param ch
     * @param start
     * @param length
     */
    private void comment(char ch[], int start, int length) {
        // Comment data is written only when comments are allowed and the walk is outside a DTD.
        if (!isDTD() && isWithComments())
            m_writer.writeComment(ch, start, length);
    }

    private void startCDATA() {
    }

    private void endCDATA() {
    }

    /**
     * @param name
     * @param publicId
     * @param systemId
     */
    private void startDTD(String name, String publicId, String systemId) {
        setDTD();
    }

    private void endDTD() {
        clearDTD();
    }

    private void setDTD() {
        inDTD = true;
    }

    private void clearDTD() {
        inDTD = false;
    }

    /**
     * Get whether we are in the DTD.
     *
     * @return boolean
     */
    private boolean isDTD() {
        return inDTD;
    }

    private void performCanonicalization() {
        // Each processNode call consumes one whole subtree and returns the first node after it, so
        // the loop ends when the iterator is exhausted; an empty iterator writes nothing.
        Node nextNode = nextNode();
        while (nextNode != null) nextNode = processNode(null, nextNode);
    }

    /**
     * Iterate over all the nodes in a document or document fragement.
     *
     * @param parentContext our parent's context (or null)
     * @param node          the node to be traversed.
     * @return the first node following this node's subtree
     */
    private Node processNode(NodeContext parentContext, Node node) {
        // Start of this node is processed by the current context.
        NodeContext context = null;
        // The walk reads one node ahead. A node gets a NodeContext only if the following node is
        // its child, so childless elements never store their namespace maps.
        Node nextNode = nextNode();

        if (DOMUtils.isChild(node, nextNode)) {
            // It has a child, now's the time to create a context this node.
            context = new NodeContext(node, parentContext);
        }

        // Any node type not listed in startNode writes nothing and leaves processChildren true.
        // This includes attribute and namespace nodes from an XPath set.
        boolean processChildren = startNode(parentContext, context, node);

        while (context != null) {

            // When processChildren is false, the children are taken from the iterator without
            // being written.
            if (processChildren) {

                // process child, recursively:
                nextNode = processNode(context, nextNode);

            } else {

                // Skip over that node.
                nextNode = nextNode();
            }

            // See if there are any more kids.
            if (!DOMUtils.isChild(node, nextNode))
                context = null;
        }

        // End node is processed by "parent's" context
        endNode(node);

        // This is the lookahead node, the first one outside this subtree, which the caller
        // processes next.
        return nextNode;

    }

    /**
     * Start processing a DOM node.
     *
     * @param parentContext our parent's context (or null).
     * @param context       the context created for this node, or null if it is known that there are no children.
     * @param node          the node to be traversed.
     * @return true if we should be processing this node's children
     */
    private boolean startNode(NodeContext parentContext, NodeContext context, Node node) {

        boolean processChildren = true;
        switch (node.getNodeType()) {
            case Node.COMMENT_NODE:
                handleComment((Comment) node);
                processChildren = false;
                break;
            case Node.CDATA_SECTION_NODE:
                handleCDataSection((CDATASection) node);
                processChildren = false;
                break;
            case Node.TEXT_NODE:
                handleText((Text) node);
                processChildren = false;
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                handleProcessingInstruction((ProcessingInstruction) node);
                processChildren = false;
                break;

            case Node.DOCUMENT_FRAGMENT_NODE:
                startDocumentFragment(parentContext, context, (DocumentFragment) node);
                processChildren = true;
                break;

            case Node.DOCUMENT_NODE:
                startDocument(parentContext, context, (Document) node);
                processChildren = true;
                break;

            case Node.ELEMENT_NODE:
                startElement(parentContext, context, (Element) node);
                processChildren = true;
                break;
        }
        return processChildren;
    }

    /**
     * End processing a DOM node
     *
     * @param node the node to be traversed.
     */
    private void endNode(Node node) {
        switch (node.getNodeType()) {
            case Node.DOCUMENT_FRAGMENT_NODE:
                endDocumentFragment((DocumentFragment) node);
                break;

            case Node.DOCUMENT_NODE:
                endDocument((Document) node);
                break;

            case Node.ELEMENT_NODE:
                endElement((Element) node);
                break;
        }

    }

    public class NodeContext {

        public NodeContext(Node node, NodeContext prev) {
            m_node = node;
            m_prev = prev;
        }

        /**
         * Our corresponding node.
         */
        public Node m_node;
        /**
         * Our parent's context.
         */
        public NodeContext m_prev;
        /**
         * Mapping of prefixes to namespaces
         */
        public Map m_namespaces = null;
        /**
         * Map of xml: attr names to xml: attr values
         */
        public Map m_xmlAttrs = null;
    }

    /**
     * Get the namespace for a particular prefix. Logic used is to search this
     * or an ancestor's declaration. If not found the "xml" prefix is handled specially as required by the Infoset.
     *
     * @param prefix        the subject prefix we are interested in.
     * @param nodeContext   the context for the node containing the subject prefix.
     * @param visibleMap    the actual visible map.
     * @return the namespace URI, or null if the prefix is not bound
     */
    public String getNamespaceForPrefix(String prefix, NodeContext nodeContext, Map visibleMap) {
        // The lookup checks visibleMap first, then each ancestor context's m_namespaces.
        // Contexts with a null map are passed over, and the nearest binding wins.
        while (visibleMap == null || !visibleMap.containsKey(prefix)) {

            // No more ancestors to search: only the xml prefix is bound implicitly.
            if (nodeContext == null) {
                // Once ancestors run out, only "xml" resolves implicitly. Any other unbound prefix
                // gives null.
                if (prefix.equals("xml"))
                    return S_XMLNAMESPACEURI;
                return null;
            }

            // Haven't found what we are looking for yet, so go up the ancestor chain.
            visibleMap = nodeContext.m_namespaces;
            nodeContext = nodeContext.m_prev;
        }

        // Return the value.
        return (String) visibleMap.get(prefix);
    }

    /**
     * Method getXmlValue
     *
     * @param qname
     * @param nodeContext
     * @param visibleMap
     * @return value for xml "qname"
     */
    public String getXmlValue(String qname, NodeContext nodeContext, Map visibleMap) {
        // This follows the same nearest-first walk as getNamespaceForPrefix, over m_xmlAttrs. No
        // value is built in here.
        while (visibleMap == null || !visibleMap.containsKey(qname)) {

            if (nodeContext == null) {
                return null;
            }

            // Haven't found what we are looking for yet, so go up the ancestor chain.
            visibleMap = nodeContext.m_xmlAttrs;
            nodeContext = nodeContext.m_prev;
        }
        // Return the value.
        return (String) visibleMap.get(qname);
    }

    /**
     * Collect namespace declarations and xml:* attributes into maps.
     */
    private void collectNamespacesAndXmlAttrs(Node node, Map namespaceMap, Map xmlMap) {

        // Only elements carry namespace declarations and xml:* attributes.
        if (node.getNodeType() == Node.ELEMENT_NODE) {

            Element element = (Element) node;
            NamedNodeMap elementAttrs = element.getAttributes();

            for (int slot = 0; slot < elementAttrs.getLength(); slot++) {

                Node attr = elementAttrs.item(slot);
                String name = attr.getNodeName();
                if (name.startsWith("xmlns:")) {

                    // For example, "xmlns:ds" gives the prefix "ds".
                    String prefix = name.substring(6);
                    String urival = attr.getNodeValue();

                    // Skip a declaration binding the xml prefix to its own namespace.
                    if ("xml".equals(prefix))
                    {
                        // A declaration binding "xml" to its standard URI is never stored, so it
                        // is never output.
                        if (S_XMLNAMESPACEURI.equals(urival)) {
                            continue;
                        }
                    }

                    // Don't redefine once namespace node is already set.
                    if (!namespaceMap.containsKey(prefix)) {
                        namespaceMap.put(prefix, attr.getNodeValue());
                    }
                } // Default namespace
                else if (name.equals("xmlns")) {

                    String urival = attr.getNodeValue();
                    // Don't redefine once namespace node is already set.
                    if (!namespaceMap.containsKey(""))
                        namespaceMap.put("", urival);
                } // xml:* attributes
                else if (name.startsWith("xml:")) {

                    // For example, "xml:lang" gives "lang".
                    String localName = name.substring(4);

                    if (xmlMap.containsKey(localName)) {
                        // An inner value is already set; only a relative xml:base is combined with the outer one.
                        if ("base".equals(localName)) {
                            // val is the inner value already collected, and attr is an outer
                            // ancestor's xml:base. The outer value is prepended. Example: inner
                            // "c", then middle "b" gives "b/c", then outer "a" gives "a/b/c".
                            String val = (String) xmlMap.get(localName);

                            // Is it already a resolved absolute URI? If so, don't bother then.
                            if (val.indexOf(':') >= 0 || val.indexOf("//") >= 0)
                                continue;

                            // Remove starting slash if present for proper relativeURI concatenation.
                            if (val.startsWith("/"))
                                val = val.substring(1);

                            // Add ending slash if need be
                            String valNew = attr.getNodeValue();

                            if (!valNew.endsWith("/"))
                                valNew = valNew + "/";

                            xmlMap.put(localName, valNew + val);

                        }
                    } else {
                        // This is the first, innermost, occurrence of this xml:* name.
                        xmlMap.put(localName, attr.getNodeValue());
                    }

                }
            }

        }
    }

    /**
     * Method getVisibleParentElementContext
     *
     * @param nContext
     * @return the visible parent element context.
     */
    private NodeContext getVisibleParentElementContext(NodeContext nContext) {

        // This finds the nearest ancestor context that belongs to an element. Document and
        // fragment contexts are passed over.
        for (NodeContext ctx = nContext; ctx != null; ctx = ctx.m_prev) {
            if (ctx.m_node.getNodeType() == Node.ELEMENT_NODE) {
                return ctx;
            }
        }
        return null;
    }

    /**
     * Write the start tag of an element with its namespace declarations and attributes in canonical order.
     */
    private void startElement(NodeContext nodeContext, NodeContext context, Element element) {

        /**
         * Prefix to namespace mapping for the declarations between this element and the visible parent element.
         */
        Map namespaces = new HashMap();

        /**
         * Map of the "xml:" attributes between this element and the visible parent element.
         */
        Map xmlAttrs = new HashMap();

        NodeContext visibleParentElementContext = getVisibleParentElementContext(nodeContext);
        Node last = visibleParentElementContext == null ? null : visibleParentElementContext.m_node;

        // Declarations are gathered from the element up to, but excluding, the visible parent
        // element. Ancestors absent from the node set therefore still contribute. With no visible
        // parent, the walk continues to the top of the tree.
        for (Node node = element; node != last; node = node.getParentNode()) {
            collectNamespacesAndXmlAttrs(node, namespaces, xmlAttrs);
        }
        // Descendants resolve visible bindings through these maps, so they are kept only when this
        // element has children in the walk.
        if (context != null) {
            context.m_namespaces = namespaces;
            context.m_xmlAttrs = xmlAttrs;
        }

        // Map for the attributes needing printing, that is the namespace nodes and the attr nodes.
        Map finalMap = new TreeMap(strComparator);

        // Prefix "1" orders namespace declarations before the attributes, which use "2".

        Iterator namespaceIter = namespaces.entrySet().iterator();
        while (namespaceIter.hasNext()) {

            Map.Entry entry = (Map.Entry) namespaceIter.next();

            String prefix = (String) entry.getKey();
            String namespace = (String) entry.getValue();
            // Without a parent context nothing counts as visible, so every collected declaration
            // is written except an empty default.
            String visibleNamespace = (nodeContext == null) ? null
                    : getNamespaceForPrefix(prefix, nodeContext.m_prev, nodeContext.m_namespaces);

            // An empty default namespace is only written when it undeclares a visible one.
            String name = "xmlns";

            if (prefix.length() == 0) {
                if (namespace.length() == 0) {
                    // xmlns="" is written only when an ancestor's non-empty default namespace
                    // would otherwise be in effect.
                    if (visibleNamespace == null)
                        continue;
                }
            } else {
                name += ":" + prefix;
            }

            // Don't print it out if the prefix is already bound to the same namespace.
            if (namespace.equals(visibleNamespace))
                continue;

            // The default namespace gets the key "1", which sorts before any "1prefix", so xmlns
            // precedes xmlns:* declarations.
            finalMap.put("1" + prefix, CanonWriter.canonicalizedAttribute(name, namespace));
        }

        // The "xml" prefix URI is resolved so that xml:* attributes sort by namespace URI among
        // the other qualified attributes.
        String xmlNamespace = getNamespaceForPrefix("xml", nodeContext, namespaces);

        Iterator xmlIter = xmlAttrs.entrySet().iterator();
        while (xmlIter.hasNext()) {

            Map.Entry entry = (Map.Entry) xmlIter.next();
            String localName = (String) entry.getKey();
            String value = (String) entry.getValue();

            String visibleValue =
                    (nodeContext == null) ? null : getXmlValue(localName, nodeContext.m_prev, nodeContext.m_xmlAttrs);
            // Don't print it out if the same value is already in effect.
            if (value.equals(visibleValue))
                continue;

            finalMap.put("2" + xmlNamespace + "\0" + localName, CanonWriter.canonicalizedAttribute("xml:" + localName, value));
        }

        NamedNodeMap attrs = element.getAttributes();

        // Put the attributes in a map.
        for (int i = 0; i < attrs.getLength(); i++) {

            Node attr = attrs.item(i);
            String name = attr.getNodeName();

            // The prefix naming approach will be sufficient to guarantee that
            // the attributes are sorted between each other, with the unqualified
            // attributes ordered first.
            if (!name.startsWith("xml")) {

                int index = name.indexOf(':');
                String namespace;
                String localName;
                if (index > 0) {
                    String prefix = name.substring(0, index);
                    localName = name.substring(index + 1);
                    // The prefix must have a declaration.
                    namespace = getNamespaceForPrefix(prefix, nodeContext, namespaces);
                    if (namespace == null) {
                        // An attribute prefix with no visible declaration stops canonicalization
                        // of the whole input.
                        throw new RuntimeException("Cannot resolve namespace prefix \"" + prefix +
                                "\" at element " + element.getNodeName());
                    }

                } else {
                    // A space sorts before the characters that start a namespace URI, so
                    // unqualified attributes come first. The NUL that ends the URI sorts below any
                    // other character, so a URI precedes a longer one that begins with it. For
                    // example, "b" has key "2 \0b" and "p:x" in namespace "u" has key "2u\0x".
                    localName = name;
                    namespace = " ";
                }

                // This will bind all unqualified attributes first, ordered lexigraphically
                // between each other, followed by the qualified attributes.
                finalMap.put("2" + namespace + "\0" + localName,
                        CanonWriter.canonicalizedAttribute(name, attr.getNodeValue()));

            }
        }

        // The root element has been reached.
        m_lesserThanRoot = false;

        // The element count is raised before the start tag is written and lowered after the end
        // tag.
        incrEltNumber();
        m_writer.writeStartElement(element.getTagName(), finalMap.values().iterator());
    }

    private void endElement(Element element) {
        m_writer.writeEndElement(element.getTagName());
        decrEltNumber();
    }

    private void startDocument(NodeContext nodeContext, NodeContext context, Document document) {
    }

    private void endDocument(Document document) {
    }

    /**
     * Method startDocumentFragment
     *
     * @param nodeContext
     */
    private void startDocumentFragment(NodeContext nodeContext, NodeContext context, DocumentFragment fragment) {
    }

    private void endDocumentFragment(DocumentFragment fragment) {
    }

    private void handleCDataSection(CDATASection cd) {
        startCDATA();
        char ch[] = cd.getData().toCharArray();
        // CDATA section content goes through the same character path as text.
        characters(ch, 0, ch.length);
        endCDATA();
    }

    private void handleText(Text t) {
        char ch[] = t.getData().toCharArray();
        characters(ch, 0, ch.length);
    }

    private void handleComment(Comment c) {
        char ch[] = c.getData().toCharArray();
        comment(ch, 0, ch.length);
    }

    private void handleProcessingInstruction(ProcessingInstruction p) {
        String target = p.getTarget();
        String data = p.getData();
        // A processing instruction with empty data is written in its target-only form.
        if (data.length() > 0)
            m_writer.writePI(target, data);
        else
            m_writer.writePI(target);
    }

    private void characters(char ch[], int start, int length) {
        m_writer.writeCDATA(ch, start, start + length);
    }

}
