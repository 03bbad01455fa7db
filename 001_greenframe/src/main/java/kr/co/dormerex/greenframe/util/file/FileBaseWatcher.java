/*
 * Polls one file's last-modified time each time a Timer runs this task, and notifies every
 * registered listener when that time differs from the one last seen. The constructor records the
 * starting time, so an untouched file never fires. Run stores each new time before notifying, so a
 * change is reported once per tick.
 */
package kr.co.dormerex.greenframe.util.file;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FileBaseWatcher extends TimerTask {
	private static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(FileBaseWatcher.class);

	// watched file path
	private String filePath = null;

	// last modified time of the watched file
	private long oldLogFileLastModifiedTime = 0;

	// watched file
	private File logFile = null;

	// registered file listeners
	private List<FileListener> listenerList = new ArrayList<FileListener>();


	// Time
	private Timer timer = null;

	//register Listener
	public void registerListener(FileListener listener) {
		this.listenerList.add(listener);
	}

	// File Watcher Constructor
	public FileBaseWatcher(String fileName){
		filePath = fileName;
		logFile = new File(filePath);

		// File.lastModified returns 0 for a missing file, so the stored time then stays 0 until
		// the file appears.
		if (logFile.lastModified() != 0){
			oldLogFileLastModifiedTime = logFile.lastModified();
		}
	}

	public void run()
	{
		long newLastModifiedTime = logFile.lastModified();
		
		// Any difference fires, not only a later time: a stored 1000 that reads 0 after deletion
		// still notifies.
		if (oldLogFileLastModifiedTime != newLastModifiedTime) {
			oldLogFileLastModifiedTime = newLastModifiedTime;
			
			for (int i=0; i<listenerList.size(); i++){
				FileListener fileListener = listenerList.get(i);
				
				FileListenerEvent event = new FileListenerEvent(filePath, "Modified");
				
				fileListener.onFileChanged(event);
			}
		} else {
			return;
		}
	}

}
