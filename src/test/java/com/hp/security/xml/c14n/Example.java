/*
 * Holds the example input and its expected canonical forms, shared by the test classes. Also
 * supplies helpers that parse XML namespace-aware, find the b:f element and decode output bytes.
 */
package com.hp.security.xml.c14n;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * The worked example of the jobs list: its input and its canonical forms.
 */
public final class Example {

    /**
     * The input holds an XML declaration, a processing instruction with extra spaces, comments
     * around doc, attributes out of order, "<e   />", character references and a CDATA section.
     */
    public static final String XML = "<?xml version=\"1.0\"?>\n<?pi   some data?>\n<!-- head -->\n"
        + "<doc xmlns=\"http://example.org/d\" xmlns:b=\"http://example.org/b\" b:z=\"3\""
        + " a=\"x&lt;&quot;y\" xml:lang=\"en\"><e   /><b:f>1 &lt; 2 &amp;&amp; 3 &gt; 2</b:f>"
        + "<![CDATA[<c>]]><!-- in --></doc>\n<!-- tail -->\n";

    /**
     * The declaration is gone and the space before the PI data is one. Namespace declarations come
     * first, then a, b:z and xml:lang. e is written with an end tag and the CDATA as escaped text,
     * with no newline after the last comment.
     */
    public static final String WITH_COMMENTS = "<?pi some data?>\n<!-- head -->\n"
        + "<doc xmlns=\"http://example.org/d\" xmlns:b=\"http://example.org/b\""
        + " a=\"x&lt;&quot;y\" b:z=\"3\" xml:lang=\"en\"><e></e><b:f>1 &lt; 2 &amp;&amp; 3 &gt; 2</b:f>"
        + "&lt;c&gt;<!-- in --></doc>\n<!-- tail -->";

    /**
     * Removing each comment together with its newline leaves "<?pi some data?>\n<doc
     * ...>...</doc>".
     */
    public static final String WITHOUT_COMMENTS = WITH_COMMENTS
        .replace("<!-- head -->\n", "").replace("<!-- in -->", "").replace("\n<!-- tail -->", "");

    /** b:f with the namespaces and xml:lang in scope from doc */
    public static final String B_F = "<b:f xmlns=\"http://example.org/d\" xmlns:b=\"http://example.org/b\""
        + " xml:lang=\"en\">1 &lt; 2 &amp;&amp; 3 &gt; 2</b:f>";

    /** qualified attributes by URI, then local name; xmlns:a before xmlns:a-b; a rebound prefix */
    public static final String ORDER = "<r xmlns:a='urn:a' xmlns:a-b='urn:ab' a-b:c='1' a:bc='2' a:z='3'>"
        + "<c xmlns:a='urn:x'><g xmlns:a='urn:a'/></c></r>";

    /**
     * urn:a sorts before urn:ab, so a:bc and a:z precede a-b:c. g differs from its parent c, so
     * its xmlns:a is written again.
     */
    public static final String ORDER_C14N = "<r xmlns:a=\"urn:a\" xmlns:a-b=\"urn:ab\" a:bc=\"2\" a:z=\"3\""
        + " a-b:c=\"1\"><c xmlns:a=\"urn:x\"><g xmlns:a=\"urn:a\"></g></c></r>";

    /** the whole-document node-set */
    public static final String ALL_NODES = "(//. | //@* | //namespace::*)";

    private Example() {
    }

    /** parses XML namespace-aware */
    public static Document parse(String xml) throws Exception {
        // Namespace awareness is needed for getElementsByTagNameNS and for the prefixed names the
        // canonical forms write.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    /** the example's b:f element */
    public static org.w3c.dom.Node bf(Document doc) {
        // Returns the first such element in document order, or null when there is none.
        return doc.getElementsByTagNameNS("http://example.org/b", "f").item(0);
    }

    public static String string(byte[] bytes) throws Exception {
        return new String(bytes, "UTF-8");
    }
}
