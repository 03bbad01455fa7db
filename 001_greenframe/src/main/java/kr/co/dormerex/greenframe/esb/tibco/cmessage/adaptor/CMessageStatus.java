/*
 * Mutable result holder with an int code plus message and reply text, starting at 0 and empty
 * strings; toString leaves out replyMessage.
 */
package kr.co.dormerex.greenframe.esb.tibco.cmessage.adaptor;

public class CMessageStatus
{
	public int		code			= 0;
	public String	message			= "";
	public String	replyMessage	= "";

	public String toString()
	{
		return "[CMessageStatus]" + "code=" + code + ",message=" + message;
	}
}
