import com.hp.security.xml.c14n.C14nAlgorithm;
import com.hp.security.xml.c14n.Canonicalizer;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;

/**
 * Writes the canonical form of an XML file, taken as the node-set of the whole document, to
 * standard output.
 * Usage: Canonicalize FILE [ALGORITHM-URI]; without a URI, canonical XML without comments.
 */
public class Canonicalize {

    public static void main(String[] args) throws Exception {

        C14nAlgorithm alg = (args.length > 1)
            ? C14nAlgorithm.item(args[1]) : C14nAlgorithm.WITHOUT_COMMENTS;

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new File(args[0]));

        System.out.write(new Canonicalizer(
            XPathAPI.selectNodeList(document, "(//. | //@* | //namespace::*)"), alg).getValue());
        System.out.flush();
    }
}
