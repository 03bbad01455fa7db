/* Stand-in for JBoss Messaging's ServerPeer MBean, written from greenframe's ServerPeerClient; no vendor code. Works
 * over an embedded ActiveMQ broker: Destinations is the set of the broker's destinations (ActiveMQ Destination
 * objects, temporary ones included, so their toString matches a message's JMSReplyTo); deployQueue/deployTopic create
 * the destination in the broker and fail with IllegalStateException when it already exists. The JNDI name is not
 * bound (nothing looks destinations up by JNDI). register/unregister put it under jboss.messaging:service=ServerPeer
 * on the platform MBeanServer (Spring init-method/destroy-method). */
package org.jboss.messaging.stub;

import java.lang.management.ManagementFactory;
import java.util.HashSet;
import java.util.Set;

import javax.management.ObjectName;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.region.Region;
import org.apache.activemq.broker.region.RegionBroker;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServerPeer implements ServerPeerMBean {
	private static final Log logger = LogFactory.getLog(ServerPeer.class);
	private static final String NAME = "jboss.messaging:service=ServerPeer";

	private final BrokerService broker;

	public ServerPeer(BrokerService broker) {
		this.broker = broker;
	}

	public Set<ActiveMQDestination> getDestinations() throws Exception {
		RegionBroker regions = (RegionBroker) broker.getRegionBroker();
		Set<ActiveMQDestination> destinations = new HashSet<ActiveMQDestination>();
		for(Region region : new Region[] {regions.getQueueRegion(), regions.getTopicRegion(), regions.getTempQueueRegion(), regions.getTempTopicRegion()})
			destinations.addAll(region.getDestinationMap().keySet());
		return destinations;
	}

	/**
	 * Returns nothing, whereas JBoss Messaging's deployQueue and deployTopic return the JNDI name
	 * they bound.
	 */
	public void deployQueue(String name, String jndiName) throws Exception {
		deploy(new ActiveMQQueue(name));
	}

	public void deployTopic(String name, String jndiName) throws Exception {
		deploy(new ActiveMQTopic(name));
	}

	private synchronized void deploy(ActiveMQDestination destination) throws Exception {
		if(getDestinations().contains(destination))
			throw new IllegalStateException("Destination " + destination + " already exists");
		broker.getDestination(destination);
		logger.info("Deployed " + destination);
	}

	public void register() throws Exception {
		ManagementFactory.getPlatformMBeanServer().registerMBean(this, new ObjectName(NAME));
	}

	public void unregister() throws Exception {
		ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(NAME));
	}
}
