/*
 * Tests Canonicalizer and SAXCanon against the strings in Example, feeding them a whole document,
 * an element, a fragment, XPath node-sets and a byte stream. The tests cover inclusive
 * canonicalization with and without comments, then the exclusive algorithm. Each result is decoded
 * as UTF-8 before it is compared. A failure is expected as a RuntimeException.
 */
package com.hp.security.xml.c14n;

import static com.hp.security.xml.c14n.Example.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.hp.security.xml.c14n.sax.SAXCanon;

import java.io.ByteArrayInputStream;

import org.apache.xpath.XPathAPI;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The SAX engine: DOM nodes, node-sets, exclusive canonicalization and byte streams.
 */
public class CanonicalizerTest {

    /**
     * The static type of the argument picks the overload, so a Document or DocumentFragment comes
     * here and a selectNodeList result goes to the NodeList overload below.
     */
    private static String canon(Node node, C14nAlgorithm alg) throws Exception {
        return string(new Canonicalizer(node, alg).getValue());
    }

    private static String canon(NodeList nodes, C14nAlgorithm alg) throws Exception {
        return string(new Canonicalizer(nodes, alg).getValue());
    }

    @Test
    public void documentWithAndWithoutComments() throws Exception {
        Document doc = Example.parse(Example.XML);
        assertEquals(Example.WITH_COMMENTS, canon(doc, C14nAlgorithm.WITH_COMMENTS));
        // SAXCanon called directly must give the same bytes that Canonicalizer gives for the same
        // document and algorithm.
        assertEquals(Example.WITHOUT_COMMENTS, string(new SAXCanon().performCanon(doc, C14nAlgorithm.WITHOUT_COMMENTS)));
    }

    @Test
    public void namespacesAndAttributesInCanonicalOrder() throws Exception {
        assertEquals(Example.ORDER_C14N, canon(Example.parse(Example.ORDER), C14nAlgorithm.WITHOUT_COMMENTS));
    }

    @Test
    public void elementAndFragmentCarryTheNamespacesInScope() throws Exception {
        Document doc = Example.parse(Example.XML);
        // The element alone carries the xmlns and xmlns:b declarations in scope from doc, default
        // first. Unlike Example.B_F, it does not carry the inherited xml:lang.
        assertEquals("<b:f xmlns=\"http://example.org/d\" xmlns:b=\"http://example.org/b\">1 &lt; 2 &amp;&amp; 3 &gt; 2</b:f>",
                     canon(Example.bf(doc), C14nAlgorithm.WITHOUT_COMMENTS));

        // The fragment's top-level comment is followed by a newline, as for a comment before the
        // document element. The imported b:f gets its xmlns:b from the other document, and no
        // default namespace.
        DocumentFragment fragment = doc.createDocumentFragment();
        fragment.appendChild(doc.createComment("c"));
        fragment.appendChild(doc.importNode(Example.bf(Example.parse("<a xmlns:b='http://example.org/b'><b:f>x</b:f></a>")), true));
        assertEquals("<!--c-->\n<b:f xmlns:b=\"http://example.org/b\">x</b:f>", canon(fragment, C14nAlgorithm.WITH_COMMENTS));
    }

    @Test
    public void otherNodeTypesAreRejected() throws Exception {
        Document doc = Example.parse(Example.XML);
        try {
            // The first child of b:f is its text node, which must be refused.
            canon(Example.bf(doc).getFirstChild(), C14nAlgorithm.WITH_COMMENTS);
            fail("a text node was canonicalized");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void wholeDocumentNodeSet() throws Exception {
        Document doc = Example.parse(Example.XML);
        // One node-set that holds every node gives both forms, so only the algorithm decides
        // whether comments are written.
        NodeList all = XPathAPI.selectNodeList(doc, Example.ALL_NODES);
        assertEquals(Example.WITH_COMMENTS, canon(all, C14nAlgorithm.WITH_COMMENTS));
        assertEquals(Example.WITHOUT_COMMENTS, canon(all, C14nAlgorithm.WITHOUT_COMMENTS));
    }

    @Test
    public void subsetGetsWhatIsInScopeAndNothingOutside() throws Exception {
        Document doc = Example.parse(Example.XML);
        // The context element comes from another document and only binds the prefix b for the
        // XPath expression.
        Node context = Example.parse("<x xmlns:b='http://example.org/b'/>").getDocumentElement();
        NodeList subset = XPathAPI.selectNodeList(doc, Example.ALL_NODES + "[ancestor-or-self::b:f]", context);
        // Only b:f and its descendants are selected, yet the output carries xmlns, xmlns:b and
        // xml:lang from the unselected doc.
        assertEquals(Example.B_F, canon(subset, C14nAlgorithm.WITHOUT_COMMENTS));
    }

    /**
     * The timeout turns a run that never finishes on a list ending in an element into a failure.
     * "//." selects no attributes or namespaces, so none are written.
     */
    @Test(timeout = 10000)
    public void nodeListEndingInAnElementEnds() throws Exception {
        NodeList nodes = XPathAPI.selectNodeList(Example.parse("<a><b/></a>"), "//.");
        assertEquals("<a><b></b></a>", canon(nodes, C14nAlgorithm.WITHOUT_COMMENTS));
    }

    @Test
    public void exclusiveWritesOnlyTheNamespacesThatAreUsed() throws Exception {
        // Every namespace declared on doc is used, the default by doc and e and b by b:z and b:f,
        // so the exclusive form equals the inclusive one.
        NodeList all = XPathAPI.selectNodeList(Example.parse(Example.XML), Example.ALL_NODES);
        assertEquals(Example.WITHOUT_COMMENTS, canon(all, C14nAlgorithm.EXCL_C14N));

        // xmlns:u is unused and dropped, xmlns:v is kept for v:k on r, and the comment is dropped.
        Document doc = Example.parse("<r xmlns:u='urn:u' xmlns:v='urn:v' v:k='1'><v:c/><!--x--></r>");
        assertEquals("<r xmlns:v=\"urn:v\" v:k=\"1\"><v:c></v:c></r>",
                     string(new SAXCanon().performC14nCanon(XPathAPI.selectNodeList(doc, Example.ALL_NODES), C14nAlgorithm.EXCL_C14N)));
        try {
            new SAXCanon().performC14nCanon(XPathAPI.selectNodeList(doc, Example.ALL_NODES), C14nAlgorithm.WITH_COMMENTS);
            fail("an inclusive algorithm was taken for exclusive canonicalization");
        } catch (RuntimeException expected) {
        }

        // declared on an ancestor: written on each element that uses it, in a subset too
        Document used = Example.parse("<r xmlns:v='urn:v' xmlns:w='urn:w'><v:c><v:d w:x='1'/></v:c><v:e/></r>");
        // v:d does not repeat xmlns:v because v:c, its output parent, declares it. xmlns:w goes on
        // v:d, which uses it.
        String c = "<v:c xmlns:v=\"urn:v\"><v:d xmlns:w=\"urn:w\" w:x=\"1\"></v:d></v:c>";
        // r uses no prefix and so declares nothing. v:e declares xmlns:v again because its
        // sibling's declaration is not in scope.
        assertEquals("<r>" + c + "<v:e xmlns:v=\"urn:v\"></v:e></r>",
                     canon(XPathAPI.selectNodeList(used, Example.ALL_NODES), C14nAlgorithm.EXCL_C14N));
        // The document element is passed so that the prefix v in the expression resolves. A subset
        // rooted at v:c gives the same string c.
        assertEquals(c, canon(XPathAPI.selectNodeList(used, "(//v:c//. | //v:c//@* | //v:c//namespace::*)",
                                                      used.getDocumentElement()), C14nAlgorithm.EXCL_C14N));
        // c is in no namespace under a default of urn:d, so xmlns="" is written to undo it.
        assertEquals("<r xmlns=\"urn:d\"><c xmlns=\"\"></c></r>", canon(XPathAPI.selectNodeList(
            Example.parse("<r xmlns='urn:d'><c xmlns=''/></r>"), Example.ALL_NODES), C14nAlgorithm.EXCL_C14N));
        // a prefix bound back to an outer URI is declared again
        assertEquals("<r xmlns:a=\"urn:a\" a:k=\"0\"><c xmlns:a=\"urn:x\" a:k=\"1\"><g xmlns:a=\"urn:a\" a:k=\"2\"></g></c></r>",
            canon(XPathAPI.selectNodeList(Example.parse(
            "<r xmlns:a='urn:a' a:k='0'><c xmlns:a='urn:x' a:k='1'><g xmlns:a='urn:a' a:k='2'/></c></r>"),
            Example.ALL_NODES), C14nAlgorithm.EXCL_C14N));
    }

    @Test
    public void byteStream() throws Exception {
        assertEquals(Example.WITH_COMMENTS, string(new Canonicalizer(
            new ByteArrayInputStream(Example.XML.getBytes("UTF-8")), C14nAlgorithm.WITH_COMMENTS).getValue()));
        try {
            // The malformed input must fail while it is parsed in the constructor, before getValue
            // is ever called.
            new Canonicalizer(new ByteArrayInputStream("<a><b></a>".getBytes("UTF-8")), C14nAlgorithm.WITH_COMMENTS);
            fail("malformed XML was canonicalized");
        } catch (RuntimeException expected) {
        }
    }
}
