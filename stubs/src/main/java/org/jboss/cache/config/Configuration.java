/* Stand-in for JBoss Cache's Configuration, written from greenframe's CacheManager; no vendor code. Holds what the
 * XmlConfigurationParser reads and CacheManager sets; replication is not rebuilt, so the cache only reports these. */
package org.jboss.cache.config;

public class Configuration
{
	private String clusterName;
	/**
	 * Both timeouts stay at 0 unless the parser or a setter sets them, whereas JBoss Cache's
	 * Configuration starts them at non-zero defaults.
	 */
	private long syncReplTimeout;
	private long stateRetrievalTimeout;
	private BuddyReplicationConfig buddyReplicationConfig;
	private boolean syncCommitPhase;

	public String getClusterName()
	{
		return clusterName;
	}

	public void setClusterName(String clusterName)
	{
		this.clusterName = clusterName;
	}

	public long getSyncReplTimeout()
	{
		return syncReplTimeout;
	}

	public void setSyncReplTimeout(long syncReplTimeout)
	{
		this.syncReplTimeout = syncReplTimeout;
	}

	public long getStateRetrievalTimeout()
	{
		return stateRetrievalTimeout;
	}

	public void setStateRetrievalTimeout(long stateRetrievalTimeout)
	{
		this.stateRetrievalTimeout = stateRetrievalTimeout;
	}

	public void setBuddyReplicationConfig(BuddyReplicationConfig buddyReplicationConfig)
	{
		this.buddyReplicationConfig = buddyReplicationConfig;
	}

	public void setSyncCommitPhase(boolean syncCommitPhase)
	{
		this.syncCommitPhase = syncCommitPhase;
	}
}
