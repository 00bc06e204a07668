// Stand-in for RuneLite's OverlayPosition (the host's API).
package net.runelite.client.ui.overlay;

public enum OverlayPosition
{
	/**
	 * Only one of RuneLite's overlay positions.
	 */
	DYNAMIC
}
