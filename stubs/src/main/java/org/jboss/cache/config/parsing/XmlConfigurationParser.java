/* Stand-in for JBoss Cache's XmlConfigurationParser, written from greenframe's CacheManager; no vendor code. Reads a
 * plain file such as
 *   <jbosscache>
 *     <clustering clusterName="greenTrack"/>
 *     <sync replTimeout="15000"/>
 *     <stateRetrieval timeout="20000"/>
 *   </jbosscache>
 * The first element of each name counts wherever it sits; a missing element or attribute leaves the property unset. */
package org.jboss.cache.config.parsing;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jboss.cache.config.Configuration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XmlConfigurationParser
{
	/**
	 * Opens the name only as a file-system path, whereas JBoss Cache's parser also looks the name
	 * up on the classpath.
	 */
	public Configuration parseFile(String filename)
	{
		InputStream in = null;
		try
		{
			in = new FileInputStream(filename);
			return parseStream(in);
		}
		catch (IOException e)
		{
			throw new RuntimeException("Cannot read cache configuration " + filename, e);
		}
		finally
		{
			try
			{
				if (in != null)
				{
					in.close();
				}
			}
			catch (IOException ignore)
			{
			}
		}
	}

	public Configuration parseStream(InputStream in)
	{
		Document doc;
		try
		{
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}
		catch (Exception e)
		{
			throw new RuntimeException("Cannot parse cache configuration", e);
		}
		Configuration conf = new Configuration();
		String value = attribute(doc, "clustering", "clusterName");
		if (value.length() > 0)
		{
			conf.setClusterName(value);
		}
		value = attribute(doc, "sync", "replTimeout");
		if (value.length() > 0)
		{
			conf.setSyncReplTimeout(Long.parseLong(value));
		}
		value = attribute(doc, "stateRetrieval", "timeout");
		if (value.length() > 0)
		{
			conf.setStateRetrievalTimeout(Long.parseLong(value));
		}
		return conf;
	}

	private static String attribute(Document doc, String element, String name)
	{
		NodeList list = doc.getElementsByTagName(element);
		return list.getLength() == 0 ? "" : ((Element) list.item(0)).getAttribute(name).trim();
	}
}
