/*
 * Builds a throwaway bundle jar holding only a JBoss Cache XML file, installs and starts it in the
 * shared Equinox, and drives a CacheManager wired with that bundle's context and a Spring context.
 * Before each test an appender is attached to the cache loggers so assertions check rendered log
 * messages; after each test the bundle is uninstalled and the loggers reset. The tests show how
 * the setters override the file's settings and which listed classes end up in the cache.
 */
package kr.co.dormerex.greenframe.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import kr.co.dormerex.greenframe.OsgiTestSupport;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceRegistration;
import org.springframework.context.support.StaticApplicationContext;

/**
 * CacheManager as a Spring bean of a bundle whose jar holds META-INF/cache/reply-sync-service.xml, in an
 * embedded Equinox. The cache's settings and FrameCacheListener's events are read from the log.
 */
public class CacheManagerTest {

	/**
	 * Has a singleton bean named after its simple name in the first test's context.
	 */
	public static class Counter {
	}

	/**
	 * Exported as an OSGi service under its class name, with no bean name property.
	 */
	public static class Registry {
	}

	/**
	 * Has neither a bean nor a service in either test.
	 */
	public static class Unbound {
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Copy-on-write so appends from any logging thread and the test's reads never conflict.
	 */
	private final List<String> logged = new CopyOnWriteArrayList<String>();

	private final AppenderSkeleton appender = new AppenderSkeleton() {
		protected void append(LoggingEvent event) {
			// Keeps only the rendered message text, so assertions compare whole messages without
			// any layout.
			logged.add(event.getRenderedMessage());
		}

		public void close() {
		}

		public boolean requiresLayout() {
			return false;
		}
	};

	private Bundle bundle;

	@Before
	public void setUp() throws Exception {
		// INFO on both loggers makes the start, stop and event messages reach the appender
		// whatever the global log4j settings are.
		for (String name : new String[] { "org.jboss.cache", "kr.co.dormerex.greenframe.cache" }) {
			Logger.getLogger(name).setLevel(Level.INFO);
			Logger.getLogger(name).addAppender(appender);
		}
		File jar = tmp.newFile("cache-app.jar");
		Manifest mf = new Manifest();
		mf.getMainAttributes().putValue("Manifest-Version", "1.0");
		mf.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
		// nanoTime keeps the symbolic name unique for each test's bundle in the shared framework.
		mf.getMainAttributes().putValue("Bundle-SymbolicName", "cache.app." + System.nanoTime());
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf);
		// The file sets clusterName fromXml, replTimeout 15000 and stateRetrieval timeout 20000;
		// the tests show which of these the setters replace.
		out.putNextEntry(new JarEntry("META-INF/cache/reply-sync-service.xml"));
		out.write(("<jbosscache><clustering clusterName=\"fromXml\"/><sync replTimeout=\"15000\"/>"
				+ "<stateRetrieval timeout=\"20000\"/></jbosscache>").getBytes("UTF-8"));
		out.close();
		// Installing from the jar's file URI and starting the bundle gives it an active
		// BundleContext for the manager.
		bundle = OsgiTestSupport.start().installBundle(jar.toURI().toString());
		bundle.start();
	}

	@After
	public void tearDown() throws Exception {
		bundle.uninstall();
		for (String name : new String[] { "org.jboss.cache", "kr.co.dormerex.greenframe.cache" }) {
			// A null level makes the loggers inherit their level again, undoing setUp for later
			// tests.
			Logger.getLogger(name).setLevel(null);
			Logger.getLogger(name).removeAppender(appender);
		}
	}

	/**
	 * Wires the manager before init: bundle context, application context and the class names to
	 * load.
	 */
	private CacheManager manager(StaticApplicationContext ac, List<String> classNames) {
		CacheManager cm = new CacheManager();
		cm.setBundleContext(bundle.getBundleContext());
		cm.setApplicationContext(ac);
		cm.setClassNameList(classNames);
		return cm;
	}

	@Test
	public void initRegistersListedClassesAndServesData() throws Exception {
		StaticApplicationContext ac = new StaticApplicationContext();
		ac.registerSingleton("Counter", Counter.class);
		ac.refresh();
		Registry registry = new Registry();
		ServiceRegistration reg = OsgiTestSupport.register(null, registry, Registry.class.getName());
		// The cluster name below holds the placeholder ${gf9.env}, so with this property
		// gf-${gf9.env} is logged as gf-test.
		System.setProperty("gf9.env", "test");
		try {
			// The empty name and the unknown class are listed to show that init skips them without
			// failing; Counter has a bean and Registry a service.
			CacheManager cm = manager(ac, Arrays.asList("", "no.such.Clazz", Counter.class.getName(), Registry.class.getName()));
			cm.setClusterName("gf-${gf9.env}");
			// 500 replaces the file's replTimeout of 15000, while stateRetrievalTimeout keeps the
			// file's 20000, as the logged line shows.
			cm.setSyncReplTimeout(500);
			cm.init();
			assertTrue(logged.toString(), logged.contains(
					"Cache started (local only): cluster gf-test, syncReplTimeout 500, stateRetrievalTimeout 20000"));
			assertTrue(logged.contains("Cache has started"));
			assertSame(ac.getBean("Counter"), cm.readData(Counter.class.getName()));
			assertTrue(cm.isExist(Registry.class));
			// The service entry is read with a leading slash, the node path form also seen in the
			// /StringBuilder event message.
			assertSame(registry, cm.readData("/" + Registry.class.getName()));

			StringBuilder data = new StringBuilder("x");
			// The written object is then read back under StringBuilder, its class's simple name,
			// and the listener logs an event for node /StringBuilder.
			assertTrue(cm.writeData(data));
			assertSame(data, cm.readData("StringBuilder"));
			assertTrue(logged.contains("An event on node /StringBuilder has occured"));
			// removeData returns the removed object, after which the key reads as null.
			assertSame(data, cm.removeData("StringBuilder"));
			assertNull(cm.readData("StringBuilder"));

			// After close even the entries loaded by init read as null.
			cm.close();
			assertTrue(logged.contains("Cache has stopped"));
			assertNull(cm.readData(Counter.class.getName()));
		} finally {
			// Done in finally so a failing assertion does not leak the service or the property
			// into the other test.
			reg.unregister();
			System.clearProperty("gf9.env");
		}
	}

	/** No cluster name gives "greenTrack", zero timeouts keep the file's; a class with no bean or service is left out. */
	@Test
	public void defaultsAndUnboundClass() throws Exception {
		StaticApplicationContext ac = new StaticApplicationContext();
		ac.refresh();
		// Cleared so no clusterName system property can affect the default expected below.
		System.clearProperty("clusterName");
		CacheManager cm = manager(ac, Collections.singletonList(Unbound.class.getName()));
		cm.init();
		// With no setters called, the cluster is greenTrack rather than the file's fromXml, while
		// both timeouts are the file's 15000 and 20000.
		assertTrue(logged.toString(), logged.contains(
				"Cache started (local only): cluster greenTrack, syncReplTimeout 15000, stateRetrievalTimeout 20000"));
		assertFalse(cm.isExist(Unbound.class));
		cm.close();
	}
}
