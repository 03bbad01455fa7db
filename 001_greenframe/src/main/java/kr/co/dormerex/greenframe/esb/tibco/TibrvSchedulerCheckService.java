/*
 * Runs a background thread that, every interval seconds, asks each named DQListener that reports
 * itself as a scheduler listener to fire its unassigned message count. Spring starts it through
 * afterPropertiesSet.
 */
package kr.co.dormerex.greenframe.esb.tibco;

import java.util.List;

import kr.co.dormerex.greenframe.util.bundle.BundleUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

public class TibrvSchedulerCheckService implements Runnable, InitializingBean {
	private static Log log = LogFactory.getLog(TibrvSchedulerCheckService.class);
	
	/**
	 * Volatile so a stop from another thread is seen by the loop; start ignores calls while it is
	 * true.
	 */
	private volatile boolean bRun = false;
	private int interval = 120;
	private Thread scheduler;
	
	private List<String> listenBeanNameList;
	
	public void start() {
		if (bRun)
			return;
		bRun = true;

		scheduler = new Thread(this);
		scheduler.setName(this.getClass().getName());
		scheduler.start();
	}

	public void stop() {
		bRun = false;
	}

	public void afterPropertiesSet() throws Exception {
		this.start();
	}

	public void run() {
		while (bRun) {
			try {
				// Sleeps before each pass, so the first check comes one interval after start, and
				// stop takes effect only after the current sleep ends.
				Thread.sleep(interval * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			try {
				for(String listenerBeanName : listenBeanNameList) {
					DQListener thisListener = (DQListener)BundleUtil.getServiceByBeanName(listenerBeanName);
					if(thisListener != null) {
						if(thisListener.isSchedulerListener()) {
							thisListener.onFireUnassignedMessageCount();							
						}
					}
				}
			}
			catch(Exception ex) {
				log.warn(ex);
			}
		}
	}

	public List<String> getListenBeanNameList() {
		return listenBeanNameList;
	}

	public void setListenBeanNameList(List<String> listenBeanNameList) {
		this.listenBeanNameList = listenBeanNameList;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		// Seconds, floored at 10: 5 becomes 10, 11 stays 11.
		if(interval <= 10)
			this.interval = 10;
		else
			this.interval = interval;
	}
}
