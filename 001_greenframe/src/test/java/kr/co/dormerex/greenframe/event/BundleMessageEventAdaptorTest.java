/*
 * Checks the fan-out rules of BundleMessageEventAdaptor. Handlers are exported as OSGi services
 * under their bean names and registered with registerEvent against a listener name, and
 * notifyEvent then calls each of them once. A failing or missing handler does not stop the others.
 * Scheduler events are routed by the type of their data, and terminate unListens every listener
 * even when each one throws. Registrations are undone after every test.
 */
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
	/**
	 * JUnit builds a new instance per test, so each test gets its own adaptor.
	 */
	private final BundleMessageEventAdaptor adaptor = new BundleMessageEventAdaptor();

	@After
	public void tearDown() {
		for (ServiceRegistration registration : registrations)
			registration.unregister();
	}

	/**
	 * Every handler registered (once) for a listener's bean name gets the message, though one fails and one is
	 * not exported; a name nobody registered for is only a warning.
	 */
	@Test
	public void notifiesEveryHandlerOfTheListener() throws Exception {
		Handler first = handler("e1.first"), failing = handler("e1.failing"), last = handler("e1.last");
		// e1.first is registered twice and e1.notExported has no service behind it; each exported
		// handler still hears the message exactly once.
		for (String name : Arrays.asList("e1.first", "e1.first", "e1.failing", "e1.notExported", "e1.last"))
			adaptor.registerEvent(name, "e1.listener");
		adaptor.notifyEvent("e1.listener", "data");
		// Nothing is registered for this name, and the call must return without throwing.
		adaptor.notifyEvent("e1.nobody", "data");
		for (Handler handler : Arrays.asList(first, failing, last))
			assertEquals(Arrays.asList("e1.listener data"), handler.heard);
	}

	/** A DQListener's scheduler events reach its handlers by data type (others dropped), and its initialization. */
	@Test
	public void schedulerEventsGoByDataType() throws Exception {
		Handler handler = handler("e1.scheduled");
		DQListener dqListener = new DQListener() {
			{
				// An instance initializer sets beanName, the name handlers are registered against.
				beanName = "e1.dqListener";
			}
		};
		adaptor.registerEvent("e1.scheduled", "e1.dqListener");
		// A Long becomes onUnassignedMessageCount and a Boolean becomes onSchedulerActivated; the
		// String is dropped.
		adaptor.notifySchedulerEvent(dqListener, Long.valueOf(7));
		adaptor.notifySchedulerEvent(dqListener, Boolean.TRUE);
		adaptor.notifySchedulerEvent(dqListener, "other");
		adaptor.notifyDistributedQueueListenerInitialzedEvent("e1.dqListener", dqListener);
		assertEquals(Arrays.asList("unassigned 7", "activated true", "initialized"), handler.heard);
	}

	/** terminate unListens every registered listener, though one fails. */
	@Test
	public void terminateUnListensEveryListener() {
		final List<String> closed = new CopyOnWriteArrayList<String>();
		for (final String name : Arrays.asList("a", "b", "c")) {
			adaptor.registerListener(name, new IListener() {
				public void listen() {
				}

				public void unListen() throws Exception {
					closed.add(name);
					// Every unListen throws, yet closed reaches 3, so terminate keeps going past
					// each failure.
					throw new Exception("close failed");
				}
			});
		}
		adaptor.terminate();
		assertEquals(3, closed.size());
	}

	private Handler handler(String beanName) throws Exception {
		// Only the handler exported as e1.failing throws.
		Handler handler = new Handler(beanName.equals("e1.failing"));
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
			heard.add(className + " " + data);
			if (failing)
				throw new IllegalStateException("handler failed");
		}

		public void onUnassignedMessageCount(DQListener dqListener, Long count) { heard.add("unassigned " + count); }
		public void onSchedulerActivated(DQListener dqListener, boolean activated) { heard.add("activated " + activated); }
		public void onDistributedQueueListenerInitialized(DQListener dqListener) { heard.add("initialized"); }
	}
}
