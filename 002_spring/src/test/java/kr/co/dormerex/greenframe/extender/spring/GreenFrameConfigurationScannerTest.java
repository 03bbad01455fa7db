/*
 * Runs GreenFrameConfigurationScanner against bundles installed into one Equinox framework shared
 * by the JVM. The scanner reads the Spring-Context header and resolves ${...} placeholders from
 * system properties. It turns a greenFrame: location into file: URLs of a disk folder's XML files,
 * or into an osgibundle: pattern when the folder exists only in the bundle. It also loads
 * properties files found with the locations into system properties. Each test builds its files
 * under a fresh temporary root, and the @After method uninstalls the bundle and clears the
 * properties set.
 */
package kr.co.dormerex.greenframe.extender.spring;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.After;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * H8: the extender's scanner over real Equinox bundles, one from a jar and one from a folder.
 */
public class GreenFrameConfigurationScannerTest {

	/**
	 * nanoTime keeps each test's folder apart, since JUnit creates a new instance for every test
	 * method.
	 */
	private final File root = new File(System.getProperty("java.io.tmpdir"), "greenframe-scanner-" + System.nanoTime());
	private final GreenFrameConfigurationScanner scanner = new GreenFrameConfigurationScanner();
	/**
	 * Set only after a successful install, so uninstall skips it when a test failed earlier.
	 */
	private Bundle bundle;

	@After
	public void uninstall() throws Exception {
		if (bundle != null)
			bundle.uninstall();
		// Both the loaded values and the tests' placeholders are JVM-wide system properties.
		// Clearing them keeps one test's values from satisfying another test's assertions.
		for (String key : new String[] { "gf.test.dir", "gf.test.name", "gf.test.folder", "gf.test.bundle", "gf.test.fallback", "gf.test.spring", "gf.test.root" })
			System.clearProperty(key);
	}

	@Test
	public void greenFrameLocationsGiveTheFolderXmlFilesAndLoadItsPropertiesOthersPassThrough() throws Exception {
		File dir = new File(root, "conf");
		// a.xml and B.XML are expected, because the .xml match ignores case. notes.txt and
		// sub/c.xml are not, so the folder is not searched recursively.
		write(new File(dir, "a.xml"), "<beans/>");
		write(new File(dir, "B.XML"), "<beans/>");
		write(new File(dir, "notes.txt"), "");
		write(new File(dir, "sub/c.xml"), "<beans/>");
		// Its gf.test.folder value must turn up as a system property after scanning.
		write(new File(dir, "app.properties"), "gf.test.folder=from folder");
		// These two values feed the ${gf.test.dir} and ${gf.test.name} placeholders in the header
		// below.
		System.setProperty("gf.test.dir", dir.getPath());
		System.setProperty("gf.test.name", "app");
		File jar = new File(root, "app.jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		try {
			entry(out, "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: gf.test.jar\n"
					+ "Spring-Context: greenFrame:${gf.test.dir}/*.xml, META-INF/ctx/${gf.test.name}.xml, greenFrame:META-INF/gf/*.xml, root.xml\n");
			entry(out, "META-INF/ctx/app.xml", "<beans/>");
			// It sits beside META-INF/ctx/app.xml, so its value is expected to load.
			entry(out, "META-INF/ctx/app.properties", "gf.test.bundle=from bundle");
			// Loaded from the in-bundle folder that the greenFrame: location fell back to.
			entry(out, "META-INF/gf/fallback.properties", "gf.test.fallback=from bundle folder");
			// Paired with root.xml at the bundle root.
			entry(out, "root.properties", "gf.test.root=from bundle root");
		} finally {
			out.close();
		}
		// Installed from the jar's file URI, so the bundle's entries come from the jar written
		// above.
		bundle = context().installBundle(jar.toURI().toString());

		String[] locations = scanner.getConfigurations(bundle);

		// Compared as sets, so the order of the locations is not checked.
		assertEquals(new HashSet<String>(Arrays.asList("file:" + new File(dir, "a.xml").getAbsolutePath(), "file:" + new File(dir, "B.XML").getAbsolutePath(),
				"META-INF/ctx/app.xml", "osgibundle:META-INF/gf/*.xml", "root.xml")), new HashSet<String>(Arrays.asList(locations)));
		assertEquals("from folder", System.getProperty("gf.test.folder"));
		assertEquals("from bundle", System.getProperty("gf.test.bundle"));
		assertEquals("from bundle folder", System.getProperty("gf.test.fallback"));
		assertEquals("from bundle root", System.getProperty("gf.test.root")); // a location with no slash

	}

	@Test
	public void noHeaderGivesTheBundleSpringFolderWhenItHasXmlFiles() throws Exception {
		write(new File(root, "META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: gf.test.dir\n");
		write(new File(root, "META-INF/spring/spring.properties"), "gf.test.spring=from spring folder");
		bundle = context().installBundle("reference:" + root.toURI());
		// With only a properties file in META-INF/spring the result is empty, yet that file is
		// still loaded.
		assertEquals(0, scanner.getConfigurations(bundle).length);
		assertEquals("from spring folder", System.getProperty("gf.test.spring"));

		// The file is added after install. The reference: install reads the folder live, so the
		// next scan sees it.
		write(new File(root, "META-INF/spring/app.xml"), "<beans/>");
		// Once an XML file exists, the scanner returns a single pattern covering the folder.
		assertArrayEquals(new String[] { "osgibundle:/META-INF/spring/*.xml" }, scanner.getConfigurations(bundle));
	}

	/**
	 * Starts Equinox once per JVM and otherwise returns the running framework's system context.
	 * Locking on EclipseStarter keeps two callers from both starting it.
	 */
	private static BundleContext context() throws Exception {
		synchronized (EclipseStarter.class) {
			if (EclipseStarter.isRunning())
				return EclipseStarter.getSystemBundleContext();
			// A fresh configuration area together with osgi.clean means no bundles cached by an
			// earlier run are restored.
			File area = new File(System.getProperty("java.io.tmpdir"), "greenframe-test-osgi-" + System.nanoTime());
			Map<String, String> props = new HashMap<String, String>();
			props.put("osgi.configuration.area", new File(area, "configuration").getAbsolutePath());
			props.put("osgi.clean", "true");
			// ignoreApp starts the framework without an Eclipse application, and noShutdown keeps
			// it running after startup returns.
			props.put("eclipse.ignoreApp", "true");
			props.put("osgi.noShutdown", "true");
			// Boot delegation of every package, with the application class loader as parent, lets
			// bundles see the classes on the test classpath.
			props.put("org.osgi.framework.bootdelegation", "*");
			props.put("osgi.parentClassloader", "app");
			EclipseStarter.setInitialProperties(props);
			return EclipseStarter.startup(new String[0], null);
		}
	}

	/**
	 * Writes one jar entry holding the given text in UTF-8.
	 */
	private static void entry(JarOutputStream out, String name, String text) throws Exception {
		out.putNextEntry(new ZipEntry(name));
		out.write(text.getBytes("UTF-8"));
		out.closeEntry();
	}

	private static void write(File file, String text) throws Exception {
		// Creates missing parent folders so nested paths such as sub/c.xml can be written
		// directly. An existing file is overwritten.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
