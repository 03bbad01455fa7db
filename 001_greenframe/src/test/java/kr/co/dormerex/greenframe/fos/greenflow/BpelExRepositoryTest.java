/*
 * Exercises BpelExRepository against real files in a fresh temporary folder and a framework
 * started by OsgiTestSupport. The first test covers loading, the file watcher, reload and
 * shutdown. The second covers reading a root path out of a bundle. setUp attaches a LogCapture to
 * the repository's class so its log lines can be searched, and tearDown detaches it. The
 * repository helper wires every repository the same way, so the tests differ only in where the
 * .bpel files come from.
 */
package kr.co.dormerex.greenframe.fos.greenflow;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import kr.co.dormerex.greenflow.core.BpelProcessManager;
import kr.co.dormerex.greenflow.core.activity.BpelProcess;
import kr.co.dormerex.greenframe.OsgiTestSupport;
import kr.co.dormerex.greenframe.util.file.FileListenerEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class BpelExRepositoryTest {
	private File dir;
	private LogCapture log;

	@Before
	public void setUp() {
		// The nanoTime suffix gives each test its own folder, so files from earlier runs never
		// show up here; those files are removed only when the JVM exits.
		dir = new File(System.getProperty("java.io.tmpdir"), "gf-bpels-" + System.nanoTime());
		log = new LogCapture(BpelExRepository.class);
	}

	@After
	public void tearDown() {
		log.close();
	}

	/**
	 * The .bpel files of the root path list (${...} resolved, inner folders) are read and a broken one is
	 * counted; the watcher adds, reloads (a failed file too) and removes processes; reload
	 * reads them again; shutdown stops the watchers.
	 */
	@Test
	public void readsFoldersAndFollowsChanges() throws Exception {
		File a = write("A.bpel", process("A"));
		write("inner/B.BPEL", process("B"));
		File bad = write("Bad.bpel", "<process>");
		write("notes.txt", process("N"));
		// The root path list entry refers to this property through ${gf.test.bpelDir}, so it must
		// be set before init resolves the path.
		System.setProperty("gf.test.bpelDir", dir.getPath());
		BpelExRepository repository = repository(null, "gf.test", OsgiTestSupport.start());
		repository.setUseBpelsInInnerDirs(true);
		repository.setWatchInterval(1);
		repository.setBpelRootPathList(new ArrayList<String>(Arrays.asList("${gf.test.bpelDir}")));
		repository.init();

		Map<String, BpelProcess> processes = repository.getRegisteredBpelProcesses();
		// The map is keyed by file name. B.BPEL is found in its inner folder despite the
		// upper-case extension, and notes.txt is skipped even though its content is a valid
		// process.
		assertEquals(names("A.bpel", "B.BPEL"), processes.keySet());
		// Total=3 counts A, B and Bad; Fail=1 is Bad.bpel, whose single element is never closed.
		assertNotNull(log.find("Completed reading 2 Bpel files. Total=3, Fail=1"));
		assertNotNull(log.find("Failed Bpel files : " + bad.getAbsolutePath()));

		// a change the watcher would report, but the file is not newer: kept as loaded
		BpelProcess loadedA = processes.get("A.bpel");
		// The event is fed in directly. A.bpel has not changed on disk since it was loaded, so the
		// same BpelProcess object stays in the map.
		repository.onFileChanged(new FileListenerEvent(a.getPath(), "modify"));
		assertSame(loadedA, processes.get("A.bpel"));

		write("C.bpel", process("C"));
		// Moving lastModified 2 s ahead makes these files newer than what was loaded, so the
		// watcher reloads them. Bad.bpel now parses and joins the map, which shows that a file
		// that failed before is retried.
		write("Bad.bpel", process("Bad")).setLastModified(System.currentTimeMillis() + 2000);
		write("A.bpel", process("A")).setLastModified(System.currentTimeMillis() + 2000);
		assertTrue(new File(dir, "inner/B.BPEL").delete());
		// The watcher runs on its own thread at a 1-second interval, so this polls for up to 6 s.
		// It stops as soon as the map holds A, C and Bad and A's object has been replaced.
		long end = System.currentTimeMillis() + 6000;
		while (!(processes.keySet().equals(names("A.bpel", "C.bpel", "Bad.bpel")) && processes.get("A.bpel") != loadedA)
				&& System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertEquals(names("A.bpel", "C.bpel", "Bad.bpel"), processes.keySet());
		assertNotSame(loadedA, processes.get("A.bpel"));

		repository.reload();
		assertEquals(names("A.bpel", "C.bpel", "Bad.bpel"), processes.keySet());
		repository.shutdown(); // the watchers stop with it
		write("D.bpel", process("D"));
		// Waits past two watch intervals, so a watcher still running would have picked up D.bpel
		// by now.
		Thread.sleep(2500);
		assertFalse(processes.containsKey("D.bpel"));
		repository.removeAll();
		assertTrue(processes.isEmpty());
	}

	/**
	 * A root path that is not on disk is read from the named bundle's folder, and from this bundle's own
	 * entries (BundleUtil.getBundleBpels) when no bundle has that name.
	 */
	@Test
	public void readsFromTheBundle() throws Exception {
		// A minimal manifest turns the folder into a bundle named gf.test.bpels. It is installed
		// by reference, so its files are read in place.
		write("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: gf.test.bpels\n\n");
		write("META-INF/bpels/X.bpel", process("X"));
		write("META-INF/bpels/Broken.bpel", "<process");
		BundleContext system = OsgiTestSupport.start();
		Bundle bundle = system.installBundle("reference:" + dir.toURI());
		try {
			bundle.start();
			BpelExRepository byName = repository("/META-INF/bpels", "gf.test.bpels", system);
			byName.init();
			assertEquals(names("X.bpel"), byName.getRegisteredBpelProcesses().keySet());

			// No bundle is named no.such.bundle, so the repository falls back to the entries of
			// the bundle whose context it was given.
			BpelExRepository own = repository("/META-INF/bpels", "no.such.bundle", bundle.getBundleContext());
			own.init();
			assertEquals(names("X.bpel"), own.getRegisteredBpelProcesses().keySet());
			// Broken.bpel lacks its closing bracket, so of the two files found one fails.
			assertNotNull(log.find("Total=2, Fail=1"));
		} finally {
			// Uninstalling in finally keeps the bundle from staying installed in the shared
			// framework when an assertion fails.
			bundle.uninstall();
		}
	}

	/**
	 * A single root path also turns watching off, so bundle-based repositories start no watcher.
	 * Without one, the caller sets the root path list itself and watching keeps its default.
	 */
	private BpelExRepository repository(String rootPath, String symbolicName, BundleContext context) {
		BpelExRepository repository = new BpelExRepository();
		repository.setBpelProcessManager(new BpelProcessManager());
		repository.setBundleSymbolicNameList(new ArrayList<String>(Arrays.asList(symbolicName)));
		repository.setBundleContext(context);
		if (rootPath != null) {
			repository.setBpelRootPath(rootPath);
			repository.setBpelWatch(false);
		}
		return repository;
	}

	private static String process(String name) {
		return "<process name=\"" + name + "\"><sequence name=\"main\"/></process>";
	}

	private static HashSet<String> names(String... names) {
		return new HashSet<String>(Arrays.asList(names));
	}

	/** Writes the file; it and its new folders go when the JVM ends (a watcher looks at them till then). */
	private File write(String path, String text) throws Exception {
		File file = new File(dir, path);
		mkdir(file.getParentFile());
		file.deleteOnExit();
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
		return file;
	}

	/**
	 * Each missing parent is created and registered for deletion before its child. deleteOnExit
	 * removes in reverse order of registration, so children go before the folders that hold them.
	 */
	private static void mkdir(File folder) {
		if (!folder.exists()) {
			mkdir(folder.getParentFile());
			folder.mkdir();
			folder.deleteOnExit();
		}
	}
}
