/* Stand-in for JBoss PojoCache (org.jboss.cache.pojo.PojoCache), written from greenframe's CacheManager and
 * FrameCacheListener; no vendor code. A local in-process cache: each object is kept by reference under its path
 * ("/a/b" is one key; no parent nodes are made). Listeners (classes marked @PojoCacheListener) have their annotated
 * methods called with the event: @CacheStarted on start, @CacheStopped on stop, and before (isPre) and after each
 * change @NodeCreated and @NodeModified on attach, @NodeVisited on find of a present node, @NodeRemoved on detach.
 * Replication to other cluster members (and buddy replication) is not rebuilt; nodes are never moved. */
package org.jboss.cache.pojo;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.cache.config.Configuration;
import org.jboss.cache.notifications.annotation.CacheStarted;
import org.jboss.cache.notifications.annotation.CacheStopped;
import org.jboss.cache.notifications.annotation.NodeCreated;
import org.jboss.cache.notifications.annotation.NodeModified;
import org.jboss.cache.notifications.annotation.NodeRemoved;
import org.jboss.cache.notifications.annotation.NodeVisited;
import org.jboss.cache.notifications.event.Event;
import org.jboss.cache.notifications.event.NodeEvent;
import org.jboss.cache.pojo.notification.annotation.PojoCacheListener;

public class PojoCache
{
	private static Log log = LogFactory.getLog(PojoCache.class);

	private final Configuration config;
	private final Map<String, Object> nodes = new HashMap<String, Object>();
	private final List<Object> listeners = new CopyOnWriteArrayList<Object>();

	PojoCache(Configuration config)
	{
		this.config = config;
	}

	/** Nothing to allocate for a local cache. */
	public void create()
	{
	}

	public void start()
	{
		// Only logs and notifies listeners, whereas JBoss PojoCache's start also starts its
		// underlying cache.
		log.info("Cache started (local only): cluster " + config.getClusterName() + ", syncReplTimeout "
				+ config.getSyncReplTimeout() + ", stateRetrievalTimeout " + config.getStateRetrievalTimeout());
		fire(CacheStarted.class, Event.Type.CACHE_STARTED, null, false);
	}

	public void stop()
	{
		fire(CacheStopped.class, Event.Type.CACHE_STOPPED, null, false);
	}

	/** Drops every node. */
	public synchronized void destroy()
	{
		nodes.clear();
	}

	public void addListener(Object listener)
	{
		if (!listener.getClass().isAnnotationPresent(PojoCacheListener.class))
		{
			throw new IllegalArgumentException(listener.getClass().getName() + " is not annotated @PojoCacheListener");
		}
		listeners.add(listener);
	}

	/** Stores pojo under id; returns the object it replaced, or null. */
	public synchronized Object attach(String id, Object pojo)
	{
		boolean created = !nodes.containsKey(id);
		if (created)
		{
			fire(NodeCreated.class, Event.Type.NODE_CREATED, id, true);
			fire(NodeCreated.class, Event.Type.NODE_CREATED, id, false);
		}
		fire(NodeModified.class, Event.Type.NODE_MODIFIED, id, true);
		Object old = nodes.put(id, pojo);
		fire(NodeModified.class, Event.Type.NODE_MODIFIED, id, false);
		return old;
	}

	public synchronized Object find(String id)
	{
		if (!nodes.containsKey(id))
		{
			return null;
		}
		fire(NodeVisited.class, Event.Type.NODE_VISITED, id, true);
		Object pojo = nodes.get(id);
		fire(NodeVisited.class, Event.Type.NODE_VISITED, id, false);
		return pojo;
	}

	/** Removes the node; returns its object, or null when there was none. */
	public synchronized Object detach(String id)
	{
		if (!nodes.containsKey(id))
		{
			return null;
		}
		fire(NodeRemoved.class, Event.Type.NODE_REMOVED, id, true);
		Object pojo = nodes.remove(id);
		fire(NodeRemoved.class, Event.Type.NODE_REMOVED, id, false);
		return pojo;
	}

	private void fire(Class<? extends Annotation> annotation, final Event.Type type, final String fqn, final boolean pre)
	{
		NodeEvent event = new NodeEvent()
		{
			public Event.Type getType()
			{
				return type;
			}

			public String getFqn()
			{
				return fqn;
			}

			public boolean isPre()
			{
				return pre;
			}
		};
		for (Object listener : listeners)
		{
			for (Method method : listener.getClass().getMethods())
			{
				if (method.isAnnotationPresent(annotation))
				{
					try
					{
						// A method that does not take exactly one parameter fitting the event
						// fails here, and the failure is only logged; JBoss Cache's notifier
						// rejects such methods when the listener is added.
						method.invoke(listener, event);
					}
					catch (Exception e)
					{
						log.warn("Cache listener " + method + " failed on " + type, e);
					}
				}
			}
		}
	}
}
