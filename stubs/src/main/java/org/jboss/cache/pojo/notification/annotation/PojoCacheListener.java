/* Stand-in for JBoss PojoCache's @PojoCacheListener class annotation, written from greenframe's FrameCacheListener;
 * no vendor code. PojoCache.addListener takes only objects whose class carries it. */
package org.jboss.cache.pojo.notification.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PojoCacheListener
{
}
