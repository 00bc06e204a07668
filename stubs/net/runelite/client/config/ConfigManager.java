// Stand-in for RuneLite's ConfigManager (the host): settings kept in memory for the session. A config
// interface answers from the values set, else from its defaults; each change is posted as ConfigChanged.
package net.runelite.client.config;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.inject.Inject;
import javax.inject.Singleton;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.events.ConfigChanged;

@Singleton
public class ConfigManager
{
	private final Map<String, String> values = new ConcurrentHashMap<>();
	private final Set<String> groups = ConcurrentHashMap.newKeySet();
	@Inject
	private EventBus eventBus;

	@SuppressWarnings({"unchecked", "rawtypes"})
	public <T extends Config> T getConfig(Class<T> type)
	{
		String group = type.getAnnotation(ConfigGroup.class).value();
		groups.add(group);
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
			String value = getConfiguration(group, method.getAnnotation(ConfigItem.class).keyName());
			Class<?> t = method.getReturnType();
			if (value == null)
			{
				return MethodHandles.privateLookupIn(type, MethodHandles.lookup())
					.unreflectSpecial(method, type).bindTo(proxy).invokeWithArguments(args);
			}
			// Converts only boolean and enum; RuneLite's ConfigManager also parses ints, keybinds
			// and others, which here come back as a String.
			return t == boolean.class ? Boolean.valueOf(value) : t.isEnum() ? Enum.valueOf((Class) t, value) : value;
		}));
	}

	public String getConfiguration(String group, String key)
	{
		return values.get(group + "." + key);
	}

	public void setConfiguration(String group, String key, String value)
	{
		if (!value.equals(values.put(group + "." + key, value)))
		{
			eventBus.post(new ConfigChanged(group, key));
		}
	}

	/** The stand-in's settings panel: sets the key in each plugin's group. */
	public void setFromPanel(String key, String value)
	{
		groups.forEach(group -> setConfiguration(group, key, value));
	}
}
