/*
 * Receives a message either as a TibrvMsg or as separate type and text strings, each with an int
 * reason.
 */
package kr.co.dormerex.greenframe.esb.tibco.cmessage.adaptor;

import com.tibco.tibrv.TibrvMsg;

public interface CMessageCallback
{
	public void onMessage(int reason, TibrvMsg reply);
	public void onMessage(int reason, String msgtype, String message);
}
