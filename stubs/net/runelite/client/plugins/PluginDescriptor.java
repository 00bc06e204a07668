// Stand-in for RuneLite's PluginDescriptor (the host's API).
package net.runelite.client.plugins;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PluginDescriptor
{
	/**
	 * Only name; RuneLite's PluginDescriptor also has description, tags and more.
	 */
	String name();
}
