/*
 * Checks that an AbstractBundleEventTemplate handler, declared as a Spring bean with a
 * listenBeanName list, receives messages the BundleMessageEventAdaptor notifies for that name. One
 * test runs a BPEL flow through a BpelTestBed in parallel mode. The other shows that when the
 * context starts before the adaptor service exists, calling bind registers the handler.
 */
package kr.co.dormerex.greenframe.event;

import static kr.co.dormerex.greenframe.fos.greenflow.BpelTestBed.message;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.co.dormerex.greenframe.OsgiTestSupport;
import kr.co.dormerex.greenframe.fos.greenflow.BpelTestBed;

import org.junit.Test;
import org.osgi.framework.ServiceRegistration;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.context.support.GenericApplicationContext;

public class AbstractBundleEventTemplateTest {

	/**
	 * The handler registers for its listened bean name when its context starts; a message the listener hands
	 * to the adaptor reaches it and its execute runs the flow the message names (parallel mode).
	 */
	@Test
	public void handlerRunsTheFlowOfAListenedMessage() throws Exception {
		BpelTestBed bed = new BpelTestBed();
		// Parallel mode runs flows on other threads, so the test waits on manager.shutdown before
		// reading results.
		bed.executor.setParallelMode(true);
		GenericApplicationContext context = null;
		try {
			BundleMessageEventAdaptor adaptor = new BundleMessageEventAdaptor();
			// The adaptor is exported before the context starts, so the handler can register for
			// e2.listener at startup.
			bed.register(null, adaptor, BundleMessageEventAdaptor.class);
			context = context("e2.listener");
			bed.register("e2Handler", context.getBean("e2Handler"), BundleMessageEvent.class);
			adaptor.notifyEvent("e2.listener", message("LotMove"));
			// Waits up to 5 s for the flow to finish and asserts that it did before checking the
			// lotService calls.
			assertTrue(bed.manager.shutdown(5000));
			assertEquals(Arrays.asList("moveLot"), bed.lotService.calls);
		} finally {
			// The context is closed before the test bed, so the handler goes away before the
			// services it used.
			if (context != null)
				context.close();
			bed.close();
		}
	}

	/** A handler whose context started before the adaptor service came registers when bound. */
	@Test
	public void bindRegistersTheHandler() throws Exception {
		OsgiTestSupport.start();
		GenericApplicationContext context = context("e2.late");
		BundleMessageEventAdaptor adaptor = new BundleMessageEventAdaptor();
		LotHandler handler = (LotHandler) context.getBean("e2Handler");
		ServiceRegistration exported = OsgiTestSupport.register("e2Handler", handler, BundleMessageEvent.class.getName());
		ServiceRegistration registered = null;
		try {
			// Sent before the adaptor is exported and before bind, so "early" never reaches the
			// handler.
			adaptor.notifyEvent("e2.late", "early");
			registered = OsgiTestSupport.register(null, adaptor, BundleMessageEventAdaptor.class.getName());
			// Called by hand, as a binding of the adaptor service would call it.
			handler.bind(adaptor, null);
			adaptor.notifyEvent("e2.late", "bound");
			assertEquals(Arrays.asList("bound"), handler.heard);
		} finally {
			exported.unregister();
			if (registered != null)
				registered.unregister();
			context.close();
		}
	}

	/** The handler bean as the application's Spring XML declares it, with its listened bean name. */
	private static GenericApplicationContext context(String listenBeanName) {
		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBeanDefinition("e2Handler", BeanDefinitionBuilder.genericBeanDefinition(LotHandler.class)
				.addPropertyValue("listenBeanName", Arrays.asList(listenBeanName)).getBeanDefinition());
		// refresh creates the handler and starts it, which is when it tries to register for its
		// listened name.
		context.refresh();
		return context;
	}

	/** The application's handler: runs the flow of every message it gets. */
	public static class LotHandler extends AbstractBundleEventTemplate {
		/**
		 * Copy-on-write, because execute and notifications may run on threads other than the
		 * asserting one.
		 */
		final List<Object> heard = new CopyOnWriteArrayList<Object>();

		public void onBundleMessage(String className, Object data) {
			heard.add(data);
			execute(new Object[] { data });
		}
	}
}
