/* Stand-in for JBoss PojoCache's PojoCacheFactory, written from greenframe's CacheManager; no vendor code. */
package org.jboss.cache.pojo;

import org.jboss.cache.config.Configuration;

public class PojoCacheFactory
{
	public static PojoCache createCache(Configuration config, boolean toStart)
	{
		PojoCache cache = new PojoCache(config);
		if (toStart)
		{
			cache.create();
			cache.start();
		}
		return cache;
	}
}
