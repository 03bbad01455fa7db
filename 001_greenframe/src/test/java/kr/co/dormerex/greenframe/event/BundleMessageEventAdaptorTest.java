package kr.co.dormerex.greenframe.event;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.co.dormerex.greenframe.OsgiTestSupport;
import kr.co.dormerex.greenframe.esb.IListener;
import kr.co.dormerex.greenframe.esb.tibco.DQListener;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

public class BundleMessageEventAdaptorTest {
	private final List<ServiceRegistration> registrations = new ArrayList<ServiceRegistration>();

	@After
	public void tearDown() {
		for (ServiceRegistration registration : registrations)
			registration.unregister();
	}

	/**
	 * E1: every handler registered (once) for a listener's bean name gets the message, though one of them fails
	 * and another is not exported; a name nobody registered for is only a warning.
	 */
	@Test
	public void notifiesEveryHandlerOfTheListener() throws Exception {
		Handler first = handler("e1.first", false), failing = handler("e1.failing", true), last = handler("e1.last", false);
		BundleMessageEventAdaptor adaptor = new BundleMessageEventAdaptor();
		adaptor.registerEvent("e1.first", "e1.listener");
		adaptor.registerEvent("e1.first", "e1.listener");
		adaptor.registerEvent("e1.failing", "e1.listener");
		adaptor.registerEvent("e1.notExported", "e1.listener");
		adaptor.registerEvent("e1.last", "e1.listener");

		adaptor.notifyEvent("e1.listener", "data");
		adaptor.notifyEvent("e1.nobody", "data");
		assertEquals(Arrays.asList("message e1.listener data"), first.heard);
		assertEquals(Arrays.asList("message e1.listener data"), failing.heard);
		assertEquals(Arrays.asList("message e1.listener data"), last.heard);
	}

	/**
	 * E1: scheduler events of a DQListener reach its handlers by data type (Long count, Boolean activation, others
	 * dropped), and so does the DQ listener's initialization.
	 */
	@Test
	public void schedulerEventsGoByDataType() throws Exception {
		Handler handler = handler("e1.scheduled", false);
		DQListener dqListener = new DQListener() {
			{
				beanName = "e1.dqListener";
			}
		};
		BundleMessageEventAdaptor adaptor = new BundleMessageEventAdaptor();
		adaptor.registerEvent("e1.scheduled", "e1.dqListener");
		adaptor.notifySchedulerEvent(dqListener, Long.valueOf(7));
		adaptor.notifySchedulerEvent(dqListener, Boolean.TRUE);
		adaptor.notifySchedulerEvent(dqListener, "other");
		adaptor.notifyDistributedQueueListenerInitialzedEvent("e1.dqListener", dqListener);
		assertEquals(Arrays.asList("unassigned 7", "activated true", "initialized"), handler.heard);
	}

	/** E1: terminate unListens every registered listener, though one fails. */
	@Test
	public void terminateUnListensEveryListener() {
		final List<String> closed = new CopyOnWriteArrayList<String>();
		BundleMessageEventAdaptor adaptor = new BundleMessageEventAdaptor();
		for (final String name : Arrays.asList("a", "b", "c")) {
			adaptor.registerListener(name, new IListener() {
				public void listen() {
				}

				public void unListen() throws Exception {
					closed.add(name);
					if (name.equals("b"))
						throw new Exception("close failed");
				}
			});
		}
		adaptor.terminate();
		assertEquals(3, closed.size());
	}

	private Handler handler(String beanName, boolean failing) throws Exception {
		Handler handler = new Handler(failing);
		registrations.add(OsgiTestSupport.register(beanName, handler, BundleMessageEvent.class.getName()));
		return handler;
	}

	static class Handler implements BundleMessageEvent {
		final List<String> heard = new CopyOnWriteArrayList<String>();
		private final boolean failing;

		Handler(boolean failing) {
			this.failing = failing;
		}

		public void onBundleMessage(String className, Object data) {
			heard.add("message " + className + " " + data);
			if (failing)
				throw new IllegalStateException("handler failed");
		}

		public void onUnassignedMessageCount(DQListener dqListener, Long unassignedMessageCount) {
			heard.add("unassigned " + unassignedMessageCount);
		}

		public void onSchedulerActivated(DQListener dqListener, boolean isActivated) {
			heard.add("activated " + isActivated);
		}

		public void onDistributedQueueListenerInitialized(DQListener dqListener) {
			heard.add("initialized");
		}
	}
}
