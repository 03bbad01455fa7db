package kr.co.dormerex.greenframe.util.sys;

/**
 * System property values used when building log lines and texts.
 */
public class SystemPropHelper {
	/** The platform's line separator. */
	public static final String CR = System.getProperty("line.separator");
}
