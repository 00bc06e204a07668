// Stand-in for RuneLite's Overlay (the host's API): the stand-in host paints every overlay on the
// whole canvas in the order added, so the placement settings are only kept.
package net.runelite.client.ui.overlay;

import java.awt.Dimension;
import java.awt.Graphics2D;

public abstract class Overlay
{
	private OverlayPosition position;
	private OverlayLayer layer;
	private float priority;
	private boolean movable, resettable;

	public abstract Dimension render(Graphics2D graphics);

	public void setPosition(OverlayPosition position)
	{
		this.position = position;
	}

	public void setLayer(OverlayLayer layer)
	{
		this.layer = layer;
	}

	public void setPriority(float priority)
	{
		this.priority = priority;
	}

	public void setMovable(boolean movable)
	{
		this.movable = movable;
	}

	public void setResettable(boolean resettable)
	{
		this.resettable = resettable;
	}
}
