/*
 * Sends objects over JMS through one injected JmsTemplate, either one-way or as a blocking request
 * that waits for a single reply. Every outgoing body is built by MessageCreateFactory, so strings,
 * byte arrays and serializable objects become text, bytes and object messages. Answers to earlier
 * requests go to a destination looked up in the injected JMSReplyContainer by subject name. A
 * request gets its own temporary queue while its message is built, receives on it with a per-call
 * timeout, deletes it, and unwraps the reply body.
 */
package kr.co.dormerex.greenframe.esb.jms;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;

import kr.co.dormerex.greenframe.esb.IRequester;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;
import org.springframework.util.Assert;

public class DefaultRequester implements IRequester, InitializingBean {

	protected final Log logger = LogFactory.getLog(this.getClass());
	
	private JmsTemplate jmsTemplate;
	private JMSReplyContainer jmsReplyContainer;
	/**
	 * Reply wait in milliseconds for the sendRequest overloads that take no timeout.
	 */
	private int requestTimeout = 3000;

	public void setJmsTemplate(JmsTemplate jmsTemplate) {
		this.jmsTemplate = jmsTemplate;
	}
	public void setJmsReplyContainer(JMSReplyContainer jmsReplyContainer) {
		this.jmsReplyContainer = jmsReplyContainer;
	}
	public int getRequestTimeout() {
		return requestTimeout;
	}
	public void setRequestTimeout(int requestTimeout) {
		this.requestTimeout = requestTimeout;
	}
	/**
	 * Nothing is checked here, so an unset template or reply container only shows up on first use.
	 */
	public void afterPropertiesSet() throws Exception { }

	@Override
	public void reply(String replySubjectName, final Object message) {
		Assert.notNull(replySubjectName, "[Assertion failed] - Subject must not be null.");
		Assert.notNull(message, "[Assertion failed] - Can't send null message.");
		
		// JMSUtil turns the subject name into the id the container is keyed by; a null result
		// means no reply destination of that name is known.
		Destination destination = jmsReplyContainer.getDestination(JMSUtil.getJMSDestinationID(replySubjectName));
		if(destination == null) {
			logger.error(new StringBuilder("Could not found Reply Destination.")
							.append(replySubjectName).toString());
			// Nothing is sent and nothing is thrown, so the caller cannot tell a dropped reply
			// from a delivered one.
			return;
		}
		
        
        jmsTemplate.send(destination, new MessageCreator() {
			public Message createMessage(Session session) throws JMSException {
				return MessageCreateFactory.create(session, message);
			}
        });
	}
	
	@Override
	public void send(final Object message) {
		Assert.notNull(message, "[Assertion failed] - Can't send null message.");
		
		// Goes to the template's default destination, so one must be configured on it.
		jmsTemplate.send(new MessageCreator() {
			public Message createMessage(Session session) throws JMSException {
				return MessageCreateFactory.create(session, message);
			}
        });
	}
	
	@Override
	public void send(String subjectName, final Object message) {
		Assert.notNull(subjectName, "[Assertion failed] - Subject must not be null.");
		Assert.notNull(message, "[Assertion failed] - Can't send null message.");

        jmsTemplate.send(subjectName, new MessageCreator() {
			public Message createMessage(Session session) throws JMSException {
				return MessageCreateFactory.create(session, message);
			}
        });
	}

	@Override
	public Object sendRequest(final Object message) {
		// With the default field value, the call blocks at most 3000 ms.
		return sendRequest(message, requestTimeout);
	}
	
	@Override
	public Object sendRequest(final Object message, int timeout) {
		// The template's default destination name is null when its default was set as a
		// Destination object rather than a name, and the assertion below then rejects the call.
		return sendRequest(jmsTemplate.getDefaultDestinationName(), message, timeout);
	}
	
	@Override
	public Object sendRequest(String subjectName, final Object message) {
		return sendRequest(subjectName, message, requestTimeout);
	}
	
	@Override
	public Object sendRequest(final String subjectName, final Object message, int timeout) {
		Assert.notNull(subjectName, "[Assertion failed] - Subject must not be null.");
		Assert.notNull(message, "Can't send null message.");
		
        RequestMessageCreator messageCreator = new RequestMessageCreator(message);
        // Sending runs createMessage, which is what creates the temporary queue, so the reply
        // destination is only known after this call.
        jmsTemplate.send(subjectName, messageCreator);
        
        // Receive MessageReply OR Technical Fault, with this call's own timeout; the shared
        // template's is left alone
        JmsTemplate replyTemplate = new JmsTemplate(jmsTemplate.getConnectionFactory());
        replyTemplate.setReceiveTimeout(timeout);
        // receive blocks up to timeout ms and returns null if nothing arrives; the temporary queue
        // is deleted either way, and parseJMSBodyData turns a null reply into a null result.
        Message replyMsg = replyTemplate.receive(messageCreator.getJMSReplyTo());
        deleteTemporaryDestination(messageCreator.getJMSReplyTo());
		return parseJMSBodyData(replyMsg);
	}
    
	/**
	 * A new instance is made for each sendRequest, so the temporary queue it records belongs to
	 * that one request.
	 */
	class RequestMessageCreator implements MessageCreator {
		private Destination replyDestination;
		private Object message;
        public RequestMessageCreator(Object message) {
            this.message = message;
        }
        /**
         * Null until createMessage has run during send.
         */
        public Destination getJMSReplyTo(){
            return this.replyDestination;
        }
		/**
		 * The temporary queue is created in the session that builds the message and set as
		 * JMSReplyTo, so the receiver knows where to answer.
		 */
		public Message createMessage(Session session) throws JMSException {
            Message msg = MessageCreateFactory.create(session, message);
            
            // the reply is received on a temporary queue
            replyDestination = session.createTemporaryQueue();
            msg.setJMSReplyTo(replyDestination);
    		return msg;
		}
	}
    
    /**
	 * Returns the body of a text, bytes or object message, otherwise the message itself; null when
	 * the body cannot be read.
	 */
	private Object parseJMSBodyData(Message message) {
		try {
			if(message instanceof TextMessage) {
				TextMessage textMessage = (TextMessage) message;
				return textMessage.getText();
			}
			else if(message instanceof BytesMessage) {
				BytesMessage bytesMessage = (BytesMessage)message;
				// getBodyLength returns a long; the cast sizes the array so that one readBytes
				// call fills it with the whole body.
				byte[] bytes = new byte[(int) bytesMessage.getBodyLength()];
				bytesMessage.readBytes(bytes);
				return bytes;
			}
			else if(message instanceof ObjectMessage) {
				ObjectMessage objectMessage = (ObjectMessage) message;
				return objectMessage.getObject();
			}

			// Any other message type, and a null message after a timeout, is returned as it is.
			return message;
		}
		catch(JMSException ex) {
			logger.error(ex, ex);
			return null;
		}
	}
    
	/**
	 * Only temporary queues and topics are deleted; other destinations are left alone, and delete
	 * failures are logged at debug level and never reach the caller.
	 */
	private void deleteTemporaryDestination(Destination destination) {
		try {
		    if(destination instanceof TemporaryQueue) {
		    	TemporaryQueue queue = (TemporaryQueue) destination;
		    	queue.delete();
		    }
		    else if(destination instanceof TemporaryTopic) {
				TemporaryTopic topic = (TemporaryTopic) destination;
				topic.delete();
		    }
		}
		catch(Exception ex) {
			logger.debug(ex, ex);
		}
    }
}
