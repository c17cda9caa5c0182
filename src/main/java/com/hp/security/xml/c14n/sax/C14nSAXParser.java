/*
 * Turns a DOM document, fragment, element or other node into SAX events for canonicalization,
 * using the conversion routines inherited from NodeList2SAXParser. When an element is handled, any
 * xml:-prefixed attributes found on the element or on its DOM parents, up to the node of the
 * nearest handled ancestor, are added to its own attributes, and the closest occurrence wins.
 * currentAncestor acts as a stack across nested handleElement calls: it is set to the element's
 * tree node while that element's events are sent, then restored. The NodeList and NodeIterator
 * overloads send no events themselves; they only store the iterator in m_nodeIterator.
 */
package com.hp.security.xml.c14n.sax;

import com.hp.security.xml.common.util.NodeList2SAXParser;
import com.hp.security.xml.c14n.dom.NodeListIterator;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class C14nSAXParser extends NodeList2SAXParser{


    /**
     * Null at top level, so the first handled element collects xml: attributes all the way up to
     * the document.
     */
    protected TreeNode currentAncestor=null;

    public void canonicalize(Node root) throws SAXException{

	if(root.getNodeType()==Node.DOCUMENT_NODE){
	    super.convertDocument2SaxEvents((Document)root);
	} 
	else if(root.getNodeType()==Node.DOCUMENT_FRAGMENT_NODE){
	    super.convertDocFragment2SaxEvents((DocumentFragment) root);
	}
	else if(root.getNodeType()==Node.ELEMENT_NODE){
	    super.convertElement2SaxEvents((Element)root);
							 
	}
        else {
	    // Any node type other than document, fragment or element goes straight to handleNode.
	    handleNode(root);
	}
	return;
    }

    public void canonicalize(NodeList nl) throws SAXException{

	// No events are produced here; the list is only wrapped and kept in m_nodeIterator.
	m_nodeIterator = new NodeListIterator(nl);
    }

    public void canonicalize(NodeIterator nodeIterator) throws SAXException{

	m_nodeIterator = nodeIterator;
    }

    public void canonicalize(Node root,String contextXPath, Node contextNode) 
	throws SAXException{
       
	// Without an XPath the whole root is converted; otherwise XPathAPI evaluates the expression
	// with root as the context and contextNode for resolving prefixes.
	if(contextXPath==null){
	    canonicalize(root);
	}
	else {
	    try {
		NodeList nl = XPathAPI.selectNodeList(root,contextXPath,contextNode);
	
		canonicalize(nl);
	    } catch (TransformerException te){
		// The checked TransformerException becomes an Error that carries only its message.
		throw new Error(te.getMessage());
	    }
	}
    }
    

    private void mergeXMLAttributes(Hashtable ht,NamedNodeMap nnm){
	if(nnm==null){
	    return;
	}
	int len = nnm.getLength();
	if(len<=0){
	    return;
	}
	for(int i=0;i<len;i++){
	    Attr attr = (Attr) nnm.item(i);
	    String attrName = attr.getName();
	    // The first put for a name wins, and callers merge from the element upward, so a child's
	    // xml:lang="fr" is kept over a parent's xml:lang="en".
	    if(attrName.startsWith("xml:")){
		if(!ht.containsKey(attrName)){
		    ht.put(attrName,attr);
		}
	    }
	}
    }

    protected Hashtable collectXMLAttributes(TreeNode treeNode) throws SAXException {
	TreeNode ancestor = treeNode.getAncestor();
	Node ancestorN = null;
	if(ancestor!=null){
	    ancestorN = ancestor.getNode();
	}
	Hashtable ht = new Hashtable();
	Node target= treeNode.getNode();
	// walk up to the nearest rendered ancestor, keeping the closest xml:* attributes
	while(target!=ancestorN && target!=null){
	    mergeXMLAttributes(ht,target.getAttributes());
	    target = target.getParentNode();
	}
	return ht;
    }

    protected void mergeAttributes(Attributes attributes,Hashtable ht) {
	// The cast requires an AttributesImpl; any other Attributes implementation throws
	// ClassCastException.
	AttributesImpl myAtt = (AttributesImpl) attributes;
	Enumeration keys = ht.keys();
	while(keys.hasMoreElements()){
	    String anxml = (String) keys.nextElement();
	    // Attributes the element already has are never overwritten, and a null value is written as
	    // an empty string with type CDATA.
	    if(myAtt.getIndex(anxml)<0){
		Attr attr = (Attr) ht.get(anxml);
		String value = attr.getValue();
		if(value==null){
		    value="";
		}
		myAtt.addAttribute(attr.getNamespaceURI(),attr.getLocalName(),
				   attr.getName(),"CDATA",value);
	    }
	}
    }

    protected void handleElement(Node node) throws SAXException {
	Element element = (Element)node;

	Vector prefixes = new Vector();
	Vector nsURIs = new Vector();

	Attributes attributes = getAttributesAndNamespaces(element,prefixes,nsURIs);
	TreeNode treeNode = new TreeNode(element,currentAncestor);

	// The xml: attributes must be merged before the events are sent, or the start tag would go out
	// without them.
	mergeAttributes(attributes,collectXMLAttributes(treeNode));

	TreeNode tmp = currentAncestor;
	currentAncestor = treeNode;
	
	sendEventsForElement(element,attributes,prefixes,nsURIs);

	// Restoring the previous ancestor keeps sibling elements from treating this element as their
	// ancestor.
	currentAncestor = tmp;
    }

}
