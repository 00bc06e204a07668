// Stand-in for RuneLite's PluginManager (the host): creates each plugin through the injector, with
// its own module, starts it, registers it for events, and stops them all.
package net.runelite.client.plugins;

import com.google.inject.Injector;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.inject.Inject;
import javax.inject.Singleton;
import net.runelite.client.eventbus.EventBus;

@Singleton
public class PluginManager
{
	@Inject
	private Injector injector;
	@Inject
	private EventBus eventBus;
	private final List<Plugin> plugins = new CopyOnWriteArrayList<>();

	public Plugin startPlugin(Class<? extends Plugin> type) throws Exception
	{
		Plugin plugin = type.getDeclaredConstructor().newInstance();
		injector.createChildInjector(plugin).injectMembers(plugin);
		plugin.startUp();
		eventBus.register(plugin);
		plugins.add(plugin);
		return plugin;
	}

	public void stopPlugins() throws Exception
	{
		for (Plugin plugin : plugins)
		{
			eventBus.unregister(plugin);
			plugin.shutDown();
			plugins.remove(plugin);
		}
	}
}
