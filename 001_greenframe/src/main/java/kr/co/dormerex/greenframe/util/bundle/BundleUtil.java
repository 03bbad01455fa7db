/*
 * Every method works through one static BundleContext, so setBundleContext must run before any
 * lookup. Immediate lookups use getServiceReferences and getService and take the first matching
 * reference. Waiting lookups use a ServiceTracker in waitFor. The entry helpers turn bundle
 * entries into files or streams, and getBundleBpels walks one folder to parse BPEL documents.
 */
package kr.co.dormerex.greenframe.util.bundle;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.baseadaptor.BaseData;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.eclipse.osgi.framework.internal.core.AbstractBundle;
import org.eclipse.osgi.framework.internal.core.FrameworkCommandProvider;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.w3c.dom.Document;

import xutil4j.xml.DomUtils;

/**
 * Static access to the OSGi service registry and to bundle entries, through the BundleContext the
 * bundle's start hands over. Lookups by bean name use the property Spring DM puts on exported beans.
 */
public class BundleUtil {
	private static Log log = LogFactory.getLog(BundleUtil.class);

	private static final String BEAN_NAME_PROPERTY = "org.springframework.osgi.bean.name";

	/**
	 * Null until setBundleContext runs, and every lookup dereferences it.
	 */
	private static BundleContext bundleContext;

	public static void setBundleContext(BundleContext context) {
		bundleContext = context;
	}

	/**
	 * The service whose bean name property equals beanName, or null.
	 */
	public static Object getServiceByBeanName(String beanName) {
		// A null class name matches services of any class, so only the bean name filter selects.
		return getService(getServiceReferences(null, beanNameFilter(beanName)));
	}

	/**
	 * Like getServiceByBeanName, but waits up to greenframe.serviceLookupTimeout milliseconds
	 * for the service to be registered.
	 */
	public static Object waitForServiceByBeanName(String beanName) {
		try {
			// The bean name goes into the filter unescaped, so a name with an unbalanced
			// parenthesis makes createFilter fail. That failure is rethrown as
			// IllegalArgumentException.
			return waitFor(new ServiceTracker(bundleContext, bundleContext.createFilter(beanNameFilter(beanName)), null));
		} catch (InvalidSyntaxException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * A service registered under className, waiting up to greenframe.serviceLookupTimeout
	 * milliseconds; null when none comes.
	 */
	public static Object waitForService(String className) {
		return waitFor(new ServiceTracker(bundleContext, className, null));
	}

	/**
	 * Every service registered under className, or null when there is none.
	 */
	public static Object[] getServices(String className) {
		ServiceReference[] refs = getServiceReferences(className, null);
		if (refs == null)
			return null;
		Object[] services = new Object[refs.length];
		for (int i = 0; i < refs.length; i++) {
			// A service unregistered after the lookup comes back as a null element.
			services[i] = bundleContext.getService(refs[i]);
		}
		return services;
	}

	public static Object getBundleServiceClass(Class clazz) {
		return getService(getServiceReferences(clazz.getName(), null));
	}

	public static Bundle getBundle(Bundle[] bundles, String symbolicName) {
		for (Bundle bundle : bundles) {
			// Calling equals on the argument lets bundles without a symbolic name be skipped. When
			// several versions share the name, the first in the array wins.
			if (symbolicName.equals(bundle.getSymbolicName()))
				return bundle;
		}
		return null;
	}

	public static File getBundleResource(Bundle bundle, String path) {
		return getBundleResourceFile(bundle, path);
	}

	/**
	 * The entry as a file on disk: Equinox's BundleFile gives a directory bundle's own file, and
	 * extracts a jar bundle's entry (a folder with its content) to its storage area. Works only
	 * for Equinox bundles. Null when the bundle has no such entry.
	 */
	public static File getBundleResourceFile(Bundle bundle, String path) {
		if (bundle.getEntry(path) == null)
			return null;
		BaseData baseData = (BaseData) ((AbstractBundle) bundle).getBundleData();
		return baseData.getBundleFile().getFile(path, false);
	}

	/**
	 * The entry's stream, or null when there is no such entry or it cannot be opened.
	 */
	public static InputStream getBundleResourceInputStream(Bundle bundle, String path) {
		URL url = bundle.getEntry(path);
		if (url == null)
			return null;
		try {
			// The caller owns the returned stream and must close it.
			return url.openStream();
		} catch (IOException e) {
			log.error(e, e);
			return null;
		}
	}

	/**
	 * Parses the .bpel entries (suffix in any case) directly under path in the bundle, namespace
	 * aware. Each found entry is added to all; the path of each one that fails to parse is added
	 * to failed.
	 */
	public static List<Document> getBundleBpels(Bundle bundle, String path, List<File> all, List<String> failed) {
		List<Document> docs = new ArrayList<Document>();
		// false limits the search to path itself, without subfolders, and findEntries returns null
		// when nothing matches.
		Enumeration entries = bundle.findEntries(path, "*", false);
		while (entries != null && entries.hasMoreElements()) {
			String entry = ((URL) entries.nextElement()).getPath();
			// Lowercasing first means "A.BPEL" and "a.bpel" both match.
			if (!entry.toLowerCase().endsWith(".bpel"))
				continue;
			File file = getBundleResourceFile(bundle, entry);
			// Each file is recorded before parsing, so all also lists the ones that then fail.
			all.add(file);
			try {
				docs.add(DomUtils.load(file.getPath(), true));
			} catch (Exception e) {
				failed.add(entry);
				log.error("Failed reading bpel file. [" + entry + "]", e);
			}
		}
		return docs;
	}

	/**
	 * Equinox's own console commands (shutdown, close, ...), or null.
	 */
	public static FrameworkCommandProvider getFrameworkCommandProvider() {
		ServiceReference[] refs = getServiceReferences(CommandProvider.class.getName(), null);
		for (int i = 0; refs != null && i < refs.length; i++) {
			Object service = bundleContext.getService(refs[i]);
			// The hold that getService takes is kept for the match and released for every other
			// reference.
			if (service instanceof FrameworkCommandProvider)
				return (FrameworkCommandProvider) service;
			bundleContext.ungetService(refs[i]);
		}
		return null;
	}

	private static String beanNameFilter(String beanName) {
		return "(" + BEAN_NAME_PROPERTY + "=" + beanName + ")";
	}

	private static ServiceReference[] getServiceReferences(String className, String filter) {
		try {
			// Returns null, not an empty array, when nothing matches, and the callers check for
			// that.
			return bundleContext.getServiceReferences(className, filter);
		} catch (InvalidSyntaxException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	private static Object getService(ServiceReference[] refs) {
		// Among several matches, the registry decides which reference comes first.
		return refs == null ? null : bundleContext.getService(refs[0]);
	}

	/**
	 * The tracker's own hold on the service ends with close; the caller's hold is a getService of
	 * its own.
	 */
	private static Object waitFor(ServiceTracker tracker) {
		tracker.open();
		try {
			// Long.getLong falls back to 10000 when the property is missing or not a number. A
			// value of 0 makes waitForService wait without limit, and a negative value makes it
			// throw IllegalArgumentException.
			long timeout = Long.getLong(greenFrameProperties.SERVICE_LOOKUP_TIMEOUT, 10000L).longValue();
			// The tracker sees services only after open, so the wait follows it. A null from
			// waitForService means the timeout passed with no service.
			ServiceReference ref = tracker.waitForService(timeout) == null ? null : tracker.getServiceReference();
			return ref == null ? null : bundleContext.getService(ref);
		} catch (InterruptedException e) {
			// An interrupted wait gives null, just like a timeout.
			log.warn("Interrupted while waiting for a service", e);
			return null;
		} finally {
			// close runs on every path, including the interrupted one.
			tracker.close();
		}
	}
}
