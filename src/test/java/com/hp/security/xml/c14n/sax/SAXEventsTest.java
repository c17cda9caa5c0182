/*
 * Checks that the canonicalizing SAX parsers send their output as ContentHandler events to a
 * handler the caller registers. A recording handler turns the events into one string, so each test
 * compares parsers or inputs with a single assertEquals. The handler is set before the
 * canonicalize or convertNodeList2SaxEvents call. Each run gets a fresh Recorder so strings don't
 * mix.
 */
package com.hp.security.xml.c14n.sax;

import static org.junit.Assert.assertEquals;

import com.hp.security.xml.c14n.Example;

import org.apache.xpath.XPathAPI;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A caller's own ContentHandler receives the events for a DOM or a node-set.
 */
public class SAXEventsTest {

    /** writes each element's prefix mappings, name and attributes */
    private static final class Recorder extends DefaultHandler {
        /**
         * Collects every recorded event in order, each ending with ';', so an expected string
         * spells out the whole event sequence.
         */
        final StringBuffer events = new StringBuffer();

        public void startPrefixMapping(String prefix, String uri) {
            // A default namespace has an empty prefix, which gives entries like 'ns =urn:a;'.
            events.append("ns " + prefix + "=" + uri + ";");
        }

        public void startElement(String uri, String localName, String qName, Attributes attrs) {
            // Shows the qName, then the namespace URI in braces and the local name; an element
            // without a namespace prints '{}'.
            events.append("<" + qName + " {" + uri + "}" + localName);
            for (int i = 0; i < attrs.getLength(); i++) {
                events.append(" " + attrs.getQName(i) + "=" + attrs.getValue(i));
            }
            events.append(">;");
        }

        public void characters(char[] ch, int start, int length) {
            events.append(new String(ch, start, length) + ";");
        }
    }

    @Test
    public void nodeListAndDomGiveTheSameEvents() throws Exception {
        Document doc = Example.parse("<a xmlns='urn:a' k='1'><b/>t</a>");
        // Both runs must equal this one string, so the node-list path and the DOM path give
        // identical events.
        String expected = "ns =urn:a;<a {urn:a}a k=1>;<b {urn:a}b>;t;";

        Recorder fromNodeList = new Recorder();
        XSigC14nSAXParser parser = new XSigC14nSAXParser();
        parser.setContentHandler(fromNodeList);
        parser.canonicalize(XPathAPI.selectNodeList(doc, Example.ALL_NODES));
        assertEquals(expected, fromNodeList.events.toString());

        Recorder fromDom = new Recorder();
        C14nSAXParser domParser = new C14nSAXParser();
        domParser.setContentHandler(fromDom);
        domParser.canonicalize(doc);
        assertEquals(expected, fromDom.events.toString());
    }

    @Test
    public void exclusiveParserMapsAPrefixOnceForItsAttributes() throws Exception {
        Recorder recorder = new Recorder();
        ExclC14nSAXParser parser = new ExclC14nSAXParser();
        parser.setContentHandler(recorder);
        parser.convertNodeList2SaxEvents(XPathAPI.selectNodeList(
            Example.parse("<r xmlns:v='urn:v'><c v:a='1' v:b='2'/></r>"), Example.ALL_NODES));
        // v is declared on r, yet its mapping appears only before c, whose attributes use it, and
        // just once for both v:a and v:b.
        assertEquals("<r {}r>;ns v=urn:v;<c {}c v:a=1 v:b=2>;", recorder.events.toString());
    }

    @Test
    public void nodeSetParserTakesADocumentAndAnXPath() throws Exception {
        Document doc = Example.parse("<o xmlns='urn:s'><item n='1'>a</item><item n='2'>b</item></o>");
        String item = "<item {urn:s}item n=";

        Recorder fromDocument = new Recorder();
        XSigC14nSAXParser parser = new XSigC14nSAXParser();
        parser.setContentHandler(fromDocument);
        parser.canonicalize(doc);
        assertEquals("ns =urn:s;<o {urn:s}o>;" + item + "1>;a;" + item + "2>;b;", fromDocument.events.toString());

        Recorder fromXPath = new Recorder();
        parser = new XSigC14nSAXParser();
        parser.setContentHandler(fromXPath);
        parser.canonicalize(doc, "//*[local-name()='item'] | //*[local-name()='item']/text()", doc);
        // With o outside the selected node-set, each item gets its own mapping for the default
        // namespace.
        assertEquals("ns =urn:s;" + item + "1>;a;ns =urn:s;" + item + "2>;b;", fromXPath.events.toString());
    }
}
