/* Stand-in for TIBCO Rendezvous (com.tibco.tibrv), written from greenframe's calls; not vendor code. */
package com.tibco.tibrv;

/** One named field of a TibrvMsg; the requesters read data of field 0. */
public class TibrvMsgField {
	public String name;
	public Object data;

	public TibrvMsgField(String name, Object data) {
		this.name = name;
		this.data = data;
	}
}
