/*
 * Caches reply destinations by name, found in the ServerPeerClient's destination list, where a
 * destination's name is its toString. The cache is pruned at most once an hour, or at once when
 * forced, by dropping names the server no longer lists; a miss scans the server list and stores
 * the match. Every read and write holds replyDestinationMapMonitor, so lookups and refreshes never
 * interleave.
 */
package kr.co.dormerex.greenframe.esb.jms;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.jms.Destination;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

//search reply destination
class JMSReplyContainer implements BeanFactoryAware {
	private static final Log logger = LogFactory.getLog(JMSReplyContainer.class);
	
	protected ServerPeerClient serverPeerClient;
	protected Object replyDestinationMapMonitor = new Object();
	protected Hashtable<String, Destination> replyDestinationMap = new Hashtable<String, Destination>();
	/**
	 * The first unforced prune comes one hour, 3,600,000 ms, after construction.
	 */
	protected long nextCheckTime = System.currentTimeMillis() + 1 * 60 * 60 * 1000; //1Hour
	
	public JMSReplyContainer() {}
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {}

	public ServerPeerClient getServerPeerClient() {
		return serverPeerClient;
	}
	
	public void setServerPeerClient(ServerPeerClient serverPeerClient) {
		this.serverPeerClient = serverPeerClient;
	}

	public Destination getDestination(String destinationName) {
		synchronized(replyDestinationMapMonitor) {
			// Pruning runs before the lookup, so a name the server dropped is not served from a
			// cache older than an hour.
			retrieveDestinationMap(false);
			
			if(replyDestinationMap.containsKey(destinationName))
				return replyDestinationMap.get(destinationName);

			// Misses are not remembered, so every later call for an unknown name queries the
			// server again.
			Destination destination = retrieveDestination(destinationName);
			if(destination != null)
				replyDestinationMap.put(destinationName, destination);
			return destination;
		}
	}
	
	public void putDestination(Destination destination) {
		synchronized(replyDestinationMapMonitor) {
			retrieveDestinationMap(false);
			// Keyed by toString, as names from the server are, so getDestination finds it by that
			// string.
			replyDestinationMap.put(destination.toString(), destination);
		}
	}
	
	private Destination retrieveDestination(String destinationName) {
		logger.info(new StringBuilder("RETRIEVE DESTINATION: ")
			.append(destinationName).toString());
		Set destinations = serverPeerClient.getDestinations();
		for(Object destination:destinations) {
			// Exact, case-sensitive match on the toString form.
			if(destination.toString().equals(destinationName))
				return (Destination)destination;
		}
		return null;
	}
	
	public void retrieveDestinationMap(boolean force) {
		synchronized(replyDestinationMapMonitor) {
			try {
				// Unforced calls inside the hour return at once; DefaultSender.reply forces a
				// refresh after a failed send.
				if(!force && System.currentTimeMillis() < nextCheckTime)
					return;
				logger.info("RETRIEVE DESTINATION MAP");
				
				Set destinations = serverPeerClient.getDestinations();
				List<String> currentDestinationNames = new ArrayList<String>();
				for(Object destination:destinations) {
					currentDestinationNames.add(destination.toString());
				}
				
				// Pruning only removes names; new server destinations enter the cache through
				// getDestination or putDestination.
				List<String> deletedDestinationNames = new ArrayList<String>();
				for(Object destinationName:replyDestinationMap.keySet()) {
					if(!currentDestinationNames.contains(destinationName)) {
						deletedDestinationNames.add(destinationName.toString());
					}
				}
				// Removal happens after the scan, because removing from the Hashtable while
				// iterating its keySet would break the iteration.
				for(Object deletedDestinationName:deletedDestinationNames) {
					replyDestinationMap.remove(deletedDestinationName);
				}
				currentDestinationNames.clear();
				deletedDestinationNames.clear();
				
				// Advanced only on success, so if getDestinations throws, the next unforced call
				// tries again.
				nextCheckTime = System.currentTimeMillis() + 1 * 60 * 60 * 1000; //1Hour
			}
			catch(Exception e) {
				logger.error("RETRIEVE DESTINATION MAP FAIL", e);
			}
		}
	}
}
