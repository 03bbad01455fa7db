/*
 * Loads BPEL process definitions from one root path or a list of root paths and registers them
 * with the inherited repository. Each path is first listed as a filesystem directory; if that
 * throws, the BPELs are read from an OSGi bundle. Files loaded from disk are tracked by absolute
 * path and last-modified time, so unchanged files are skipped. read then starts a FileWatcher per
 * root, whose events come back through onFileChanged. setBundleContext and a non-null
 * bundleSymbolicNameList must be set before init or read runs.
 */
package kr.co.dormerex.greenframe.fos.greenflow;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import kr.co.dormerex.greenflow.core.activity.BpelProcess;
import kr.co.dormerex.greenflow.repository.AbstractBpelRepository;
import kr.co.dormerex.greenframe.util.bundle.BundleUtil;
import kr.co.dormerex.greenframe.util.file.FileListener;
import kr.co.dormerex.greenframe.util.file.FileListenerEvent;
import kr.co.dormerex.greenframe.util.file.FileUtil;
import kr.co.dormerex.greenframe.util.file.FileWatcher;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.helpers.OptionConverter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.springframework.osgi.context.BundleContextAware;
import org.w3c.dom.Document;

import xutil4j.xml.DomUtils;

public class BpelExRepository extends AbstractBpelRepository implements ExRepository, BundleContextAware, FileListener {
	private static Log log = LogFactory.getLog(BpelExRepository.class);

	/**
	 * Passed as the same third argument to both FileUtil.getFileList and FileWatcher, so listing
	 * and watching follow one setting.
	 */
	private boolean useBpelsInInnerDirs = false;
	/**
	 * Maps an absolute file path to the file's lastModified value at load time; only files loaded
	 * from disk are recorded here.
	 */
	private Map<String, Long> bpelMapList = new HashMap<String, Long>();
	private String bpelRootPath = "/META-INF/bpels";
	/**
	 * When non-null, read uses this list instead of bpelRootPath.
	 */
	private List<String> bpelRootPathList = null;
	private String rootBpelName = "dispatching.bpel";
	private List<String> bundleSymbolicNameList;
	private BundleContext bundleContext;
	
	//file watch
	private Map<String, FileWatcher> fileWatchers = new HashMap<String, FileWatcher>();
	private boolean bpelWatch = true;
	private int watchInterval = 10;

	public void setBundleContext(BundleContext context){
		this.bundleContext = context;
	}
	
	public List<String> getBundleSymbolicNameList() {
		return bundleSymbolicNameList;
	}

	public void setBundleSymbolicNameList(List<String> bundleSymbolicNameList) {
		this.bundleSymbolicNameList = bundleSymbolicNameList;
	}
	
	public String getBpelRootPath() {
		return bpelRootPath;
	}

	@Override
	public void setBpelRootPath(String bpelRootPath) {
		// substVars with null properties replaces ${name} references with system property values,
		// e.g. "${app.home}/bpels".
		this.bpelRootPath = OptionConverter.substVars(bpelRootPath, null);
	}
	
	public List<String> getBpelRootPathList() {
		return bpelRootPathList;
	}

	public void setBpelRootPathList(List<String> bpelRootPathList) {
		// The substituted values are copied out before clear(), because the same list object is
		// then refilled and kept. Later changes the caller makes to that list are therefore seen
		// here.
		String[] bpelDir = new String[bpelRootPathList.size()];
		for (int i = 0; i < bpelRootPathList.size(); i++) {
			bpelDir[i] = OptionConverter.substVars(bpelRootPathList.get(i).toString(), null);
		}			
		bpelRootPathList.clear();
		for (int i = 0; i < bpelDir.length; i++) {
			bpelRootPathList.add(bpelDir[i]);
		}
		this.bpelRootPathList = bpelRootPathList;
	}

	@Override
	public void setRepositoryName(String name) {
		// The argument is ignored; the name comes from the "Process" system property and is null
		// when that property is unset.
		super.setRepositoryName(System.getProperty("Process"));
	}
	
	public String getRootBpelName() {
		return rootBpelName;
	}

	@Override
	public void setRootBpelName(String rootBpelName) {
		this.rootBpelName = rootBpelName;
	}
	
	public int getWFThreadSize(){
		return getBpelProcessManager().getWFThreadSize();
	}

	public boolean isUseBpelsInInnerDirs() {
		return useBpelsInInnerDirs;
	}

	@Override
	public void setUseBpelsInInnerDirs(boolean useBpelsInInnerDirs) {
		this.useBpelsInInnerDirs = useBpelsInInnerDirs;
	}

	public void setBpelWatch(boolean bpelWatch) {
		this.bpelWatch = bpelWatch;
	}

	public void setWatchInterval(int watchInterval) {
		this.watchInterval = watchInterval;
	}

	@Override
	public void init() throws Exception {
		try {
			// Catching Throwable means a failed load is only logged and never reaches the caller,
			// which can leave the repository partly loaded.
			read();
		} catch (Throwable e) {
			log.error(e, e);
		}
	}

	/**
	 * Also stops and detaches the folder watchers; a later read starts them again.
	 */
	@Override
	public void shutdown() {
		for (Iterator<BpelProcess> iter = getRegisteredBpelProcesses().values().iterator(); iter
				.hasNext();) {
			unregisterStaticMBean(iter.next());
		}
		getBpelProcessManager().unregisterMBeanBpelRepository(this);
		for (FileWatcher fileWatcher : fileWatchers.values()) {
			fileWatcher.stopWatching();
			fileWatcher.removeFileListener(this);
		}
		fileWatchers.clear();
	}

	/**
	 * For each symbolic name, aBpelRootPath is first tried as a directory on disk. The disk
	 * results are registered only after the loop. If the bundle fallback finds documents, it
	 * registers them itself and returns early.
	 */
	private void readBpels(String aBpelRootPath, List<File> bpelAllList, List<String> failedList){
		List<File> bundleBpelList = new ArrayList<File>();
		for (String symbolicName : bundleSymbolicNameList) {
			try {
				List<File> bpelList = FileUtil.getFileList(new File(
						aBpelRootPath), ".BPEL", useBpelsInInnerDirs);
				log.info("Reading Bpel Files(" + bpelList.size()
						+ ") from " + aBpelRootPath);

				bundleBpelList = ListUtils.sum(bpelList, bundleBpelList);
			} catch (Exception e) {
				Bundle bundle = null;
				try {
					bundle = BundleUtil.getBundle(this.bundleContext
							.getBundles(), symbolicName);
					File bpelFile = BundleUtil.getBundleResource(bundle,
							aBpelRootPath);

					if (bpelFile != null) {
						List<File> bpelList = FileUtil.getFileList(bpelFile,
								".BPEL", useBpelsInInnerDirs);
						log.info("Reading Bpel files(" + bpelList.size()
								+ ") from " + symbolicName + " bundle");

						bundleBpelList = ListUtils.sum(bpelList, bundleBpelList);
					} else {
						// If no bundle matches symbolicName, this repository's own bundle is used.
						// getBundleBpels fills bpelAllList and failedList itself.
						if (bundle == null)
							bundle = bundleContext.getBundle();
						// read the bpels packaged in the bundle
						List<Document> docList = BundleUtil.getBundleBpels(
								bundle, aBpelRootPath, bpelAllList, failedList);

						// These documents bypass bpelMapList, so they get no timestamp check.
						if (docList.size() > 0) {
							for (int j = 0; j < docList.size(); j++) {
								addBpelProcess(docList.get(j));
							}
							return;
						} else {
							log.warn("Could not find application service files ["
									+ aBpelRootPath + "]");
						}
					}

				} catch (Exception e1) {
					// Same bundle fallback as above, taken when the bundle lookup or the listing
					// throws.
					if (bundle == null)
						bundle = bundleContext.getBundle();
					// read the bpels packaged in the bundle
					List<Document> docList = BundleUtil.getBundleBpels(bundle,
							aBpelRootPath, bpelAllList, failedList);
					if (docList.size() > 0) {
						for (int j = 0; j < docList.size(); j++) {
							addBpelProcess(docList.get(j));
						}
						return;
					} else {
						log.warn("Could not find application service files ["
								+ aBpelRootPath + "]");
					}
				}
			}
		}

		// Every listed file goes into bpelAllList, including ones that failed, so the logged Total
		// counts failures too.
		if (bundleBpelList != null && bundleBpelList.size() != 0) {
			for (int i = 0; i < bundleBpelList.size(); i++) {
				String path = bundleBpelList.get(i).getAbsolutePath();

				try {
					addBpelProcess(path);
				} catch (Exception ex) {
					failedList.add(path);
					log.error("Failed reading bpel file. [" + path + "]", ex);
				}
			}

			for (File file : bundleBpelList) {
				bpelAllList.add(file);
			}
		} else {
			log.warn("Could not find application service files ["
					+ aBpelRootPath + "]");
		}
	}
	
	@Override
	public void read() throws RuntimeException {
		super.read();
		
		// An empty list is filled with the host bundle's Bundle-SymbolicName manifest header.
		if(this.bundleSymbolicNameList.size() == 0)
			this.bundleSymbolicNameList.add((String)bundleContext.getBundle().getHeaders().get("Bundle-SymbolicName"));
		
		// If every entry is blank, for example ["", ""], giving emptysize 2 equal to size 2, the
		// list is replaced by the host bundle name. ["", "x"] is kept as it is.
		int emptysize = 0;
		for(int i = 0; i < this.bundleSymbolicNameList.size(); i++){
			if(this.bundleSymbolicNameList.get(i).length() == 0)
				emptysize = emptysize + 1;
		}
		if(this.bundleSymbolicNameList.size() == emptysize){
			this.bundleSymbolicNameList.clear();
			this.bundleSymbolicNameList.add((String)bundleContext.getBundle().getHeaders().get("Bundle-SymbolicName"));
		}
		
		List<File> bpelAllList = new ArrayList<File>();
		List<String> failedList = new ArrayList<String>();
			
		// Each root is read and then gets its watcher, so a watcher starts even when nothing was
		// found.
		if(bpelRootPathList != null){
			for(int i = 0; i < bpelRootPathList.size(); i++){
				readBpels(bpelRootPathList.get(i), bpelAllList, failedList);
				
				if (bpelWatch) {
					startWatcher(bpelRootPathList.get(i));
				}
			}
		}
		else {
			readBpels(bpelRootPath, bpelAllList, failedList);
			
			if (bpelWatch) {
				startWatcher(bpelRootPath);
			}
		}
		
		logBpelLoadResult(bpelAllList, failedList);

	}

	private void logBpelLoadResult(List<File> bpelAllList,
			List<String> failedList) {
		// Result Logging
		log.info("Completed reading " + (bpelAllList.size() - failedList.size())
				+ " Bpel files. " + "Total=" + bpelAllList.size() + ", Fail="
				+ failedList.size());

		StringBuilder builder = new StringBuilder();
		if (failedList.size() > 0) {
			for (String name : failedList) {
				builder.append(name).append(", ");
			}

			// The substring drops the trailing ", " left after the last name.
			log.warn("Failed Bpel files : "
					+ builder.substring(0, builder.length() - 2));
		}
	}

	private synchronized void removeBpelProcess(String bpelfile)
			throws Exception {

		File file = new File(bpelfile);
		String path = file.getAbsolutePath();

		// remove bpel map list
		bpelMapList.remove(path);

		// The process is looked up under a fixed namespace, with the file name as the local part,
		// e.g. "order.bpel".
		QName qname = new QName("http://bpel.dormerex.co.kr/bpelj/", file.getName());
		removeBpelProcess(qname);
	}

	/**
	 * Synchronized together with removeBpelProcess, so reads and file events do not interleave
	 * their updates to bpelMapList.
	 */
	private synchronized void addBpelProcess(String bpelfile) throws Exception {
		File file = new File(bpelfile);
		String path = file.getAbsolutePath();

		if (bpelMapList.containsKey(path)) {
			// The file is reloaded only when it is newer than the recorded time. A recorded 1000
			// with the file now at 1000 returns early; a file at 2000 is reloaded.
			if (file.lastModified() > bpelMapList.get(path))
				bpelMapList.remove(path);
			else
				return;
		}

		Document doc = DomUtils.load(path, true);

		addBpelProcess(doc);

		// put and add bpel map list
		bpelMapList.put(path, file.lastModified());
	}

	@Override
	public void reload() throws RuntimeException {
		// Because read runs again, every watcher is also replaced.
		removeAll();
		read();
	}

	@Override
	public void removeAll() {
		getRegisteredBpelProcesses().clear();
		// Clearing the timestamps makes the next read parse every file again.
		bpelMapList.clear();

		super.removeAll();
	}

	private void startWatcher(String watchDir) {
		// directory watcher create
		try {
			FileWatcher fileWatcher = fileWatchers.get(watchDir);

			// The old watcher is stopped and detached before being replaced, so repeated reads do
			// not leave two watchers on one directory.
			if (fileWatcher != null) {
				fileWatcher.stopWatching();
				fileWatcher.removeFileListener(this);
				fileWatchers.remove(watchDir);
			}
			fileWatcher = new FileWatcher(watchDir, ".BPEL", useBpelsInInnerDirs);

			fileWatcher.setInterval(watchInterval);

			// add listener
			fileWatcher.addFileListener(this);

			// check & add watch dir list
			fileWatchers.put(watchDir, fileWatcher);
		} catch (Exception e) {
			// Only a warning is logged, without the exception, and the directory is then not
			// watched.
			log.warn("Could not create BpelWatcher");
		}
	}

	@Override
	public void onFileChanged(FileListenerEvent e) {
		try {
			// Event types match case-insensitively, and any other type is ignored. "add" and
			// "modify" still go through the timestamp check.
			if (e.getEventType().equalsIgnoreCase("add")
					|| e.getEventType().equalsIgnoreCase("modify")) {
				addBpelProcess(e.getFile());
			} else if (e.getEventType().equalsIgnoreCase("delete")) {
				removeBpelProcess(e.getFile());
			}
		} catch (Exception ex) {
			// Errors are logged and not passed back to the watcher.
			log.error(ex);
		}
	}

}
