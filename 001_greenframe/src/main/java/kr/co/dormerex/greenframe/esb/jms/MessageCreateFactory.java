/*
 * Turns a payload into a JMS message on the given session: strings become text messages, byte
 * arrays bytes messages, and other serializable objects object messages. Anything else, null
 * included, is rejected with a JMSException.
 */
package kr.co.dormerex.greenframe.esb.jms;

import java.io.Serializable;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class MessageCreateFactory {

	private static final Log logger = LogFactory.getLog(MessageCreateFactory.class);
	
    public static Message create(Session session, Object data) throws JMSException {
        // String and byte[] are both Serializable, so these checks must come before the
        // Serializable branch.
        if(data instanceof String) {
        	if(logger.isDebugEnabled()) {
                // Long text is logged cut short: a 511-char string is logged whole, while a
                // 512-char one logs only its first 510 chars.
                String text = (((String)data).length() < 512 ? (String)data : ((String)data).substring(0, 510));
        		logger.debug(new StringBuilder("Create sending text message : ").append(text).toString());
            }
        	return session.createTextMessage((String)data);
        }
        else if(data instanceof byte[]) {
        	logger.debug(new StringBuilder("Create sending bytes message : ").append(data).toString());
        	BytesMessage msg = session.createBytesMessage();
    		msg.writeBytes((byte[])data);
        	return msg;
        }
        else if(data instanceof Serializable) {
        	logger.debug(new StringBuilder("Create sending object message : ").append(data).toString());
        	return session.createObjectMessage((Serializable) data);
        }
        // A null payload matches no branch and also ends here.
        throw new JMSException(new StringBuilder("Unknown message type.").append(data).toString());
    }
}
