// Stand-in for RuneLite's ConfigChanged event (the host's API).
package net.runelite.client.events;

public class ConfigChanged
{
	/**
	 * No old or new value, unlike RuneLite's ConfigChanged.
	 */
	private final String group, key;

	public ConfigChanged(String group, String key)
	{
		this.group = group;
		this.key = key;
	}

	public String getGroup()
	{
		return group;
	}

	public String getKey()
	{
		return key;
	}
}
