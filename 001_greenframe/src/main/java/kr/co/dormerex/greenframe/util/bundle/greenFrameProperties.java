/*
 * String constants shared across the framework: configuration property keys under the greenframe
 * prefix, covering server and application names, several timeouts, a partition group, a boost
 * option and a database flag, plus one resource directory path.
 */
package kr.co.dormerex.greenframe.util.bundle;

public class greenFrameProperties {

	public static final String SERVICE_LOOKUP_TIMEOUT = "greenframe.serviceLookupTimeout";

	/**
	 * This is a relative directory path ending in a slash rather than a property key, so a file
	 * name appended to it gives a path under that directory.
	 */
	public static final String FRAME_RESOURCE_ROOTDIR = "META-INF/greenframe/";

	public static final String APP_SERVER_NAME = "greenframe.server.name";
	public static final String APP_APPLICATION_NAME = "greenframe.application";

	public static final String BPEL_COMPLETION_TIMEOUT = "greenframe.bpelCompletionTimeout";
	public static final String SHUTDOWNABLE_TIMEOUT = "greenframe.shutdownableTimeout";
	public static final String OSGI_CLOSE_TIMEOUT = "greenframe.osgiCloseTimeout";
	public static final String SHUTDOWN_APPCONTEXT_ERR = "greenframe.shutdownOnAppContextError";

	public static final String PARTITION_UDP_GROUP = "greenframe.partition.udp.group";

	public static final String BOOST_OPTION = "greenframe.boost.option";

	public static final String TIMEKEY_DB = "greenframe.useDB4TimeKey";

}
