/*
 * Receives true when an FTListener member activates, false when it deactivates.
 */
package kr.co.dormerex.greenframe.esb.tibco.adaptor;

public interface FTActionEvent {
	void onFTAction(boolean activate);
}
