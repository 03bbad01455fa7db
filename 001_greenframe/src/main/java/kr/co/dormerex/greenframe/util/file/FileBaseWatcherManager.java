/*
 * Lazily created singleton that runs file monitors on one shared Timer; each startFileMonitor call
 * schedules one more FileBaseWatcher for one listener.
 */
package kr.co.dormerex.greenframe.util.file;

import java.util.Date;
import java.util.Timer;

public class FileBaseWatcherManager {
	private static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(FileBaseWatcherManager.class);

	private Timer timer = null;
	
	private static FileBaseWatcherManager instance;
	
	public static FileBaseWatcherManager getInstance() {
		if (instance==null) instance = new FileBaseWatcherManager();
		return instance;
	}

	// initialize
	public void startFileMonitor(long refreshTime, String logFilePath, FileListener listener){
		// Every monitor runs on the one held Timer, so cancel() stops them all.
		if (timer == null) timer = new Timer();
		FileBaseWatcher fileWatcher = new FileBaseWatcher(logFilePath);
		fileWatcher.registerListener(listener);
		// The first run is immediate and repeats every refreshTime milliseconds; Timer rejects a
		// period of zero or less.
		timer.schedule(fileWatcher, new Date(), refreshTime);
	}

	// cancel
	public void cancel() {
		if(timer != null){
			timer.cancel();
			// A cancelled Timer refuses new tasks, so dropping it lets the next start create a
			// fresh one.
			timer = null;
		}

		if(log.isInfoEnabled()) {
			log.info("Log4j Configuration Refresh Timer canceled");
		}
	}
}
