/*
 * Declares the plugin's settings in the "essentialsplus" config group. Three visible options drive
 * the hover stats feature. Three hidden strings are written by the plugin itself to keep the
 * tracked names, the wiki window's bounds and the last wiki page between sessions.
 */
package com.example.essentialsplus;

import com.example.essentialsplus.player.PlayerHiscoreHistory;

import java.awt.event.KeyEvent;

import net.runelite.client.config.Config;
import net.runelite.client.config.ConfigGroup;
import net.runelite.client.config.ConfigItem;
import net.runelite.client.config.Keybind;

@ConfigGroup(EssentialsPlusConfig.GROUP)
public interface EssentialsPlusConfig extends Config
{
	/**
	 * The plugin and the hiscore history both use this group name to read and write keys directly
	 * through the ConfigManager.
	 */
	String GROUP = "essentialsplus";

	@ConfigItem(keyName = "hoverStats", name = "Hover stats", description = "Show a player's stats while the hotkey is held over him")
	default boolean hoverStats()
	{
		return true;
	}

	@ConfigItem(keyName = "hoverStatsHotkey", name = "Hover stats hotkey", description = "The key to hold over a player")
	default Keybind hoverStatsHotkey()
	{
		return new Keybind(KeyEvent.VK_SHIFT, 0);
	}

	@ConfigItem(keyName = "statsRange", name = "Stats range", description = "The time the xp gains are measured over")
	default PlayerHiscoreHistory.Range statsRange()
	{
		return PlayerHiscoreHistory.Range.DAILY;
	}

	@ConfigItem(keyName = "trackedPlayers", name = "Tracked players", description = "Comma-separated names", hidden = true)
	default String trackedPlayers()
	{
		// With the empty default, the plugin's tracked() yields no names.
		return "";
	}

	@ConfigItem(keyName = "wikiBounds", name = "Wiki window bounds", description = "x,y,width,height", hidden = true)
	default String wikiBounds()
	{
		// An empty value, or any value that does not split into four parts, means there are no
		// saved bounds.
		return "";
	}

	@ConfigItem(keyName = "wikiPage", name = "Last wiki page", description = "Reopened by ::wiki", hidden = true)
	default String wikiPage()
	{
		return "";
	}
}
