/*
 * Tests three ways of reaching an IRequester by name: a Spring context bean, an OSGi service
 * looked up at once, and a service waited for. forwardAll makes the seven SenderProxy calls, and
 * the recorded calls must equal FORWARDED, so a proxy has to pass every argument unchanged and in
 * order. code turns a failed lookup into its error code so failures compare as strings. The last
 * test sends a real Rendezvous message through GenericSender and a DefaultRequester and catches it
 * with a listener on the same service.
 */
package kr.co.dormerex.greenframe.esb;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kr.co.dormerex.greenframe.OsgiTestSupport;
import kr.co.dormerex.greenframe.esb.tibco.DefaultRequester;
import kr.co.dormerex.greenframe.exception.greenFrameErrorSignal;

import org.junit.Test;
import org.osgi.framework.ServiceRegistration;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.support.GenericApplicationContext;

import com.tibco.tibrv.TibrvDispatcher;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;

public class SenderProxyTest {
	/**
	 * The exact strings RecordingRequester records for forwardAll's seven calls, in call order,
	 * with S as subject, m as message and 5 as timeout.
	 */
	private static final List<String> FORWARDED = Arrays.asList("send:m", "send:S,m", "sendRequest:m", "sendRequest:m,5",
			"sendRequest:S,m", "sendRequest:S,m,5", "reply:S,m");

	/**
	 * BeanBasedSenderProxy finds the sender bean in its context and every call reaches the requester
	 * through GenericSender; an empty name or a bean that is no IRequester gives InvalidParameter.
	 */
	@Test
	public void beanBasedProxyForwardsToTheContextBean() {
		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBeanDefinition("requester", new RootBeanDefinition(RecordingRequester.class));
		// The sender bean is a GenericSender whose requester property refers to the recording
		// bean, so the proxy reaches the recorder only through GenericSender.
		context.registerBeanDefinition("sender", BeanDefinitionBuilder.genericBeanDefinition(GenericSender.class)
				.addPropertyReference("requester", "requester").getBeanDefinition());
		context.registerBeanDefinition("notASender", new RootBeanDefinition(Object.class));
		context.registerBeanDefinition("senderProxy", new RootBeanDefinition(BeanBasedSenderProxy.class));
		context.refresh();
		try {
			SenderProxy proxy = (SenderProxy) context.getBean("senderProxy");
			forwardAll(proxy, "sender");
			// List equality fails on any extra, missing or reordered forwarded call.
			assertEquals(FORWARDED, ((RecordingRequester) context.getBean("requester")).calls);
			assertEquals("InvalidParameter", code(proxy, ""));
			assertEquals("InvalidParameter", code(proxy, "notASender"));
		} finally {
			context.close();
		}
	}

	/**
	 * ServiceBasedBlockingSenderProxy waits for the sender exported a moment later, ServiceBasedSenderProxy
	 * finds it at once; both forward every call. An empty name gives EmptySenderName; no such service gives
	 * NoServiceBeanRegistered (InvalidParameter when waiting); a service that is no IRequester InvalidParameter.
	 */
	@Test
	public void serviceProxiesForwardToTheService() throws Exception {
		final RecordingRequester requester = new RecordingRequester();
		// An array so the exporter thread can hand its registration back to the finally block.
		final ServiceRegistration[] sender = new ServiceRegistration[1];
		// A plain Object under the bean name s1.other, found but not an IRequester.
		ServiceRegistration other = OsgiTestSupport.register("s1.other", new Object(), Object.class.getName());
		Thread exporter = new Thread() {
			public void run() {
				try {
					// The 20 ms delay lets the blocking proxy ask before the sender is registered,
					// so it has to wait for it.
					Thread.sleep(20);
					sender[0] = OsgiTestSupport.register("s1.sender", requester, IRequester.class.getName());
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		};
		exporter.start();
		try {
			SenderProxy blocking = new ServiceBasedBlockingSenderProxy(), proxy = new ServiceBasedSenderProxy();
			// The blocking proxy runs first; the non-blocking proxy runs only after it returns,
			// when the service is certainly registered.
			forwardAll(blocking, "s1.sender");
			forwardAll(proxy, "s1.sender");
			// Calls 0 to 6 come from the blocking proxy and 7 to 13 from the other, and each block
			// must match FORWARDED.
			assertEquals(FORWARDED, requester.calls.subList(0, 7));
			assertEquals(FORWARDED, requester.calls.subList(7, 14));
			assertEquals("EmptySenderName", code(proxy, null));
			assertEquals("EmptySenderName", code(blocking, ""));
			assertEquals("NoServiceBeanRegistered", code(proxy, "s1.none"));
			assertEquals("InvalidParameter", code(blocking, "s1.none"));
			assertEquals("InvalidParameter", code(proxy, "s1.other"));
		} finally {
			// Joining first ensures sender[0] is set before it is unregistered.
			exporter.join();
			other.unregister();
			sender[0].unregister();
		}
	}

	/** GenericSender over an RV requester: setDataField names the field its String messages go out in. */
	@Test
	public void genericSenderSetsTheRvDataField() throws Exception {
		DefaultRequester rv = new DefaultRequester();
		// The requester and the test's transport both use service gf.s2, and the listener subject
		// GF.S2.> covers GF.S2.LOT, so the listener receives what the requester sends.
		rv.setService("gf.s2");
		rv.setSendSubjectName("GF.S2.LOT");
		rv.afterPropertiesSet();
		GenericSender sender = new GenericSender();
		sender.setRequester(rv);
		sender.setDataField("lotData");

		final BlockingQueue<TibrvMsg> received = new LinkedBlockingQueue<TibrvMsg>();
		TibrvRvdTransport transport = new TibrvRvdTransport("gf.s2", "", "");
		TibrvQueue queue = new TibrvQueue();
		TibrvListener listener = new TibrvListener(queue, new TibrvMsgCallback() {
			public void onMsg(TibrvListener listener, TibrvMsg msg) {
				received.add(msg);
			}
		}, transport, "GF.S2.>", null);
		// The dispatcher thread drains the queue and runs the callback, which hands each message
		// to the blocking queue the test polls.
		TibrvDispatcher dispatcher = new TibrvDispatcher(queue);
		try {
			sender.send("<lot/>");
			// Waits at most 5 seconds; with no message the next line fails on null.
			TibrvMsg msg = received.poll(5, TimeUnit.SECONDS);
			assertEquals("GF.S2.LOT", msg.getSendSubject());
			assertEquals("<lot/>", msg.get("lotData"));
		} finally {
			// Destroyed in reverse order of creation, with the requester closed last.
			listener.destroy();
			dispatcher.destroy();
			transport.destroy();
			rv.close();
		}
	}

	/**
	 * Makes the seven SenderProxy calls in FORWARDED's order and checks that every request answers
	 * reply.
	 */
	private static void forwardAll(SenderProxy proxy, String name) {
		proxy.send(name, "m");
		proxy.send(name, "S", "m");
		assertEquals("reply", proxy.sendRequest(name, "m"));
		assertEquals("reply", proxy.sendRequest(name, "m", 5));
		assertEquals("reply", proxy.sendRequest(name, "S", "m"));
		assertEquals("reply", proxy.sendRequest(name, "S", "m", 5));
		proxy.reply(name, "S", "m");
	}

	/**
	 * Returns null when the lookup succeeds, otherwise the greenFrameErrorSignal's error code;
	 * other exceptions propagate and fail the test.
	 */
	private static String code(SenderProxy proxy, String name) {
		try {
			proxy.getSender(name);
			return null;
		} catch (greenFrameErrorSignal e) {
			return e.getErrorCode();
		}
	}
}
