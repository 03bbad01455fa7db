/* Stand-in for JBoss Cache's @NodeMoved listener-method annotation, written from greenframe's FrameCacheListener; no
 * vendor code. The stand-in cache never moves nodes, so methods carrying only this annotation are never called. */
package org.jboss.cache.notifications.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NodeMoved
{
}
