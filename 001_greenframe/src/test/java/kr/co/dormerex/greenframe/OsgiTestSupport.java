/*
 * Starts or adopts one Equinox framework for the whole test JVM and caches its system
 * BundleContext, so every test that calls start or register shares one framework and one
 * BundleUtil context. register builds the service properties Spring DM would give an exported bean
 * and goes through start, so it works even before any explicit start.
 */
package kr.co.dormerex.greenframe;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import kr.co.dormerex.greenframe.util.bundle.BundleUtil;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Starts one embedded Equinox for the test JVM, hands its system BundleContext to BundleUtil and
 * registers services the way Spring DM exports beans (with the bean name property).
 */
public class OsgiTestSupport {

	public static final String BEAN_NAME = "org.springframework.osgi.bean.name";

	private static BundleContext context;

	public static synchronized BundleContext start() throws Exception {
		// Later calls return the cached context; synchronized keeps two threads from both starting
		// a framework.
		if (context != null)
			return context;
		// When Equinox is already running in this JVM, its system bundle context is reused instead
		// of starting a second framework.
		if (EclipseStarter.isRunning()) {
			context = EclipseStarter.getSystemBundleContext();
		} else {
			// nanoTime in the directory name gives each run its own configuration and instance
			// areas, and osgi.clean discards any cached state there.
			File area = new File(System.getProperty("java.io.tmpdir"), "greenframe-test-osgi-" + System.nanoTime());
			Map<String, String> props = new HashMap<String, String>();
			props.put("osgi.configuration.area", new File(area, "configuration").getAbsolutePath());
			props.put("osgi.instance.area", new File(area, "instance").getAbsolutePath());
			props.put("osgi.clean", "true");
			props.put("eclipse.ignoreApp", "true");
			props.put("osgi.noShutdown", "true");
			// Boot delegation of every package, with the application loader as parent, lets bundle
			// code load classes from the test's class path.
			props.put("org.osgi.framework.bootdelegation", "*");
			props.put("osgi.parentClassloader", "app");
			EclipseStarter.setInitialProperties(props);
			context = EclipseStarter.startup(new String[0], null);
		}
		System.setProperty("greenframe.serviceLookupTimeout", "200");
		BundleUtil.setBundleContext(context);
		return context;
	}

	public static ServiceRegistration register(String beanName, Object service, String... classNames) throws Exception {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		if (beanName != null)
			props.put(BEAN_NAME, beanName);
		// With no class names the service is registered under its concrete class name only; a null
		// beanName leaves the bean name property out.
		if (classNames.length == 0)
			classNames = new String[] { service.getClass().getName() };
		return start().registerService(classNames, service, props);
	}
}
