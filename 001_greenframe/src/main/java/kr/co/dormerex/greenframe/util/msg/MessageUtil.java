/*
 * Walks a JDOM document one level at a time from the root, into header or return, through
 * getChild. getChild gives only the first direct child with that name, never a deeper one.
 */
package kr.co.dormerex.greenframe.util.msg;

import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Reads the framework's plain XML message:
 * <message><header><messagename>LotMove</messagename></header><body>...</body>
 * <return><returncode>0</returncode><returnmessage/></return></message>
 * Element names match case-insensitively.
 */
public class MessageUtil {

	/**
	 * The header's message name, which names the BPEL flow; null when there is none.
	 */
	public static String getBpelName(Document doc) {
		// A missing header makes the inner getChild return null, and the outer one passes that
		// through, so no checks are needed between steps. doc itself must not be null.
		Element name = getChild(getChild(doc.getRootElement(), "header"), "messagename");
		return name == null ? null : name.getTextTrim();
	}

	/**
	 * The text of the named item under the return element; "" when it is missing.
	 */
	public static String getResultItemValue(Document doc, String itemName) {
		if (doc == null)
			return "";
		Element item = getChild(getChild(doc.getRootElement(), "return"), itemName);
		// getTextTrim drops leading and trailing whitespace, so "<returncode> 0 </returncode>"
		// gives "0".
		return item == null ? "" : item.getTextTrim();
	}

	private static Element getChild(Element parent, String name) {
		if (parent == null)
			return null;
		List children = parent.getChildren();
		for (int i = 0; i < children.size(); i++) {
			Element child = (Element) children.get(i);
			if (child.getName().equalsIgnoreCase(name))
				return child;
		}
		return null;
	}
}
