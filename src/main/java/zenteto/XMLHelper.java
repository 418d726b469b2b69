package zenteto;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Evaluates an XPath on an XML document read from an InputSource. Documents are parsed without
 * namespaces and without loading external DTDs. Parse and XPath errors come out as IOException.
 */
public class XMLHelper {

	/**
	 * Returns the matching nodes, an empty list when nothing matches; never null.
	 */
	public static NodeList getNodeListForXPath(InputSource source, String xpath) throws IOException {
		return (NodeList) evaluate(source, xpath, XPathConstants.NODESET);
	}

	/**
	 * Returns the first matching node, or null when nothing matches.
	 */
	public static Node getNodeForXPath(InputSource source, String xpath) throws IOException {
		return (Node) evaluate(source, xpath, XPathConstants.NODE);
	}

	private static Object evaluate(InputSource source, String xpath, javax.xml.namespace.QName type) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(source);
			return XPathFactory.newInstance().newXPath().evaluate(xpath, document, type);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Unable to evaluate " + xpath + ": " + e.getMessage(), e);
		}
	}
}
