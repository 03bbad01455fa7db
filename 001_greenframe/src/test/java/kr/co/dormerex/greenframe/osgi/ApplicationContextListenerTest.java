/*
 * Registers a BundleMessageEventAdaptor with one listener, a BpelProcessManager and a
 * Shutdownable, each of which records its shutdown call in a shared list. It then feeds
 * ApplicationContextListener a refreshed event and a failed event. The refreshed event must record
 * nothing. The failed event must unlisten, shut down the manager and then the Shutdownable, in
 * that order, and finally call System.exit(0). ExitTrap turns that exit into an Exit exception, so
 * the JVM keeps running. The finally block restores the previous security manager and unregisters
 * the three services.
 */
package kr.co.dormerex.greenframe.osgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.dormerex.greenflow.core.BpelProcessManager;
import kr.co.dormerex.greenframe.OsgiTestSupport;
import kr.co.dormerex.greenframe.esb.IListener;
import kr.co.dormerex.greenframe.event.BundleMessageEventAdaptor;

import org.junit.Assume;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceRegistration;
import org.springframework.context.support.StaticApplicationContext;
import org.springframework.osgi.context.event.OsgiBundleContextFailedEvent;
import org.springframework.osgi.context.event.OsgiBundleContextRefreshedEvent;

/**
 * A failed bundle context closes listeners, BPELs and shutdownables and exits; other events are ignored. The exit
 * is caught by a SecurityManager (Java 17 still lets a program set one; later Javas skip that part).
 */
public class ApplicationContextListenerTest {

	/**
	 * Records the order of the shutdown steps; the list is compared as a whole at the end.
	 */
	private final List<String> calls = new ArrayList<String>();

	@Test
	public void aFailedContextClosesListenersBpelsAndShutdownablesThenExitsWithZero() throws Exception {
		BundleMessageEventAdaptor adaptor = new BundleMessageEventAdaptor();
		adaptor.registerListener("l", new IListener() {
			public void listen() {
			}

			public void unListen() {
				calls.add("unListen");
			}
		});
		List<ServiceRegistration> registrations = Arrays.asList(
				OsgiTestSupport.register(null, adaptor, BundleMessageEventAdaptor.class.getName()),
				OsgiTestSupport.register(null, new BpelProcessManager() {
					// Records the call and then delegates, so the real manager still shuts down.
					public synchronized boolean shutdown(long timeoutMillis) throws InterruptedException {
						calls.add("bpel");
						return super.shutdown(timeoutMillis);
					}
				}, BpelProcessManager.class.getName()),
				OsgiTestSupport.register(null, new Shutdownable() {
					public String getName() {
						return "s";
					}

					public void shutdown(int second) {
						calls.add("shutdownable");
					}
				}, Shutdownable.class.getName()));
		// Saved so the finally block can put back whatever manager was installed before.
		SecurityManager none = System.getSecurityManager();
		try {
			ApplicationContextListener listener = new ApplicationContextListener();
			Bundle bundle = OsgiTestSupport.start().getBundle();
			StaticApplicationContext context = new StaticApplicationContext();
			// A refreshed context must trigger none of the shutdown steps.
			listener.onOsgiApplicationEvent(new OsgiBundleContextRefreshedEvent(context, bundle));
			assertTrue(calls.isEmpty());
			try {
				// Installed only after the refreshed event. Where the runtime refuses a security
				// manager it throws UnsupportedOperationException, and Assume then marks the test
				// as skipped rather than failed.
				System.setSecurityManager(new ExitTrap());
			} catch (UnsupportedOperationException e) {
				Assume.assumeNoException("this Java lets no program catch System.exit", e);
			}
			try {
				// The listener's System.exit reaches ExitTrap.checkExit, whose Exit propagates out
				// of this call.
				listener.onOsgiApplicationEvent(new OsgiBundleContextFailedEvent(context, bundle, new IllegalStateException("context failed")));
				fail("no exit");
			} catch (Exit exit) {
				// The exit status is zero even though the context failed.
				assertEquals(0, exit.status);
			}
			assertEquals(Arrays.asList("unListen", "bpel", "shutdownable"), calls);
		} finally {
			// Restored before the services are unregistered, so ExitTrap never outlives the test.
			System.setSecurityManager(none);
			for (ServiceRegistration registration : registrations)
				registration.unregister();
		}
	}

	/**
	 * Extends SecurityException because that is what checkExit may throw; System.exit then
	 * propagates it to its caller instead of halting.
	 */
	static class Exit extends SecurityException {
		final int status;

		Exit(int status) {
			this.status = status;
		}
	}

	/** Allows everything but System.exit, which it turns into an Exit. */
	static class ExitTrap extends SecurityManager {
		/**
		 * Empty bodies allow every other permission check, so installing this manager blocks
		 * nothing but exit.
		 */
		public void checkPermission(Permission perm) {
		}

		public void checkPermission(Permission perm, Object context) {
		}

		/**
		 * Throwing here stops System.exit before the runtime halts.
		 */
		public void checkExit(int status) {
			throw new Exit(status);
		}
	}
}
