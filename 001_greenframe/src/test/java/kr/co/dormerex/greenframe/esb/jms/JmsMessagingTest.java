/*
 * Starts an embedded, non-persistent ActiveMQ broker, a ServerPeer stub over it and the shared
 * Equinox once for the class, then loads jms-context.xml and exports five Handler services, each
 * bound to a listener bean through the BundleMessageEventAdaptor. Tests send through the context's
 * senders and requesters and read what each Handler recorded. Since the broker, context and
 * handlers are shared, a handler may still hold messages from earlier tests, which is why
 * assertReceived skips bodies that do not match. Request tests set a handler's listener or
 * requester so it replies and reset them afterwards; stop undoes start in reverse order.
 */
package kr.co.dormerex.greenframe.esb.jms;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;
import javax.naming.Context;

import kr.co.dormerex.greenframe.OsgiTestSupport;
import kr.co.dormerex.greenframe.esb.IRequester;
import kr.co.dormerex.greenframe.esb.jms.connection.ClusterConnectionFactory;
import kr.co.dormerex.greenframe.event.BundleMessageEvent;
import kr.co.dormerex.greenframe.event.BundleMessageEventAdaptor;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.apache.activemq.command.ActiveMQTopic;
import org.jboss.messaging.stub.ServerPeer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.ServiceRegistration;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jms.JmsException;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jndi.JndiTemplate;

/**
 * JMS messaging over an embedded ActiveMQ broker, with the beans of jms-context.xml and handlers exported as
 * OSGi services under their bean names.
 */
public class JmsMessagingTest {
	private static BrokerService broker;
	private static ServerPeer serverPeer;
	private static ClassPathXmlApplicationContext context;
	private static final List<ServiceRegistration> registrations = new ArrayList<ServiceRegistration>();
	private static Handler queueHandler, queueHandler2, topicHandler, requestHandler, bufferHandler;

	@BeforeClass
	public static void start() throws Exception {
		broker = new BrokerService();
		broker.setBrokerName("gf-jms");
		// Non-persistent and without JMX, so the broker writes no store and registers no MBeans.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();
		// The stub wraps the broker; later tests unregister and register it again to make the
		// server's destinations vanish and return.
		serverPeer = new ServerPeer(broker);
		serverPeer.register();
		OsgiTestSupport.start();
		context = new ClassPathXmlApplicationContext("kr/co/dormerex/greenframe/esb/jms/jms-context.xml");
		// queueHandler and queueHandler2 are both bound to dqListener, so one message on that
		// listener reaches both.
		queueHandler = handler("jmsQueueHandler", "dqListener");
		queueHandler2 = handler("jmsQueueHandler2", "dqListener");
		topicHandler = handler("jmsTopicHandler", "subscribeListener");
		requestHandler = handler("jmsRequestHandler", "requestListener");
		bufferHandler = handler("jmsBufferHandler", "bufferListener");
	}

	@AfterClass
	public static void stop() throws Exception {
		// The null checks let cleanup still undo what started when start failed partway.
		for (ServiceRegistration registration : registrations)
			registration.unregister();
		if (context != null)
			context.close();
		if (serverPeer != null)
			serverPeer.unregister();
		if (broker != null)
			broker.stop();
	}

	@Test
	public void sendReachesEveryHandlerOfTheQueueAndTopicListeners() throws Exception {
		// One send reaches both handlers of dqListener and the topic handler.
		sender().send("j1");
		assertReceived(queueHandler, "j1");
		assertReceived(queueHandler2, "j1");
		assertReceived(topicHandler, "j1");
	}

	@Test
	public void bytesAndObjectsKeepTheirTypeAndOtherBodiesAreRefused() throws Exception {
		// A byte array arrives as a byte array, and assertReceived compares it by content through
		// deepEquals.
		sender().send(new byte[] {1, 2});
		sender().send("GF.J1", Integer.valueOf(7));
		assertReceived(queueHandler, new byte[] {1, 2});
		assertReceived(topicHandler, Integer.valueOf(7));
		try {
			// A plain Object is not Serializable, and the send is expected to fail with Spring's
			// JmsException.
			sender().send(new Object());
			fail();
		} catch (JmsException expected) {
		}
	}

	@Test
	public void sendRequestGetsTheReplyOfTheListenerOrTheSender() {
		try {
			// With the listener set, the handler replies through dqListener, so ping gets re:ping.
			queueHandler.listener = (DefaultListener) context.getBean("dqListener");
			assertEquals("re:ping", sender().sendRequest("ping"));
			assertEquals("re:plain", ((DefaultSender) context.getBean("plainSender")).sendRequest("plain"));
			queueHandler.listener = null;
			// Without a listener the handler replies through its requester, here the sender
			// itself.
			queueHandler.requester = sender();
			assertEquals("re:pong", sender().sendRequest("pong"));
		} finally {
			queueHandler.listener = null;
			queueHandler.requester = null;
		}
	}

	@Test
	public void noReplyInTimeGivesNullAndAReplyToAnUnknownDestinationIsDropped() {
		// Nothing answers on GF.NOBODY, so after the 200 ms timeout the request returns null.
		assertNull(sender().sendRequest("GF.NOBODY", "lost", 200));
		((DefaultListener) context.getBean("dqListener")).reply("temp-queue://ID:gone-1:1:1?c1", "late");
		sender().reply("temp-queue://ID:gone-1:1:1?c1", "late");
	}

	@Test
	public void requesterSendsToItsOwnOrAGivenSubjectAndRequestsOverATemporaryQueue() throws Exception {
		DefaultRequester requester = (DefaultRequester) context.getBean("requester");
		// requestHandler answers through this requester, so the request below gets re:q.
		requestHandler.requester = requester;
		requester.send("j3");
		assertReceived(requestHandler, "j3");
		requester.send("GF.J3.OTHER", "j3b");
		// A separate JmsTemplate reads GF.J3.OTHER directly, waiting at most 5 seconds for the
		// message.
		JmsTemplate probe = new JmsTemplate(connectionFactory());
		probe.setReceiveTimeout(5000);
		assertEquals("j3b", ((TextMessage) probe.receive("GF.J3.OTHER")).getText());
		assertEquals("re:q", requester.sendRequest("q", 5000));
	}

	@Test
	public void clusterConnectionFactoryRefreshesFromJndiOnceAfterAFailedConnection() throws Exception {
		Properties environment = new Properties();
		environment.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
		// create=false makes the vm transport fail instead of starting a broker named gf-gone, so
		// the first factory from JNDI cannot connect.
		environment.put(Context.PROVIDER_URL, "vm://gf-gone?create=false");
		ClusterConnectionFactory factory = new ClusterConnectionFactory();
		factory.setJndiTemplate(new JndiTemplate(environment));
		factory.setJndiName("ConnectionFactory");
		factory.afterPropertiesSet();
		try {
			factory.createConnection();
			fail();
		} catch (JMSException expected) { // the refreshed factory fails as well
		}
		// JNDI now serves the factory of a live server: the old one fails once, the refreshed one connects
		environment.put(Context.PROVIDER_URL, "vm://gf-jms?create=false");
		factory.createConnection().close();
		try {
			// The qualified name selects JMS's IllegalStateException rather than java.lang's.
			factory.createConnection("user", "password");
			fail();
		} catch (javax.jms.IllegalStateException expected) {
		}
	}

	@Test
	public void resolverDeploysThroughTheServerPeerWhenResolvingFails() throws Exception {
		ServerPeerClient client = (ServerPeerClient) context.getBean("serverPeerClient");
		Connection connection = connectionFactory().createConnection();
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		session.close(); // a closed session resolves no name
		try {
			((JMSDestinationResolver) context.getBean("destinationResolver")).resolveDestinationName(session, "GF.J5", false);
			fail();
		} catch (JMSException expected) { // the second resolve fails again and reaches the caller
		} finally {
			connection.close();
		}
		// Although both resolves failed, the ServerPeer now lists GF.J5 as a queue and as a topic.
		Set<?> destinations = client.getDestinations();
		assertTrue(destinations.contains(new ActiveMQQueue("GF.J5")));
		assertTrue(destinations.contains(new ActiveMQTopic("GF.J5")));
		client.deployDestination("GF.J5"); // already deployed: the refusal is logged
	}

	@Test
	public void replyContainerFollowsTheServerPeerDestinations() throws Exception {
		ServerPeerClient client = (ServerPeerClient) context.getBean("serverPeerClient");
		// Built outside the context with only the ServerPeerClient, so the destinations it knows
		// come from the server peer.
		JMSReplyContainer container = new JMSReplyContainer();
		container.setServerPeerClient(client);
		Connection connection = connectionFactory().createConnection();
		TemporaryQueue queue = connection.createSession(false, Session.AUTO_ACKNOWLEDGE).createTemporaryQueue();
		// The container resolves a destination from its toString form; the live temporary queue
		// resolves to itself.
		assertEquals(queue, container.getDestination(queue.toString()));
		connection.close(); // the temporary queue goes with its connection
		// After the refresh the container no longer knows the closed connection's queue.
		container.retrieveDestinationMap(true);
		assertNull(container.getDestination(queue.toString()));
		// With the ServerPeer unregistered the client lists no destinations and even a queue name
		// resolves to null; finally registers it again for the other tests.
		serverPeer.unregister();
		try {
			assertTrue(client.getDestinations().isEmpty());
			assertNull(container.getDestination("queue://GF.J1"));
		} finally {
			serverPeer.register();
		}
	}

	@Test
	public void fullListenerBufferIsClearedAndUnListenWaitsForTheBuffer() throws Exception {
		final DQListener listener = (DQListener) context.getBean("bufferListener");
		bufferHandler.hold = new CountDownLatch(1);
		// invokeListener is called directly with a built message and no session, bypassing the
		// broker.
		listener.invokeListener(null, text("m1"));
		assertReceived(bufferHandler, "m1"); // the buffer thread now waits in the handler
		// maxBuffer is 2: m4 finds the buffer full, is dropped and m2, m3 are discarded
		for (String body : new String[] {"m2", "m3", "m4", "m5"})
			listener.invokeListener(null, text(body));
		// unListen runs on its own thread because it waits for the buffer to drain, which cannot
		// happen while the handler is held.
		Thread closer = new Thread() {
			public void run() {
				try {
					listener.unListen();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		closer.start();
		closer.join(300);
		assertTrue(closer.isAlive()); // m5 is still buffered
		// Releasing the latch lets the handler finish m1 and take m5, after which unListen
		// returns.
		bufferHandler.hold.countDown();
		closer.join(5000);
		assertFalse(closer.isAlive());
		assertEquals("m5", bufferHandler.bodies.poll(5, SECONDS));
		// An immediate poll shows nothing else was delivered.
		assertNull(bufferHandler.bodies.poll());
	}

	private static DefaultSender sender() {
		return (DefaultSender) context.getBean("sender");
	}

	private static ConnectionFactory connectionFactory() {
		return (ConnectionFactory) context.getBean("connectionFactory");
	}

	/**
	 * A bare text message with no destination or reply-to, so the handler records it without
	 * replying.
	 */
	private static Message text(String body) throws JMSException {
		ActiveMQTextMessage message = new ActiveMQTextMessage();
		message.setText(body);
		return message;
	}

	/** Exports a handler under its bean name and registers it for the listener's bean name. */
	private static Handler handler(String beanName, String listenerBeanName) throws Exception {
		Handler handler = new Handler();
		// The registration is kept so stop can unregister it after the class.
		registrations.add(OsgiTestSupport.register(beanName, handler, BundleMessageEvent.class.getName()));
		((BundleMessageEventAdaptor) context.getBean("BundleMessageEventAdaptor")).registerEvent(beanName, listenerBeanName);
		return handler;
	}

	/** Waits for the body among what the handler got (other tests' messages may come first). */
	private static void assertReceived(Handler handler, Object body) throws InterruptedException {
		// Polls up to 5 seconds for each body and returns at the first match; bodies before it are
		// consumed and lost. deepEquals on one-element arrays compares byte arrays by content and
		// other bodies by equals.
		for (Object got = handler.bodies.poll(5, SECONDS); got != null; got = handler.bodies.poll(5, SECONDS))
			if (Arrays.deepEquals(new Object[] {body}, new Object[] {got}))
				return;
		fail("not received: " + body);
	}

	/** A handler bean: records each body; replies to a request through the listener or requester given. */
	static class Handler implements BundleMessageEvent {
		/**
		 * A blocking queue because listener threads add while the test thread polls.
		 */
		final BlockingQueue<Object> bodies = new LinkedBlockingQueue<Object>();
		/**
		 * Volatile because tests set these fields while listener threads read them.
		 */
		volatile DefaultListener listener;
		volatile IRequester requester;
		/**
		 * When set, the handler waits on it for up to 10 seconds after recording a body, holding
		 * the listener's thread.
		 */
		volatile CountDownLatch hold;

		public void onBundleMessage(String className, Object data) {
			try {
				Message message = (Message) data;
				Object body = JMSUtil.getMessageBody(message);
				// Recorded before the hold, so the test sees the body while the handler is still
				// blocked.
				bodies.add(body);
				if (hold != null)
					hold.await(10, SECONDS);
				// A reply goes out only for messages with a reply subject, through the listener if
				// set, else the requester.
				String replySubject = JMSUtil.getReplySubjectName(message);
				if (replySubject != null && listener != null)
					listener.reply(replySubject, "re:" + body);
				else if (replySubject != null && requester != null)
					requester.reply(replySubject, "re:" + body);
			} catch (Exception e) {
				// Any failure, an interrupted wait included, is rethrown unchecked because
				// onBundleMessage declares no checked exceptions.
				throw new RuntimeException(e);
			}
		}

		/**
		 * The TIBCO listener callbacks have no effect in these tests.
		 */
		public void onUnassignedMessageCount(kr.co.dormerex.greenframe.esb.tibco.DQListener dqListener, Long count) {
		}

		public void onSchedulerActivated(kr.co.dormerex.greenframe.esb.tibco.DQListener dqListener, boolean isActivated) {
		}

		public void onDistributedQueueListenerInitialized(kr.co.dormerex.greenframe.esb.tibco.DQListener dqListener) {
		}
	}
}
