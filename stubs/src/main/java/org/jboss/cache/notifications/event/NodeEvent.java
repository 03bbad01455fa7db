/* Stand-in for JBoss Cache's NodeEvent, written from greenframe's FrameCacheListener; no vendor code. getFqn is the
 * node's path as given to the cache ("/a/b"); isPre is true for the call made before the change, false after it. */
package org.jboss.cache.notifications.event;

public interface NodeEvent extends Event
{
	/**
	 * Returns a String here, whereas JBoss Cache's NodeEvent returns an Fqn.
	 */
	String getFqn();

	boolean isPre();
}
