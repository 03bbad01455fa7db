/* Stand-in for the management interface of JBoss Messaging's ServerPeer (jboss.messaging:service=ServerPeer),
 * written from greenframe's ServerPeerClient; no vendor code. */
package org.jboss.messaging.stub;

import java.util.Set;

import org.apache.activemq.command.ActiveMQDestination;

public interface ServerPeerMBean {
	Set<ActiveMQDestination> getDestinations() throws Exception;

	void deployQueue(String name, String jndiName) throws Exception;

	void deployTopic(String name, String jndiName) throws Exception;
}
