/*
 * Thin wrapper over a JDOM Element, held in a public field, that adds null-tolerant name,
 * attribute and child lookups and returns wrapped results. Each navigation call builds new
 * XMLElement objects around the same JDOM nodes, so an edit made through any wrapper changes the
 * shared tree.
 */
package kr.co.dormerex.greenframe.esb.tibco.cmessage.adaptor;

import java.util.ArrayList;
import java.util.List;

import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;

public class XMLElement
{
	public Element	element;

	public XMLElement(String name)
	{
		element = new Element(name);
	}

	public XMLElement(Element element)
	{
		this.element = element;
	}

	/**
	 * Returns null instead of throwing when the wrapped element is null; getAttribute and
	 * getChildren guard the same way.
	 */
	public String getName()
	{
		if ( element == null )
			return null;
		return element.getName();
	}

	public void setName(String name)
	{
		this.element.setName(name);
	}

	public String getText()
	{
		return element.getText();
	}

	public void setText(String text)
	{
		this.element.setText(text);
	}

	public void setCDATA(String text)
	{
		// setContent replaces all existing children and text with this single CDATA node.
		this.element.setContent(new CDATA(text));
	}

	public Document getDocument()
	{
		return element.getDocument();
	}

	public XMLElement getParent()
	{
		Element parentE = element.getParentElement();
		if ( parentE == null )
			return null;
		else
			return new XMLElement(parentE);
	}

	public List getChildren()
	{
		return getChildren(null);
	}

	/**
	 * A null name returns every direct child, and any other name returns only exact matches; for
	 * example, children a, b, a with name "a" give two wrappers. A null element gives an empty
	 * list.
	 */
	public List getChildren(String childName)
	{
		List children = new ArrayList();
		if ( element == null )
			return children;

		List list = element.getChildren();
		for (int i = 0; i < list.size(); i++)
		{
			Element tempE = (Element) list.get(i);
			if ( childName == null )
			{
				children.add(new XMLElement(tempE));
			}
			else
			{
				if ( tempE.getName().equals(childName) )
					children.add(new XMLElement(tempE));
			}
		}
		return children;
	}

	public XMLElement getChild(String name) throws Exception
	{
		Element temp = element.getChild(name);
		if ( temp == null )
			return null;
		else
			return new XMLElement(temp);
	}

	public String getAttribute(String name)
	{
		if ( element == null )
			return null;
		return element.getAttributeValue(name);
	}

	/**
	 * A JDOM clone is a deep copy with no parent, so the result can be attached elsewhere without
	 * detaching the original.
	 */
	public XMLElement cloneElement()
	{
		Element copy = (Element) element.clone();
		return new XMLElement(copy);
	}

	public String toString()
	{
		return "[XMLElement]name=" + element.getName();
	}
}
