// Stand-in for RuneLite's Text (the host's API).
package net.runelite.client.util;

public class Text
{
	/** Drops the game's colour and image tags, such as {@code <col=ff0000>}. */
	public static String removeTags(String text)
	{
		return text.replaceAll("<[^>]*>", "");
	}
}
