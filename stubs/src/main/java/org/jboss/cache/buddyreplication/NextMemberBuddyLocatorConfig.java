/* Stand-in for JBoss Cache's NextMemberBuddyLocatorConfig, written from greenframe's CacheManager; no vendor code.
 * Buddy replication is not rebuilt: an empty settings holder. */
package org.jboss.cache.buddyreplication;

/**
 * Holds no settings, whereas JBoss Cache's class carries settings such as numBuddies and
 * ignoreColocatedBuddies.
 */
public class NextMemberBuddyLocatorConfig
{
}
