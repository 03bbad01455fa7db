/* Plain stand-in for the maker's BPEL engine (kr.co.dormerex.greenflow), written from greenframe's calls; no vendor
 * code. One run of a process: the <process> element of a .bpel document, its activities performed in order. The
 * process is an activity itself (its start comes first and its end last); its listeners hear every event of the run.
 * Each run has its own id; procId is the id of the run that originated it (its own for a root run). */
package kr.co.dormerex.greenflow.core.activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;

import kr.co.dormerex.greenflow.core.BpelActivityListener;
import kr.co.dormerex.greenflow.core.BpelExecutionContext;
import kr.co.dormerex.greenflow.core.BpelProcessContext;

import org.w3c.dom.Element;

public class BpelProcess extends Activity {
	private static final AtomicLong lastId = new AtomicLong();

	private final String id = String.valueOf(lastId.incrementAndGet());
	private final Element definition;
	private final BpelExecutionContext bpelExecutionContext = new BpelExecutionContext(this);
	private final List<BpelActivityListener> listeners = new CopyOnWriteArrayList<BpelActivityListener>();
	private BpelProcessContext bpelProcessContext;
	private Activity parent;
	private BpelProcess superProcess;
	private BpelProcess originatorBpelProcess = this;

	public BpelProcess(String name, Element definition) {
		super(name, null);
		this.definition = definition;
		addActivities(definition);
	}

	public Element getDefinition() {
		return definition;
	}

	public String getId() {
		return id;
	}

	public String getProcId() {
		return originatorBpelProcess.getId();
	}

	public BpelExecutionContext getBpelExecutionContext() {
		return bpelExecutionContext;
	}

	public BpelProcessContext getBpelProcessContext() {
		return bpelProcessContext;
	}

	public void setBpelProcessContext(BpelProcessContext bpelProcessContext) {
		this.bpelProcessContext = bpelProcessContext;
	}

	public void addBpelActivityListener(BpelActivityListener listener) {
		listeners.add(listener);
	}

	List<BpelActivityListener> getBpelActivityListeners() {
		return listeners;
	}

	/**
	 * The activity this run was started under (a nested run).
	 */
	public void setParent(Activity parent) {
		this.parent = parent;
	}

	public void setSuperProcess(BpelProcess superProcess) {
		this.superProcess = superProcess;
	}

	public BpelProcess getOriginatorBpelProcess() {
		return originatorBpelProcess;
	}

	/**
	 * A root run with these request messages; in parallel mode it goes to the process manager's pool and the
	 * caller does not wait.
	 */
	public void execute(Object[] args, boolean parallelMode) throws InterruptedException, ExecutionException {
		execute(args, parallelMode, false, this);
	}

	/**
	 * In parallel mode waitForEnd makes the caller wait until the run has ended.
	 */
	public void execute(Object[] args, boolean parallelMode, boolean waitForEnd, BpelProcess originatorBpelProcess)
			throws InterruptedException, ExecutionException {
		this.originatorBpelProcess = originatorBpelProcess;
		bpelExecutionContext.setReqMessages(args);
		bpelProcessContext.getBpelProcessManager().execute(this, parallelMode, waitForEnd);
	}

	public String getInfo() {
		return "BpelProcess " + getName() + "@" + id + (parent != null ? " under " + parent.getInfo() : "");
	}
}
