/*
 * Exercises FileUtil on a temporary folder. It writes files, creating folders on the way, and
 * lists them by suffix on disk. It then lists the same folder again through an OSGi bundle
 * installed by reference from that folder, so suffix matching must agree on both paths.
 */
package kr.co.dormerex.greenframe.util.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kr.co.dormerex.greenframe.OsgiTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.springframework.util.FileCopyUtils;

public class FileUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Set<String> names(List<File> files) {
		Set<String> names = new HashSet<String>();
		for (File file : files)
			names.add(file.getName());
		return names;
	}

	private static Set<String> set(String... names) {
		return new HashSet<String>(Arrays.asList(names));
	}

	/** A folder on disk and the same folder inside a (directory) bundle, suffix matched ignoring case. */
	@Test
	public void listsFilesBySuffixOnDiskAndInBundle() throws Exception {
		File root = tmp.getRoot();
		File bpel = new File(root, "bpel");
		// The bpel folder does not exist yet, so writeFile has to create it before it can report
		// true.
		assertTrue(FileUtil.writeFile(bpel.getPath(), "a.bpel", "A"));
		assertTrue(FileUtil.writeFile(new File(bpel, "sub").getPath(), "b.BPEL", "B"));
		// Writing the shorter "C" over "a longer text" must leave exactly "C". That shows the old
		// content is truncated, not overwritten in place.
		FileUtil.writeStringToFile(new File(bpel, "c.txt"), "a longer text", null);
		FileUtil.writeStringToFile(new File(bpel, "c.txt"), "C", null);
		assertEquals("C", FileCopyUtils.copyToString(new FileReader(new File(bpel, "c.txt"))));
		// c.txt is a plain file, so using it as a folder fails, and writeFile returns false
		// instead of throwing.
		assertFalse(FileUtil.writeFile(new File(bpel, "c.txt").getPath(), "d.bpel", "D"));

		// ".BPEL" matches "a.bpel" ignoring case. Without recursion, sub/b.BPEL stays out.
		assertEquals(set("a.bpel"), names(FileUtil.getFileList(bpel, ".BPEL", false)));
		assertEquals(set("a.bpel", "b.BPEL"), names(FileUtil.getFileList(bpel, ".bpel", true)));
		// A file given as the root is returned itself when it matches. A suffix with no dot,
		// "TXT", still matches "c.txt".
		assertEquals(set("c.txt"), names(FileUtil.getFileList(new File(bpel, "c.txt"), "TXT", true)));

		// The nanoTime in the symbolic name keeps each run's bundle distinct within the shared
		// framework.
		FileUtil.writeFile(new File(root, "META-INF").getPath(), "MANIFEST.MF",
				"Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: files." + System.nanoTime() + "\n");
		// A "reference:" install reads the folder in place, so the bundle's entries are exactly
		// the files just written.
		Bundle bundle = OsgiTestSupport.start().installBundle("reference:" + root.toURI());
		try {
			assertEquals(set("a.bpel", "b.BPEL"), names(FileUtil.getFileList(bundle, "bpel", ".bpel", true)));
			assertEquals(Collections.singletonList("a.bpel"), FileUtil.getFileNameList(bundle, "bpel", ".bpel", false));
			assertEquals(Collections.singletonList("c.txt"), FileUtil.getFileNameList(bundle, "bpel/c.txt", ".TXT", false));
			// A path that is absent from the bundle gives an empty list, not an error.
			assertTrue(FileUtil.getFileNameList(bundle, "missing", ".bpel", true).isEmpty());
		} finally {
			// Uninstalling in finally keeps this bundle out of the shared framework even when an
			// assertion fails.
			bundle.uninstall();
		}
	}
}
