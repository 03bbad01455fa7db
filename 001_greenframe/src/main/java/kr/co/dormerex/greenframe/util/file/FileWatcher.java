package kr.co.dormerex.greenframe.util.file;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A Thread that allows watching of a File Directory and registered FileListeners.
 * 
 *
 */
public class FileWatcher extends Thread  {

	private static Log log = LogFactory.getLog(FileWatcher.class);

	private String _watchRootDir = null;

	private String _filterName = null; // file name suffix filter

	private boolean _watchInnerDirs = false;

	/**
	 * run() loops only while this field holds the running thread. Clearing or replacing it ends
	 * the loop after the current pass. volatile makes the change visible to that thread.
	 */
	private volatile Thread _Watcher = null;

	private List _FileListenerList = null;

	private Map _FileMap = null;

	/**
	 * Default of 2000 ms until setInterval is called. It is read on each pass, so a new value
	 * applies to a later sleep.
	 */
	private int _Interval = 2000; // check interval in milliseconds

	/**
	 * False while checkFiles is scanning. It is reset in finally, so an exception does not leave
	 * it false.
	 */
	public boolean checkActionFlag = true;

	// constructor
	public FileWatcher(String fileName) throws Exception {
		super.setName("FileWatcher");

		if (fileName == null) {
			log.error("FileName cannot be <null>");
			throw new NullPointerException("dirName cannot be <null>");
		}

		// The single file is watched as its own root, with an empty suffix that matches it.
		_watchRootDir = fileName;
		_filterName = "";

		try {

			_FileMap = new HashMap();
			_FileMap.put(new File(fileName).getAbsolutePath(), new File(fileName).lastModified());

			_FileListenerList = new Vector();
			start();

		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * @param aDirName -
	 *            Directory that should be watched
	 * @param aExtension -
	 *            file name suffix to watch
	 * @param watchInnerDirs -
	 *            whether include subDirectories or not <br>
	 * @throws Exception -
	 *             If dir cannot be <null>
	 */
	public FileWatcher(String aDirName, String aExtension,
			boolean watchInnerDirs) throws Exception {
		super.setName("FileWatcher");

		if (aDirName == null) {
			log.error("Directory cannot be <null>");
			throw new NullPointerException("dirName cannot be <null>");
		}

		_watchRootDir = aDirName;
		_filterName = aExtension;
		_watchInnerDirs = watchInnerDirs;

		try {

			// The baseline is taken before the thread starts, so files already present produce no
			// add events on the first check.
			_FileMap = getWatchFileInfo();
			_FileListenerList = new Vector();
			// start() is overridden below. This launches a separate daemon thread running this
			// object's run(), not this Thread itself.
			start();

		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Adds a FileListener to the FileWatcher Object
	 */
	public void addFileListener(FileListener aFileListener) {
		_FileListenerList.add(aFileListener);
	}

	/**
	 * Removes a FileListener from the FileWatcher Object
	 */
	public void removeFileListener(FileListener aFileListener) {
		_FileListenerList.remove(aFileListener);
	}

	/**
	 * Sets the interval (in seconds) which the filewatcher uses to check the dir again
	 */
	public void setInterval(int aSeconds) {

		// Converts seconds to milliseconds, so 5 becomes 5000. Values above 2147483 overflow int.
		_Interval = aSeconds * 1000;
	}

	/**
	 * Stops the FileWatcher from checking the Directory it watches
	 */
	public void stopWatching() {
		// Takes effect when the watcher wakes. checkFiles still runs once more and may fire
		// events.
		_Watcher = null;
	}

	/**
	 * Starts a daemon thread that runs the watch loop of this FileWatcher.
	 */
	public void start() {
		// Daemon thread, so the watcher does not keep the JVM alive.
		_Watcher = new Thread(this);
		_Watcher.setDaemon(true);
		_Watcher.start();
	}

	/**
	 * Periodically checks the watched files and fires add, modify and delete events to the listeners.
	 */
	public void run() {
		Thread thisThread = Thread.currentThread();

		// Ends once _Watcher no longer refers to this thread, through stopWatching, interruption,
		// or a later start() call.
		while (thisThread == _Watcher) {

			try {
				Thread.sleep(_Interval);
			} catch (InterruptedException ex) {
				// Interruption stops the loop, but checkFiles below still runs once before the
				// condition is tested again.
				_Watcher = null;
			}

			checkFiles();
		}
	}

	/**
	 * Maps the absolute path to the last-modified time for every matching file under the root.
	 */
	private Map getWatchFileInfo() throws Exception {
		List list = FileUtil.getFileList(new File(_watchRootDir), _filterName, _watchInnerDirs);

		Map filemap = new HashMap();

		Iterator iter = list.iterator();
		File file = null;

		while (iter.hasNext()) {
			file = (File) iter.next();
			filemap.put(file.getAbsolutePath(), new Long(file.lastModified()));
			file = null;
		}

		return filemap;
	}

	private synchronized void checkFiles() {

		try {
			checkActionFlag = false;
			Map curFiles = getWatchFileInfo();
			Map removedFiles = new HashMap();
			Iterator iter = null;
			String key = "";
			Long origin_modified = null;
			Long cur_modified = null;

			// original file map
			iter = _FileMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				key = (String) entry.getKey();
				origin_modified = (Long) entry.getValue();
				// Removing from curFiles leaves only new paths in it for the add pass below.
				cur_modified = (Long) curFiles.remove(key);
				if (cur_modified == null) {
					// Deletions are removed after the loop, because removing from _FileMap while
					// iterating its entry set would throw ConcurrentModificationException.
					removedFiles.put(key, origin_modified);
					fileChangedEvent(key, FileListenerEvent.FILE_EVENT_TYPE_DELETE);
				} else {
					// Only a later timestamp counts. A file replaced by an older copy is not
					// reported.
					if (cur_modified > origin_modified) {
						_FileMap.put(key, cur_modified);
						fileChangedEvent(key, FileListenerEvent.FILE_EVENT_TYPE_MODIFY);
					}
				}
			}

			// remove file map
			iter = removedFiles.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				_FileMap.remove(entry.getKey());
			}

			// add file map
			iter = curFiles.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				key = (String) entry.getKey();
				_FileMap.put(key, entry.getValue());
				fileChangedEvent(key, FileListenerEvent.FILE_EVENT_TYPE_ADD);
			}

		} catch (Exception ex) {
			log.error(ex);
		} finally {
			checkActionFlag = true;
		}
	}

	/**
	 * Each listener gets its own event. An exception from one listener is dropped so the others
	 * are still notified. The listeners are iterated over a copy, so one may be added or removed
	 * meanwhile.
	 */
	private void fileChangedEvent(String filePath, String eventType) {
		log.info("fileChangedEvent():: File=" + filePath + " EventType="
				+ eventType);

		Iterator iter = new ArrayList(_FileListenerList).iterator();
		while (iter.hasNext()) {
			try {
				FileListener listener = (FileListener) iter.next();
				listener.onFileChanged(new FileListenerEvent(filePath, eventType));
			} catch (Exception e) {
			}
		}

	}
}
