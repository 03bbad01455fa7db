/*
 * Receives a message string and a boolean status in a single delegate call.
 */
package kr.co.dormerex.greenframe.esb.tibco.cmessage.adaptor;

public interface DelegateCallback
{
	public void delegate(String message, boolean status);
}
