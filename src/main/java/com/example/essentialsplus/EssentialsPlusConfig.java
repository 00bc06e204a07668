package com.example.essentialsplus;

import net.runelite.client.config.Config;
import net.runelite.client.config.ConfigGroup;
import net.runelite.client.config.ConfigItem;

@ConfigGroup(EssentialsPlusConfig.GROUP)
public interface EssentialsPlusConfig extends Config
{
	String GROUP = "essentialsplus";

	@ConfigItem(keyName = "wikiBounds", name = "Wiki window bounds", description = "x,y,width,height", hidden = true)
	default String wikiBounds()
	{
		return "";
	}

	@ConfigItem(keyName = "wikiPage", name = "Last wiki page", description = "Reopened by ::wiki", hidden = true)
	default String wikiPage()
	{
		return "";
	}
}
