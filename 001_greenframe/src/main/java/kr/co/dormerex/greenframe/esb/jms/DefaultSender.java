/*
 * Sends each object to both a queue and a topic of the same name, and runs blocking requests whose
 * replies are matched by correlation id. Two JmsTemplates share one connection factory,
 * destination resolver and default subject; one is set to point-to-point, the other to
 * publish-subscribe. Initialisation configures both, resolves their default destinations and opens
 * a long-lived temporary reply queue whose listener is the JMSReplyMessageMap. sendRequest
 * registers a JMSReplyDelegator under a fresh UUID, sends with that correlation id and the shared
 * reply queue, and blocks until the listener hands over the reply or the timeout passes.
 */
package kr.co.dormerex.greenframe.esb.jms;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;

import kr.co.dormerex.greenframe.esb.IRequester;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.helpers.OptionConverter;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;
import org.springframework.jms.core.SessionCallback;
import org.springframework.jms.support.destination.DestinationResolver;
import org.springframework.util.Assert;

public class DefaultSender implements InitializingBean, IRequester {
	
	protected final Log logger = LogFactory.getLog(this.getClass());
	
	/**
	 * Both templates exist from construction so that the setters below can configure them before
	 * afterPropertiesSet runs.
	 */
	protected JmsTemplate queueJmsTemplate = new JmsTemplate();
	protected JmsTemplate topicJmsTemplate = new JmsTemplate();
	private JMSReplyContainer jmsReplyContainer;
	private int requestTimeout = 3000;
	
	/**
	 * Shared by every request: it is both the listener on replyDestination and the registry of
	 * requests still waiting.
	 */
	protected JMSReplyMessageMap replyMessageMap = new JMSReplyMessageMap();
	/**
	 * Set once by startReceiveReplyThread and put as JMSReplyTo on every request, so it stays null
	 * until afterPropertiesSet has finished.
	 */
	protected Destination replyDestination;
	
	public void afterPropertiesSet() throws Exception {

		queueJmsTemplate.setPubSubDomain(false);
		// Explicit QoS makes the template apply its own delivery settings, such as the time to
		// live given through setTimeToLive.
		queueJmsTemplate.setExplicitQosEnabled(true);
		
		// The resolved destination is discarded; resolving at startup makes an unresolvable
		// default subject fail initialisation instead of the first send.
		resolveDestinationName(queueJmsTemplate.getDefaultDestinationName(), false);
		
		topicJmsTemplate.setPubSubDomain(true);
		topicJmsTemplate.setExplicitQosEnabled(true);
		
		resolveDestinationName(topicJmsTemplate.getDefaultDestinationName(), true);
		
		// Each template checks that a connection factory was set, so setConnectionFactory must be
		// called before this point.
		queueJmsTemplate.afterPropertiesSet();
		topicJmsTemplate.afterPropertiesSet();
		
		// Runs last because it opens a connection from the queue template's connection factory.
		startReceiveReplyThread();
	}
	
	public void setDestinationResolver(DestinationResolver destinationResolver) {
		Assert.notNull(destinationResolver, "'destinationResolver' must not be null");
		
		queueJmsTemplate.setDestinationResolver(destinationResolver);
		topicJmsTemplate.setDestinationResolver(destinationResolver);
	}
	
	public void setConnectionFactory(ConnectionFactory connectionFactory) {
		queueJmsTemplate.setConnectionFactory(connectionFactory);
		topicJmsTemplate.setConnectionFactory(connectionFactory);
	}
	
	public void setSubjectName(String subjectName) {
		// substVars fills ${...} placeholders from system properties, e.g. "orders.${env}" with
		// env=dev gives "orders.dev"; both templates get the same name, so the queue and the topic
		// share it.
		queueJmsTemplate.setDefaultDestinationName(OptionConverter.substVars(subjectName, null));
		topicJmsTemplate.setDefaultDestinationName(OptionConverter.substVars(subjectName, null));
	}
	
	public void setTimeToLive(long timeToLive) {
		// Only the queue template gets the time to live; topic messages keep that template's
		// default.
		queueJmsTemplate.setTimeToLive(timeToLive);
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
	 * The reply queue and its consumer live on a connection and session of their own, kept open
	 * for the life of this sender, so any connection factory serves the replies.
	 */
	protected void startReceiveReplyThread() throws JMSException {
		// No thread is created here; the JMS provider calls replyMessageMap.onMessage on its own
		// delivery thread.
		Connection connection = queueJmsTemplate.getConnectionFactory().createConnection();
		// Non-transacted with automatic acknowledgement, so each reply counts as acknowledged once
		// onMessage returns.
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		replyDestination = session.createTemporaryQueue();
		MessageConsumer consumer = session.createConsumer(replyDestination);
		consumer.setMessageListener(replyMessageMap);
		// Replies reach the listener only after the connection is started.
		connection.start();
	}
	
	@Override
	public void reply(String replySubjectName, final Object message) {
		Assert.hasText(replySubjectName, "[Assertion failed] - Subject must not be null, empty, or blank.");
		Assert.notNull(message, "[Assertion failed] - Can't send null message.");
		
		// A null lookup means no reply destination of that name is known; the reply is dropped
		// after logging.
		Destination destination = jmsReplyContainer.getDestination(JMSUtil.getJMSDestinationID(replySubjectName));
		if(destination == null) {
			logger.error(new StringBuilder("Reply destination not specified: ").append(replySubjectName).toString());
			return;
		}
        
		// Send failures are logged and swallowed here, so the caller always returns normally.
		try {
			final Object replyMsg = message;
			// The reply carries the correlation id JMSUtil derives from the subject name, which is
			// the key a JMSReplyMessageMap matches replies on.
			final String correlationID = JMSUtil.getJMSCorrelationID(replySubjectName);
			queueJmsTemplate.send(destination, new MessageCreator() {
				public Message createMessage(Session session) throws JMSException {
					Message reply = MessageCreateFactory.create(session, replyMsg);
					reply.setJMSCorrelationID(correlationID);
					return reply;
				}
	        });
		}
		catch(Exception ex) {
			// refresh the cached reply destinations
			logger.error("FAIL TO SEND REPLY", ex);
			jmsReplyContainer.retrieveDestinationMap(true);
		}
	}
	
	@Override
	public void send(final Object message) {
		Assert.notNull(message, "[Assertion failed] - Can't send null message.");

		logger.debug("Send To Queue");
		final Object msg = message;
		// The queue is sent first; if that send throws, the topic never gets the message.
		queueJmsTemplate.send(new MessageCreator() {
			public Message createMessage(Session session) throws JMSException {
				return MessageCreateFactory.create(session, msg);
			}
        });
		logger.debug("Send To Topic");

		topicJmsTemplate.send(new MessageCreator() {
			public Message createMessage(Session session) throws JMSException {
				return MessageCreateFactory.create(session, msg);
			}
        });
		logger.debug("Send Complete");
	}
	
	@Override
	public void send(final String subjectName, final Object message) {
		Assert.hasText(subjectName, "[Assertion failed] - Subject must not be null, empty, or blank.");
		Assert.notNull(message, "[Assertion failed] - Can't send null message.");

		logger.debug(new StringBuilder("Send To Queue : ").append(subjectName).toString());
		final Object msg = message;
        // Same queue-then-topic order as send(Object), with the given subject instead of the
        // default one.
        queueJmsTemplate.send(subjectName, new MessageCreator() {
			public Message createMessage(Session session) throws JMSException {
				return MessageCreateFactory.create(session, msg);
			}
        });
        logger.debug(new StringBuilder("Send To Topic : ").append(subjectName).toString());

        topicJmsTemplate.send(subjectName, new MessageCreator() {
			public Message createMessage(Session session) throws JMSException {
				return MessageCreateFactory.create(session, msg);
			}
        });
        logger.debug(new StringBuilder("Send Complete : ").append(subjectName).toString());
	}
	
	@Override
	public Object sendRequest(final Object message) {
		return sendRequest(message, requestTimeout);
	}

	@Override
	public Object sendRequest(final Object message, int timeout) {
		// Uses the queue template's default name, which setSubjectName also gave the topic
		// template.
		return sendRequest(queueJmsTemplate.getDefaultDestinationName(), message, timeout);
	}

	@Override
	public Object sendRequest(final String subjectName, final Object message) {
		return sendRequest(subjectName, message, requestTimeout);
	}

	@Override
	public Object sendRequest(final String subjectName, final Object message, int timeout) {
		Assert.hasText(subjectName, "[Assertion failed] - Subject must not be null, empty, or blank.");
		Assert.notNull(message, "Can't send null message.");
		
		final Object msg = message;
		// A random UUID per call keeps concurrent requests apart in the shared reply map.
		final String correlationID = UUID.randomUUID().toString();
		// Registered before sending, so a reply that arrives before getReplyMessage is called
		// still finds its delegator instead of being logged as invalid.
		final JMSReplyDelegator replyDelegator = replyMessageMap.createJMSReplyDelegator(correlationID);
		
		// Queue and topic copies carry the same correlation id; the first reply delivered removes
		// the delegator, so a second reply with that id is logged as invalid.
		queueJmsTemplate.send(subjectName, new MessageCreator() {
			public Message createMessage(Session session) throws JMSException {
				Message sendMsg = MessageCreateFactory.create(session, msg);
				sendMsg.setJMSReplyTo(replyDestination);
				sendMsg.setJMSCorrelationID(correlationID);
				return sendMsg;
			}
        });

		topicJmsTemplate.send(subjectName, new MessageCreator() {
			public Message createMessage(Session session) throws JMSException {
				Message sendMsg = MessageCreateFactory.create(session, msg);
				sendMsg.setJMSReplyTo(replyDestination);
				sendMsg.setJMSCorrelationID(correlationID);
				return sendMsg;
			}
        });
		
		// Receive MessageReply OR Technical Fault
		Message replyMessage = replyDelegator.getReplyMessage(timeout);
        
		// On timeout replyMessage is null and the result is null.
		return parseJMSBodyData(replyMessage);
	}

	/**
	 * The map is synchronized because callers register entries from their own threads while the
	 * listener removes them on the delivery thread.
	 */
	class JMSReplyMessageMap implements MessageListener {
		private Map<String, JMSReplyDelegator> replyMap = Collections.synchronizedMap(new HashMap<String, JMSReplyDelegator>());
		
		public JMSReplyDelegator createJMSReplyDelegator(String correlationID) {
			JMSReplyDelegator replyDelegator = new JMSReplyDelegator();
			replyDelegator.setCorrelationID(correlationID);
			replyMap.put(correlationID, replyDelegator);
			
			return replyDelegator;
		}
		
		public void releaseJMSReplyDelegator(String correlationID) {
			replyMap.remove(correlationID);
		}
		
		/**
		 * A reply with a known id is handed to its waiter; a missing or empty id, or one already
		 * delivered or timed out, is only logged.
		 */
		public void onMessage(Message replyMessage) {
			try {
		        logger.debug(new StringBuilder("Receive reply message: ").append(replyMessage).toString());
		        String correlationID = replyMessage.getJMSCorrelationID();
		        if(correlationID != null && correlationID.length() > 0) {
		        	if(replyMap.containsKey(correlationID)) {
		        		// Removing before handing over makes each delegator receive at most one
		        		// reply.
		        		JMSReplyDelegator replyDelegator = replyMap.remove(correlationID);
		        		replyDelegator.setReplyMessage(replyMessage);
		        	}
		        	else {
		        		logger.warn(new StringBuilder("Invalid JMSCorrelationID: ").append(correlationID).toString());
		        	}
		        }
		        else {
		        	logger.warn("JMSCorrelationID is empty.");
		        }
			}
			catch(Exception e) {
				// Exceptions are logged and not rethrown to the provider.
				logger.error("Reply Message Parse Error", e);
			}
		}
	}
	
	/**
	 * A one-shot slot for one request: the caller blocks in getReplyMessage until the listener
	 * fills it through setReplyMessage.
	 */
	class JMSReplyDelegator {
		private String correlationID;
		private Message replyMessage;
		public JMSReplyDelegator() {}
		public String getCorrelationID() {
			return correlationID;
		}
		public void setCorrelationID(String correlationID) {
			this.correlationID = correlationID;
		}
		/**
		 * A reply that came before this call is returned at once; otherwise one wait of up to
		 * timeout ms, where a timeout of 0 waits until notified.
		 */
		public synchronized Message getReplyMessage(long timeout) {
			if(replyMessage == null) {
				try {
					wait(timeout);
				}
				catch(InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				
				// A timed-out request is unregistered, so a late reply is rejected as an invalid
				// correlation id.
				if(replyMessage == null)
					replyMessageMap.releaseJMSReplyDelegator(getCorrelationID());
			}
			return replyMessage;
		}
		public synchronized void setReplyMessage(Message replyMessage) {
			this.replyMessage = replyMessage;
			// Both methods lock the delegator, so this wakes the thread waiting in
			// getReplyMessage.
			notifyAll();
		}
	}
	
	/**
	 * The queue template's session and resolver are used for both kinds; pubSubDomain decides
	 * whether a queue or a topic is resolved.
	 */
	protected Destination resolveDestinationName(final String destinationName, final boolean pubSubDomain) {
        return (Destination) queueJmsTemplate.execute(new SessionCallback() {
			public Object doInJms(Session session) throws JMSException {
				return queueJmsTemplate.getDestinationResolver()
					.resolveDestinationName(session, destinationName, pubSubDomain); 
			}
        });
	}
	
	/**
	 * The temporary queue is created in a session the template manages for the callback.
	 */
	protected Destination createTemporaryDestination() {
        return (Destination) queueJmsTemplate.execute(new SessionCallback() {
			public Object doInJms(Session session) throws JMSException {
				return session.createTemporaryQueue();
			}
        });
	}
	
	protected Message receiveReplyMessage(Destination replyDestination, int timeout) {
		// The timeout stays set on the queue template and applies to its later receive calls.
		queueJmsTemplate.setReceiveTimeout(timeout);
        Message replyMsg = queueJmsTemplate.receive(replyDestination);
        deleteTemporaryDestination(replyDestination);
		return replyMsg;
	}

	/**
	 * Returns the body of a text, bytes or object message, otherwise the message itself; null when
	 * the body cannot be read.
	 */
	protected Object parseJMSBodyData(Message message) {
		try {
			if(message instanceof TextMessage) {
				TextMessage textMessage = (TextMessage) message;
				return textMessage.getText();
			}
			else if(message instanceof BytesMessage) {
				BytesMessage bytesMessage = (BytesMessage)message;
				// The long body length is cast to int so one readBytes call copies the whole body.
				byte[] bytes = new byte[(int) bytesMessage.getBodyLength()];
				bytesMessage.readBytes(bytes);
				return bytes;
			}
			else if(message instanceof ObjectMessage) {
				ObjectMessage objectMessage = (ObjectMessage) message;
				return objectMessage.getObject();
			}

			// Other message types are returned as they are, and a null message gives null.
			return message;
		}
		catch(JMSException ex) {
			logger.error(ex, ex);
			return null;
		}
	}
    
	/**
	 * Delete failures are logged at debug level only, so cleanup never throws.
	 */
	protected void deleteTemporaryDestination(Destination destination) {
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
