// Stand-in for RuneLite's ExternalPluginManager (the host): remembers the plugins a launcher hands in,
// for RuneLite.main to start.
package net.runelite.client.externalplugins;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.runelite.client.plugins.Plugin;

public class ExternalPluginManager
{
	public static final List<Class<? extends Plugin>> BUILTIN = new ArrayList<>();

	@SafeVarargs
	public static void loadBuiltin(Class<? extends Plugin>... plugins)
	{
		BUILTIN.addAll(Arrays.asList(plugins));
	}
}
