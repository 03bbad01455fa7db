/* Stand-in for the JBoss naming service as greenframe's ServerPeerClient reaches it (java.naming.factory.initial);
 * no vendor code. Its Context serves the platform MBeanServer under "jmx/invoker/RMIAdaptor" (JBoss's RMI adaptor,
 * here in-process) and closes; other names are not found and every other Context method throws
 * OperationNotSupportedException. java.naming.provider.url is not used. */
package org.jboss.messaging.stub;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

public class MBeanServerContextFactory implements InitialContextFactory, InvocationHandler {

	/**
	 * The environment table is never read.
	 */
	public Context getInitialContext(Hashtable<?, ?> environment) {
		return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Context.class}, this);
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if(method.getName().equals("close"))
			return null;
		if(!method.getName().equals("lookup"))
			throw new OperationNotSupportedException(method.getName());
		if(!"jmx/invoker/RMIAdaptor".equals(String.valueOf(args[0])))
			throw new NameNotFoundException(String.valueOf(args[0]));
		return ManagementFactory.getPlatformMBeanServer();
	}
}
