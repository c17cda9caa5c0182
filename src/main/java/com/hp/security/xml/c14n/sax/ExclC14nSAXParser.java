/*
 * Generates SAX events for exclusive-style output, where an element declares only those namespaces
 * it visibly uses and that are not already rendered. getAttributesAndNamespaces reads the
 * attribute nodes that follow the element in m_nodeIterator, passing each one to slotAttribute. It
 * steps back one node when it meets a non-attribute node, so that node is still read next. The
 * candidate prefixes are the element's own prefix and the prefixes of its attributes. renderedNS
 * gets a new entry for each element and is popped afterward, so a declaration rendered by an
 * ancestor is not repeated by its descendants.
 */
package com.hp.security.xml.c14n.sax;

import com.hp.security.xml.c14n.SAXNSStack;
import com.hp.security.xml.common.util.DOMUtils;
import com.hp.security.xml.common.util.NodeList2SAXParser;

import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class ExclC14nSAXParser extends NodeList2SAXParser{


   /**
    * Stack of prefix/URI pairs already output by the elements that are currently open.
    */
   SAXNSStack renderedNS=new SAXNSStack();

protected Attributes getAttributesAndNamespaces(Element e,Vector prefixes,Vector nsURIs) throws SAXException {
	AttributesImpl attributes=new AttributesImpl();
	Vector im_prefixes=new Vector();
	Vector im_nsuris=new Vector();
	Node node;
	while(true){
		node=m_nodeIterator.nextNode();
		System.out.println(" getting attributes: ");
		DOMUtils.dump(node, false);
		if(node==null){
			break;
		}
		if(node.getNodeType()!=Node.ATTRIBUTE_NODE){
			m_nodeIterator.previousNode();
			break;
		}
		slotAttribute((Attr)node, im_prefixes, im_nsuris, attributes);
	}
		//weigh the declarations in scope that the element and its attributes use,
		//with their URIs from the DOM, not the namespace nodes read above
	im_prefixes.clear(); im_nsuris.clear();
	String elementURI=(e.getNamespaceURI()==null)?"":e.getNamespaceURI();
	// An unprefixed element gives the candidate "" and a null namespace becomes "", so the equals
	// checks below never see null.
	im_prefixes.add((e.getPrefix()==null)?"":e.getPrefix()); im_nsuris.add(elementURI);
	for (int j=0; j<attributes.getLength(); j++){
		String qName=attributes.getQName(j);
		// The indexOf test being greater than zero skips unprefixed names and names that start
		// with a colon; xml: names are skipped as well.
		if (qName.indexOf(':')>0 && !qName.startsWith("xml:")){
			im_prefixes.add(qName.substring(0,qName.indexOf(':'))); im_nsuris.add(attributes.getURI(j));
		}
	}
		//check the prefixes. Collect the relevant ones
	for(int i=0; i<im_prefixes.size(); i++){
		String prefix=(String)im_prefixes.elementAt(i);
		String nsuri=(String)im_nsuris.elementAt(i);
		System.out.println("prefix="+prefix+" value="+nsuri);
		// Example: <a:x b:y="v"> with a bound to u1 and b to u2 yields ("a",u1) as the element's
		// own namespace, and ("b",u2) because attribute b:y uses u2.
		if (!renderedNS.contains(prefix,nsuri)){
			//a namespace is rendered if it is the element's own
			//or if one of the attributes uses it
			if (nsuri.equals(elementURI)){ 
				System.out.println("namespace is indeed the element's");
				prefixes.add(prefix); nsURIs.add(nsuri); renderedNS.push(prefix,nsuri);
			}
			else {	
				for (int j=0; j<attributes.getLength(); j++){
					if(nsuri.equals(attributes.getURI(j))){
						prefixes.add(prefix);
						nsURIs.add(nsuri); 
						renderedNS.push(prefix,nsuri);
						break;
					} 
				}
			} 
		}

		else{
			System.out.println("renderedNS contains these already");
		}

	}

return(attributes); 
}
    

    protected void handleElement(Node node) throws SAXException {

	Element element = (Element)node;

	Vector prefixes = new Vector();
	Vector nsURIs = new Vector();
	
	// The entry has to exist before getAttributesAndNamespaces pushes into it, and popping it
	// afterward discards only this element's declarations.
	renderedNS.newEntry();

	sendEventsForElement(element,
			     getAttributesAndNamespaces(element,prefixes,nsURIs),
			     prefixes,nsURIs);

	renderedNS.pop();
    }
}
