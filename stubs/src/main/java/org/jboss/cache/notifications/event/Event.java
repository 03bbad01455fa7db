/* Stand-in for JBoss Cache's notification Event (org.jboss.cache.notifications.event), written from greenframe's
 * FrameCacheListener; no vendor code. */
package org.jboss.cache.notifications.event;

public interface Event
{
	enum Type
	{
		/**
		 * JBoss Cache's Type has more constants, such as NODE_MOVED and VIEW_CHANGED.
		 */
		CACHE_STARTED, CACHE_STOPPED, NODE_CREATED, NODE_REMOVED, NODE_VISITED, NODE_MODIFIED
	}

	Type getType();
}
