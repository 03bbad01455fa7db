/*
 * Two static string helpers: literal, not regular expression, replacement, and zero padding
 * through String.format.
 */
package kr.co.dormerex.greenframe.esb.tibco.cmessage.adaptor;

/**
 * String helpers for CMessage.
 */
public class CMessageUtil
{
	/**
	 * Replaces every occurrence of from with to.
	 */
	public static String replace(String src, String from, String to)
	{
		return src.replace(from, to);
	}

	/**
	 * Zero-pads number to width digits, e.g. (1, 2) gives "01"; wider numbers are kept whole.
	 */
	public static String getFormatNumber(int number, int width)
	{
		// The width counts a minus sign, so (-1, 3) gives "-01".
		return String.format("%0" + width + "d", number);
	}
}
