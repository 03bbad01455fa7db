/*
 * Static JDOM helpers with no shared state: loadFile parses a file into a Document, getNode
 * queries it by XPath and toString turns it back into text, so a file can be read, inspected and
 * copied.
 */
package kr.co.dormerex.greenframe.util.xml;

import java.io.File;
import java.io.IOException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

/**
 * JDOM helpers: XPath lookup, file loading and serialization.
 */
public class JdomUtils {

	/**
	 * Returns the first element the XPath selects, or null when it selects none or no element.
	 */
	public static Element getNode(Document doc, String xpath) throws JDOMException {
		Object node = XPath.selectSingleNode(doc, xpath);
		return node instanceof Element ? (Element) node : null;
	}

	/**
	 * Parses the file at the path with a default SAXBuilder, which does not validate; a missing
	 * file or malformed XML comes out as the declared IOException or JDOMException.
	 */
	public static Document loadFile(String path) throws JDOMException, IOException {
		return new SAXBuilder().build(new File(path));
	}

	/**
	 * Raw format, so a parsed document keeps its own whitespace when written back.
	 */
	public static String toString(Document doc) {
		return new XMLOutputter().outputString(doc);
	}
}
