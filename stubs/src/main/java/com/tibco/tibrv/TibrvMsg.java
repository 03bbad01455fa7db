/* Stand-in for TIBCO Rendezvous (com.tibco.tibrv), written from greenframe's calls; not vendor code. */
package com.tibco.tibrv;

import java.util.ArrayList;
import java.util.List;

/**
 * A message: ordered named fields (reachable by name or by index), a send subject and a reply
 * subject. Every listener receives its own copy.
 */
public class TibrvMsg {
	private final List<TibrvMsgField> fields = new ArrayList<TibrvMsgField>();

	String sendSubject;

	String replySubject;

	/** The queue worker whose task this delivered copy holds until it is confirmed. */
	TibrvCmQueueTransport worker;

	/**
	 * Any object is stored as it is here. Rendezvous maps the data to a wire type and throws
	 * TibrvException for a type it cannot send.
	 */
	public void add(String name, Object data) throws TibrvException {
		put(name, data);
	}

	/** Replaces the data of the first field with that name, or adds the field. */
	public void update(String name, Object data) throws TibrvException {
		TibrvMsgField field = field(name);
		if (field == null) {
			put(name, data);
		} else {
			field.data = data;
		}
	}

	/** The data of the first field with that name, or null when there is none. */
	public Object get(String name) throws TibrvException {
		TibrvMsgField field = field(name);
		return field == null ? null : field.data;
	}

	public int getAsInt(String name, int fieldId) throws TibrvException {
		TibrvMsgField field = field(name);
		if (field == null) {
			throw new TibrvException("Field not found: " + name, TibrvException.NOT_FOUND);
		}
		if (!(field.data instanceof Number)) {
			throw new TibrvException("Field " + name + " is not a number", TibrvException.CONVERSION_FAILED);
		}
		return ((Number) field.data).intValue();
	}

	public TibrvMsgField getFieldByIndex(int index) throws TibrvException {
		if (index < 0 || index >= fields.size()) {
			throw new TibrvException("No field at index " + index, TibrvException.NOT_FOUND);
		}
		return fields.get(index);
	}

	public String getSendSubject() {
		return sendSubject;
	}

	public void setSendSubject(String subject) throws TibrvException {
		sendSubject = subject;
	}

	public String getReplySubject() {
		return replySubject;
	}

	public void setReplySubject(String subject) throws TibrvException {
		replySubject = subject;
	}

	TibrvMsg put(String name, Object data) {
		fields.add(new TibrvMsgField(name, data));
		return this;
	}

	TibrvMsg copy() {
		TibrvMsg msg = new TibrvMsg();
		msg.sendSubject = sendSubject;
		msg.replySubject = replySubject;
		for (TibrvMsgField field : fields) {
			msg.put(field.name, field.data);
		}
		return msg;
	}

	private TibrvMsgField field(String name) {
		for (TibrvMsgField field : fields) {
			if (field.name.equals(name)) {
				return field;
			}
		}
		return null;
	}

	/** For example {IsOpaque=0 xmlData="<message/>"}. */
	public String toString() {
		StringBuilder text = new StringBuilder("{");
		for (TibrvMsgField field : fields) {
			if (text.length() > 1) {
				text.append(' ');
			}
			text.append(field.name).append('=');
			if (field.data instanceof String) {
				text.append('"').append(field.data).append('"');
			} else {
				text.append(field.data);
			}
		}
		return text.append('}').toString();
	}
}
