/* Plain stand-in for the maker's BPEL engine (kr.co.dormerex.greenflow), written from greenframe's calls; no vendor
 * code. The state of one process run: its request messages, the activity running now, the expression evaluator.
 * While a run is going on, its context is the current one of the thread running it; a nested run on the same thread
 * takes the place until it ends. */
package kr.co.dormerex.greenflow.core;

import kr.co.dormerex.greenflow.core.activity.Activity;
import kr.co.dormerex.greenflow.core.activity.BpelProcess;
import kr.co.dormerex.greenflow.expression.BpelExpression;

public class BpelExecutionContext {
	static final ThreadLocal<BpelExecutionContext> current = new ThreadLocal<BpelExecutionContext>();

	private final BpelProcess bpelProcess;
	private Object[] reqMessages;
	private Activity runningActivity;
	private String bpelRepositoryName;
	private BpelExpression bpelExpression;

	public BpelExecutionContext(BpelProcess bpelProcess) {
		this.bpelProcess = bpelProcess;
	}

	/**
	 * The context of the run going on in this thread, or null outside a run.
	 */
	public static BpelExecutionContext currentBpelExecutionContext() {
		return current.get();
	}

	public BpelProcess getBpelProcess() {
		return bpelProcess;
	}

	public Object[] getReqMessages() {
		return reqMessages;
	}

	public void setReqMessages(Object[] reqMessages) {
		this.reqMessages = reqMessages;
	}

	public Activity getRunningActivity() {
		return runningActivity;
	}

	public void setRunningActivity(Activity runningActivity) {
		this.runningActivity = runningActivity;
	}

	public void setBpelRepositoryName(String bpelRepositoryName) {
		this.bpelRepositoryName = bpelRepositoryName;
	}

	public BpelExpression getBpelExpression() {
		return bpelExpression;
	}

	public void setBpelExpression(BpelExpression bpelExpression) {
		this.bpelExpression = bpelExpression;
	}
}
