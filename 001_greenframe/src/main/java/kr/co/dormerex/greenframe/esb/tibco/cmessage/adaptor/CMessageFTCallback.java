/*
 * Has one callback that receives a boolean saying whether the member is active.
 */
package kr.co.dormerex.greenframe.esb.tibco.cmessage.adaptor;

public interface CMessageFTCallback
{
	public void onFTMessage(boolean isActive);
}
