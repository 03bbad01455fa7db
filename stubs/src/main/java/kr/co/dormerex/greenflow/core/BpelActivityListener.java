/* Plain stand-in for the maker's BPEL engine (kr.co.dormerex.greenflow), written from greenframe's calls; no vendor
 * code. A listener of a process run: it hears each activity start and end, and each failure before that end. */
package kr.co.dormerex.greenflow.core;

import kr.co.dormerex.greenflow.core.activity.Activity;

public interface BpelActivityListener {
	void onStart(Activity activity);

	void onEnd(Activity activity);

	void onException(Activity activity, Exception exception);
}
