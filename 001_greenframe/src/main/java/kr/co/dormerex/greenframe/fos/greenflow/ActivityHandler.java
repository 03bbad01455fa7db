/*
 * Holds a mutable list of JDOM elements together with a started flag. The getter returns the live
 * list and the setter swaps in the caller's list, so callers share and change one instance.
 */
package kr.co.dormerex.greenframe.fos.greenflow;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

class ActivityHandler {
	
	private List<Element> activityList = new ArrayList<Element>();
	
	private boolean bpelStarted = false;

	public List<Element> getActivityList() {
		return activityList;
	}

	public void setActivityList(List<Element> activityList) {
		this.activityList = activityList;
	}

	public boolean isBpelStarted() {
		return bpelStarted;
	}

	public void setBpelStarted(boolean bpelStarted) {
		this.bpelStarted = bpelStarted;
	}

}
