/*
 * Receives lifecycle and node notifications from the PojoCache that CacheManager registers it with
 * and writes each one to the info log. One handler serves both start and stop and tells them apart
 * by event type; the other logs the path of any created, removed, visited, modified or moved node.
 */
package kr.co.dormerex.greenframe.cache;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.cache.notifications.annotation.CacheStarted;
import org.jboss.cache.notifications.annotation.CacheStopped;
import org.jboss.cache.notifications.annotation.NodeCreated;
import org.jboss.cache.notifications.annotation.NodeModified;
import org.jboss.cache.notifications.annotation.NodeMoved;
import org.jboss.cache.notifications.annotation.NodeRemoved;
import org.jboss.cache.notifications.annotation.NodeVisited;
import org.jboss.cache.notifications.event.Event;
import org.jboss.cache.notifications.event.NodeEvent;
import org.jboss.cache.pojo.notification.annotation.PojoCacheListener;

/**
 * 
 * <pre><b>FrameCacheListener</b></pre>
 * 
 * Logs cache start/stop and node events.
 * 
 */

@PojoCacheListener
public class FrameCacheListener
{
	// State Logger
    private static Log log = LogFactory.getLog(FrameCacheListener.class);
	
	@CacheStarted
	@CacheStopped
	public void cacheStartStopEvent(Event e) 
	{
		// Both annotations route here, so the event type chooses the message; any other type is
		// ignored.
		switch (e.getType()) 
		{
			case CACHE_STARTED:
				log.info("Cache has started");
				break;
			case CACHE_STOPPED:
				log.info("Cache has stopped");
				break;
			default:
				break;
		}
		 
	}

	@NodeCreated
	@NodeRemoved
	@NodeVisited
	@NodeModified
	@NodeMoved
	public void logNodeEvent(NodeEvent ne) 
	{
		log.info("An event on node " + ne.getFqn() + " has occured");
	}
}
