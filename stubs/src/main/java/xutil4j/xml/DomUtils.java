/* Stand-in for xutil4j's DomUtils (xutil4j.xml, not served), written from greenframe's calls (BpelExRepository,
 * BundleUtil); no vendor code. */
package xutil4j.xml;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class DomUtils {
	/**
	 * Parses the file into a DOM Document; its document URI is the file's URI.
	 */
	public static Document load(String path, boolean namespaceAware) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(namespaceAware);
		return factory.newDocumentBuilder().parse(new File(path));
	}
}
