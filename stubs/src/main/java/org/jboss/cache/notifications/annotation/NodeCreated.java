/* Stand-in for JBoss Cache's @NodeCreated listener-method annotation, written from greenframe's FrameCacheListener; no vendor code. */
package org.jboss.cache.notifications.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NodeCreated
{
}
