/*
 * Single-method message callback, implemented by FTListener and SubscribeListener.
 */
package kr.co.dormerex.greenframe.esb.tibco.adaptor;

public interface MessageCallBack {
	void onMessage(Object tibrvMsg);
	
}
