/* Plain stand-in for the maker's BPEL engine (kr.co.dormerex.greenflow), written from greenframe's calls; no vendor
 * code. One step of a process, built from an element of the .bpel document. An activity tells its process's
 * listeners when it starts, fails and ends, with its start and end times and the failure it ends with; as a listener
 * itself (of a nested process run under it) it passes the events it hears on to the same listeners. */
package kr.co.dormerex.greenflow.core.activity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kr.co.dormerex.greenflow.core.BpelActivityListener;
import kr.co.dormerex.greenflow.core.BpelExecutionContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class Activity implements BpelActivityListener {
	private final String name;
	private final BpelProcess bpelProcess;
	private final List<Activity> activities = new ArrayList<Activity>();
	private Date startTime;
	private Date endTime;
	private Throwable throwable;

	Activity(String name, BpelProcess bpelProcess) {
		this.name = name;
		this.bpelProcess = bpelProcess != null ? bpelProcess : (BpelProcess) this;
	}

	/**
	 * Builds the inner activities from the child elements: sequence, invoke and case.
	 */
	void addActivities(Element element) {
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element child = (Element) node;
			String kind = child.getLocalName() != null ? child.getLocalName() : child.getNodeName();
			if (kind.equals("sequence"))
				activities.add(new Sequence(child, bpelProcess));
			else if (kind.equals("invoke"))
				activities.add(new Invoke(child, bpelProcess));
			else if (kind.equals("case"))
				activities.add(new Case(child, bpelProcess));
			else
				throw new IllegalArgumentException("Unknown activity <" + kind + "> in " + bpelProcess.getName());
		}
	}

	/**
	 * Starts, runs and ends this activity as the running one. A failure (an Error is wrapped) goes to onException
	 * before the end.
	 */
	public void perform() {
		BpelExecutionContext context = bpelProcess.getBpelExecutionContext();
		Activity outer = context.getRunningActivity();
		context.setRunningActivity(this);
		startTime = new Date();
		try {
			onStart(this);
			if (throwable == null)
				run();
		} catch (Throwable t) {
			onException(this, t instanceof Exception ? (Exception) t : new Exception(t));
		}
		endTime = new Date();
		try {
			onEnd(this);
		} finally {
			context.setRunningActivity(outer);
		}
	}

	/**
	 * Performs the inner activities in order; the first that fails ends the run and its failure becomes this one's.
	 */
	protected void run() throws Exception {
		for (Activity activity : activities) {
			activity.perform();
			if (activity.getThrowable() != null) {
				throwable = activity.getThrowable();
				return;
			}
		}
	}

	public void onStart(Activity activity) {
		for (BpelActivityListener listener : bpelProcess.getBpelActivityListeners())
			listener.onStart(activity);
	}

	public void onEnd(Activity activity) {
		for (BpelActivityListener listener : bpelProcess.getBpelActivityListeners())
			listener.onEnd(activity);
	}

	/**
	 * A failure of this activity itself (also one a listener hands back from onStart) becomes its throwable.
	 */
	public void onException(Activity activity, Exception exception) {
		if (activity == this && throwable == null)
			throwable = exception;
		for (BpelActivityListener listener : bpelProcess.getBpelActivityListeners())
			listener.onException(activity, exception);
	}

	public String getName() {
		return name;
	}

	public BpelProcess getBpelProcess() {
		return bpelProcess;
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	public String getInfo() {
		return getClass().getSimpleName() + " " + name + " of " + bpelProcess.getName() + "@" + bpelProcess.getId();
	}
}
