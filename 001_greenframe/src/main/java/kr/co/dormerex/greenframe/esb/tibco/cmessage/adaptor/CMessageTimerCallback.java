/*
 * Receives a timer id and a flag that marks the call as a cancellation.
 */
package kr.co.dormerex.greenframe.esb.tibco.cmessage.adaptor;

public interface CMessageTimerCallback
{
	public void onTimer(int timerId, boolean isCancel);
}
