/*
 * Tests DOMCanon on a document, an element, XPath node lists, a NodeIterator and an XPath
 * expression evaluated by DOMCanon itself. Also tests the registry that maps algorithm URIs to
 * classes. Output bytes are compared with the Example strings.
 */
package com.hp.security.xml.c14n.dom;

import static com.hp.security.xml.c14n.Example.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.hp.security.xml.c14n.C14nAlgorithm;
import com.hp.security.xml.c14n.Example;

import org.apache.xpath.XPathAPI;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;

/**
 * The DOM engine: nodes, node lists, iterators, XPath selections and the registry.
 */
public class DOMCanonTest {

    @Test
    public void documentAndElement() throws Exception {
        Document doc = Example.parse(Example.XML);
        assertEquals(Example.WITH_COMMENTS, string(new DOMCanon(doc, C14nAlgorithm.WITH_COMMENTS).getBytes()));
        assertEquals(Example.WITHOUT_COMMENTS, string(new DOMCanon(doc, C14nAlgorithm.WITHOUT_COMMENTS).getBytes()));
        // Unlike the element case in CanonicalizerTest, this engine carries the inherited xml:lang
        // into B_F.
        assertEquals(Example.B_F, string(new DOMCanon(Example.bf(doc), C14nAlgorithm.WITHOUT_COMMENTS).getBytes()));
        assertEquals(Example.ORDER_C14N, string(new DOMCanon(Example.parse(Example.ORDER), C14nAlgorithm.WITHOUT_COMMENTS).getBytes()));
    }

    @Test
    public void nodeListAndIterator() throws Exception {
        Document doc = Example.parse(Example.XML);
        assertEquals(Example.WITH_COMMENTS, string(new DOMCanon(
            XPathAPI.selectNodeList(doc, Example.ALL_NODES), C14nAlgorithm.WITH_COMMENTS).getBytes()));
        // The iterator covers only b:f and its subtree, which holds no comment, so WITH_COMMENTS
        // still gives B_F.
        assertEquals(Example.B_F, string(new DOMCanon(((DocumentTraversal) doc).createNodeIterator(
            Example.bf(doc), NodeFilter.SHOW_ALL, null, true), C14nAlgorithm.WITH_COMMENTS).getBytes()));
        // An empty selection gives no bytes at all.
        assertEquals("", string(new DOMCanon(XPathAPI.selectNodeList(doc, "//none"), C14nAlgorithm.WITH_COMMENTS).getBytes()));
    }

    @Test
    public void xpathSelectionOrWholeSubtree() throws Exception {
        Document doc = Example.parse(Example.XML);
        // The expression's selection leaves out comments, so the output has none even under
        // WITH_COMMENTS.
        assertEquals(Example.WITHOUT_COMMENTS, string(new DOMCanon(
            doc, DOMCanon.XPATH_C14N_OMIT_COMMENTS, doc, C14nAlgorithm.WITH_COMMENTS).getBytes()));
        // With no expression and no namespace node, the whole subtree of b:f is canonicalized.
        assertEquals(Example.B_F, string(new DOMCanon(
            Example.bf(doc), null, null, C14nAlgorithm.WITH_COMMENTS).getBytes()));
    }

    @Test
    public void registry() throws Exception {
        try {
            // A URI that already has a class cannot be registered again.
            DOMCanon.register(C14nAlgorithm.WITH_COMMENTS.toString(), Canonicalizer20010315WithoutComments.class.getName());
            fail("a registered algorithm was registered again");
        } catch (IllegalStateException expected) {
        }
        try {
            // EXCL_C14N has no class registered for this engine, so the constructor refuses it.
            new DOMCanon(Example.parse(Example.XML), C14nAlgorithm.EXCL_C14N);
            fail("an algorithm with no class was used");
        } catch (IllegalStateException expected) {
        }
    }
}
