/*
 * Bean with a single attribute name, set and read through its accessor pair, with no checks.
 */
package kr.co.dormerex.greenframe.orm;

/**
 * Names one column to read into an item.
 */
public class ObjectAttributeDef {
	private String attributeName;

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}
}
