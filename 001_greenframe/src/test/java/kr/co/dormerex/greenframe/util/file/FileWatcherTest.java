/*
 * Drives FileWatcher and FileBaseWatcherManager against a temporary folder. Each test changes
 * files on disk, waits for a watcher thread to call the shared listener, and compares the recorded
 * "type name" strings. The watchers run on their own threads, so every check waits with a deadline
 * instead of expecting events at once.
 */
package kr.co.dormerex.greenframe.util.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileWatcherTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Synchronized because watcher threads append to it while the test thread reads its size and
	 * contents.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	private final FileListener listener = new FileListener() {
		public void onFileChanged(FileListenerEvent event) {
			// Records only the event type and the file's base name, e.g. "modify a.bpel", so
			// assertions do not depend on the temporary path.
			events.add(event.getEventType() + " " + new File(event.getFile()).getName());
		}
	};

	/**
	 * Polls every 20 ms until count events have arrived or millis have passed. On timeout it
	 * simply returns, and the assertion that follows reports what was seen.
	 */
	private void waitForEvents(int count, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (events.size() < count && System.currentTimeMillis() < end)
			Thread.sleep(20);
	}

	/** Changes made before the first pass (2 s): modify (newer only), delete, add of the suffix; then stopWatching. */
	@Test
	public void folderWatcherReportsChangesUntilStopped() throws Exception {
		File a = tmp.newFile("a.bpel");
		File b = tmp.newFile("b.bpel");
		File old = tmp.newFile("old.bpel");
		FileWatcher watcher = new FileWatcher(tmp.getRoot().getPath(), ".BPEL", false);
		watcher.setInterval(1);
		watcher.addFileListener(listener);
		// a moves 10 s ahead and must be reported. old moves 10 s back and, as the expected set
		// shows, gives no event.
		a.setLastModified(a.lastModified() + 10000);
		old.setLastModified(old.lastModified() - 10000);
		assertTrue(b.delete());
		tmp.newFile("c.bpel");
		// d.txt lacks the suffix and must never appear.
		tmp.newFile("d.txt");

		waitForEvents(3, 5000);
		// The extra pause lets any surplus event arrive before the comparison against exactly
		// three.
		Thread.sleep(100);
		assertEquals(new HashSet<String>(Arrays.asList("modify a.bpel", "delete b.bpel", "add c.bpel")),
				new HashSet<String>(events));

		// After stopping, e.bpel is created between two waits of more than a second each. The
		// count staying at three shows that no pass ran afterwards.
		watcher.stopWatching();
		Thread.sleep(1200);
		tmp.newFile("e.bpel");
		Thread.sleep(1200);
		assertEquals(3, events.size());
	}

	/** One file as the root of a watcher; a listener added during an event leaves the others notified. */
	@Test
	public void singleFileWatcherNotifiesWhileAListenerIsAdded() throws Exception {
		File file = tmp.newFile("one.bpel");
		// Watches the path of a single file rather than a folder.
		final FileWatcher watcher = new FileWatcher(file.getPath());
		// This listener adds another listener from inside the notification. That must not stop the
		// other listeners from being called in the same pass.
		watcher.addFileListener(new FileListener() {
			public void onFileChanged(FileListenerEvent event) {
				watcher.addFileListener(listener);
			}
		});
		watcher.addFileListener(listener);
		file.setLastModified(file.lastModified() + 10000);
		waitForEvents(1, 5000);
		watcher.stopWatching();
		// Exactly one entry: the shared listener got the event once, and stopping right after the
		// first event keeps later passes from adding more.
		assertEquals(Arrays.asList("modify one.bpel"), events);
	}

	/** One file polled on a timer: each change reported once, a deletion too. */
	@Test
	public void fileBaseWatcherReportsEachChangeOnce() throws Exception {
		File file = tmp.newFile("log4j.properties");
		// The manager is a singleton. This starts monitoring one file with interval 20 and the
		// shared listener.
		FileBaseWatcherManager.getInstance().startFileMonitor(20, file.getPath(), listener);
		try {
			Thread.sleep(100);
			// An unchanged file gives no event after monitoring begins.
			assertTrue(events.isEmpty());
			file.setLastModified(file.lastModified() + 10000);
			waitForEvents(1, 2000);
			Thread.sleep(100);
			// This watcher names the type "Modified", unlike FileWatcher's "modify".
			assertEquals(Arrays.asList("Modified log4j.properties"), events);
			assertTrue(file.delete());
			waitForEvents(2, 2000);
			// Deletion yields a second event. Only the count is checked, not the event's type.
			assertEquals(2, events.size());
		} finally {
			// Cancelled in finally so the singleton does not keep monitoring into other tests.
			FileBaseWatcherManager.getInstance().cancel();
		}
	}
}
