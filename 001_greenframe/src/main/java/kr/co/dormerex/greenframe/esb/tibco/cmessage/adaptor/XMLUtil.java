/*
 * Loads XML from a file or a classpath resource into JDOM, and renders wrapped elements or
 * documents as pretty or compact text or to standard output. loadXML builds on loadDoc and wraps
 * the root element; the console writers print stack traces instead of throwing.
 */
package kr.co.dormerex.greenframe.esb.tibco.cmessage.adaptor;

import java.io.File;
import java.io.InputStream;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class XMLUtil
{
	public static XMLElement loadXML(String path) throws Exception
	{
		Document doc = loadDoc(path);
		return new XMLElement(doc.getRootElement());
	}

	/**
	 * path is a file path, or a classpath resource name when no such file exists. It is never
	 * parsed as XML text.
	 */
	public static Document loadDoc(String path) throws Exception
	{
		SAXBuilder builder = new SAXBuilder();
		// do not resolve external entities
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		File file = new File(path);
		// Any path that names an existing file or directory takes the file branch; only a path
		// that does not exist is looked up through the thread's context class loader.
		if ( file.exists() == false )
		{
			// fall back to a classpath resource
			InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
			return builder.build(inputStream);
		}
		else
			return builder.build(new File(path));
	}

	public static String toXMLString(XMLElement xml)
	{
		// Defaults to pretty, indented output.
		return toXMLString(xml, true);
	}

	public static String toXMLString(XMLElement xml, boolean pretty)
	{
		XMLOutputter outputter = new XMLOutputter();
		// Compact format normalizes whitespace and drops indentation; pretty format puts nested
		// elements on new, indented lines.
		if ( pretty == false )
			outputter.setFormat(Format.getCompactFormat());
		else
			outputter.setFormat(Format.getPrettyFormat());
		return outputter.outputString(xml.element);
	}

	public static void writeConsole(Document doc)
	{
		try
		{
			XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
			outputter.output(doc, System.out);
			// Only the Document variant appends this trailing blank output; the element variant
			// below does not.
			System.out.println("\n");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void writeConsole(XMLElement xml)
	{
		try
		{
			XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
			outputter.output(xml.element, System.out);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	public static void printDoc(Document doc)
	{
		writeConsole(doc);
	}

}
