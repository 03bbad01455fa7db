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
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ByteArrayResource;

import com.tibco.tibrv.TibrvDispatcher;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;

public class SenderProxyTest {
	private static final List<String> FORWARDED = Arrays.asList("send:m", "send:S,m", "sendRequest:m", "sendRequest:m,5",
			"sendRequest:S,m", "sendRequest:S,m,5", "reply:S,m");

	/**
	 * S1, S2: BeanBasedSenderProxy finds the sender bean in its context and every call reaches the requester
	 * through GenericSender; an empty name or a bean that is no IRequester gives InvalidParameter.
	 */
	@Test
	public void beanBasedProxyForwardsToTheContextBean() {
		String xml = "<beans xmlns=\"http://www.springframework.org/schema/beans\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.springframework.org/schema/beans"
				+ " http://www.springframework.org/schema/beans/spring-beans-3.0.xsd\">"
				+ "<bean id=\"requester\" class=\"" + RecordingRequester.class.getName() + "\"/>"
				+ "<bean id=\"sender\" class=\"" + GenericSender.class.getName() + "\"><property name=\"requester\" ref=\"requester\"/></bean>"
				+ "<bean id=\"notASender\" class=\"java.lang.Object\"/>"
				+ "<bean id=\"senderProxy\" class=\"" + BeanBasedSenderProxy.class.getName() + "\"/></beans>";
		GenericApplicationContext context = new GenericApplicationContext();
		new XmlBeanDefinitionReader(context).loadBeanDefinitions(new ByteArrayResource(xml.getBytes()));
		context.refresh();
		try {
			SenderProxy proxy = (SenderProxy) context.getBean("senderProxy");
			forwardAll(proxy, "sender");
			assertEquals(FORWARDED, ((RecordingRequester) context.getBean("requester")).calls);
			assertEquals("InvalidParameter", code(proxy, ""));
			assertEquals("InvalidParameter", code(proxy, "notASender"));
		} finally {
			context.close();
		}
	}

	/**
	 * S1: ServiceBasedSenderProxy forwards to the sender exported under the name; an empty name, no such service
	 * and a service that is no IRequester give EmptySenderName, NoServiceBeanRegistered and InvalidParameter.
	 */
	@Test
	public void serviceBasedProxyForwardsToTheService() throws Exception {
		RecordingRequester requester = new RecordingRequester();
		ServiceRegistration sender = OsgiTestSupport.register("s1.sender", requester, IRequester.class.getName());
		ServiceRegistration other = OsgiTestSupport.register("s1.other", new Object(), Object.class.getName());
		try {
			SenderProxy proxy = new ServiceBasedSenderProxy();
			forwardAll(proxy, "s1.sender");
			assertEquals(FORWARDED, requester.calls);
			assertEquals("EmptySenderName", code(proxy, null));
			assertEquals("NoServiceBeanRegistered", code(proxy, "s1.none"));
			assertEquals("InvalidParameter", code(proxy, "s1.other"));
		} finally {
			sender.unregister();
			other.unregister();
		}
	}

	/**
	 * S1: ServiceBasedBlockingSenderProxy waits for a sender exported a moment later; an empty name gives
	 * EmptySenderName and a sender that never comes InvalidParameter.
	 */
	@Test
	public void blockingProxyWaitsForTheService() throws Exception {
		OsgiTestSupport.start();
		final RecordingRequester requester = new RecordingRequester();
		final ServiceRegistration[] sender = new ServiceRegistration[1];
		Thread exporter = new Thread() {
			public void run() {
				try {
					Thread.sleep(20);
					sender[0] = OsgiTestSupport.register("s1.late", requester, IRequester.class.getName());
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		};
		exporter.start();
		try {
			SenderProxy proxy = new ServiceBasedBlockingSenderProxy();
			forwardAll(proxy, "s1.late");
			assertEquals(FORWARDED, requester.calls);
			assertEquals("EmptySenderName", code(proxy, ""));
			assertEquals("InvalidParameter", code(proxy, "s1.never"));
		} finally {
			exporter.join();
			sender[0].unregister();
		}
	}

	/** S2: GenericSender over an RV requester: setDataField names the field its String messages go out in. */
	@Test
	public void genericSenderSetsTheRvDataField() throws Exception {
		DefaultRequester rv = new DefaultRequester();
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
		TibrvDispatcher dispatcher = new TibrvDispatcher(queue);
		try {
			sender.send("<lot/>");
			TibrvMsg msg = received.poll(5, TimeUnit.SECONDS);
			assertEquals("GF.S2.LOT", msg.getSendSubject());
			assertEquals("<lot/>", msg.get("lotData"));
		} finally {
			listener.destroy();
			dispatcher.destroy();
			transport.destroy();
			rv.close();
		}
	}

	private static void forwardAll(SenderProxy proxy, String name) {
		proxy.send(name, "m");
		proxy.send(name, "S", "m");
		assertEquals("reply", proxy.sendRequest(name, "m"));
		assertEquals("reply", proxy.sendRequest(name, "m", 5));
		assertEquals("reply", proxy.sendRequest(name, "S", "m"));
		assertEquals("reply", proxy.sendRequest(name, "S", "m", 5));
		proxy.reply(name, "S", "m");
	}

	private static String code(SenderProxy proxy, String name) {
		try {
			proxy.getSender(name);
			return null;
		} catch (greenFrameErrorSignal e) {
			return e.getErrorCode();
		}
	}
}
