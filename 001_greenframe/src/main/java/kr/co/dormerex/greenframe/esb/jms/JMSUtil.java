/*
 * Turns JMS messages into plain Java values, and builds and splits the reply subjects that pair a
 * reply destination with a correlation ID. getReplySubjectName joins the two parts, and
 * getJMSDestinationID and getJMSCorrelationID split them again at the first separator. All three
 * must therefore keep using the same SEPARATOR.
 */
package kr.co.dormerex.greenframe.esb.jms;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

/**
 * JMS helpers for message bodies and reply subjects.
 * A reply subject is "<reply destination>?<JMSCorrelationID>", where the destination part is
 * destination.toString(), the key JMSReplyContainer.putDestination stores. '?' is the separator
 * because ActiveMQ reads a '?' in a destination name as the start of its options, so no
 * destination name holds one; the correlation ID is everything after the first '?'.
 */
public class JMSUtil {
	private static final char SEPARATOR = '?';

	/**
	 * Returns the body of a text, bytes or object message, otherwise the message itself.
	 * A bytes message is reset after reading, so its body can still be read by later code.
	 */
	public static Object getMessageBody(Message message) throws JMSException {
		if (message instanceof TextMessage)
			return ((TextMessage) message).getText();
		if (message instanceof BytesMessage) {
			BytesMessage bytesMessage = (BytesMessage) message;
			// The long body length is cast to int to size the array, and readBytes then fills the
			// array in one call.
			byte[] bytes = new byte[(int) bytesMessage.getBodyLength()];
			bytesMessage.readBytes(bytes);
			bytesMessage.reset();
			return bytes;
		}
		if (message instanceof ObjectMessage)
			return ((ObjectMessage) message).getObject();
		return message;
	}

	/**
	 * The reply subject of a request: its JMSReplyTo joined with its JMSCorrelationID, or with
	 * its JMSMessageID when the request carries no correlation ID (the usual JMS convention).
	 * null when the request has no JMSReplyTo.
	 */
	public static String getReplySubjectName(Message request) throws JMSException {
		if (request.getJMSReplyTo() == null)
			return null;
		String correlationID = request.getJMSCorrelationID();
		if (correlationID == null)
			correlationID = request.getJMSMessageID();
		// Example: a reply destination that prints as Q with correlation ID c1 gives "Q?c1". With
		// neither a correlation ID nor a message ID, the subject ends in a bare '?'.
		return request.getJMSReplyTo().toString() + SEPARATOR + (correlationID == null ? "" : correlationID);
	}

	/**
	 * The destination part of a reply subject; a subject without a separator is all destination.
	 */
	public static String getJMSDestinationID(String replySubjectName) {
		int index = replySubjectName.indexOf(SEPARATOR);
		return index < 0 ? replySubjectName : replySubjectName.substring(0, index);
	}

	/**
	 * The correlation ID part of a reply subject, or null when it has none.
	 */
	public static String getJMSCorrelationID(String replySubjectName) {
		int index = replySubjectName.indexOf(SEPARATOR);
		// A separator in last place means an empty ID, so "Q?" gives null, the same as "Q".
		// "Q?a?b" gives "a?b".
		if (index < 0 || index == replySubjectName.length() - 1)
			return null;
		return replySubjectName.substring(index + 1);
	}
}
