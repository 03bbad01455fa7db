/* Stand-in for JBoss Cache's BuddyReplicationConfig, written from greenframe's CacheManager; no vendor code.
 * Buddy replication is not rebuilt: a plain holder of the settings CacheManager makes. */
package org.jboss.cache.config;

import org.jboss.cache.buddyreplication.NextMemberBuddyLocatorConfig;

public class BuddyReplicationConfig
{
	/**
	 * These settings are only stored; JBoss Cache's class also has getters for them.
	 */
	private boolean autoDataGravitation;
	private String buddyPoolName;
	private boolean enabled;
	private NextMemberBuddyLocatorConfig buddyLocatorConfig;

	public void setAutoDataGravitation(boolean autoDataGravitation)
	{
		this.autoDataGravitation = autoDataGravitation;
	}

	public void setBuddyPoolName(String buddyPoolName)
	{
		this.buddyPoolName = buddyPoolName;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public void setBuddyLocatorConfig(NextMemberBuddyLocatorConfig buddyLocatorConfig)
	{
		this.buddyLocatorConfig = buddyLocatorConfig;
	}
}
