// Stand-in for RuneLite's OverlayLayer (the host's API).
package net.runelite.client.ui.overlay;

public enum OverlayLayer
{
	/**
	 * Only one of RuneLite's overlay layers.
	 */
	ALWAYS_ON_TOP
}
