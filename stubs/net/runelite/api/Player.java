// Stand-in for RuneLite's Player (the game): a figure standing with his feet at (x, y) on the canvas.
package net.runelite.api;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;

public class Player
{
	private static final int HEIGHT = 48;

	private final String name;
	private final int combatLevel, x, y;
	private final PlayerComposition composition;

	public Player(String name, int combatLevel, int x, int y, PlayerComposition composition)
	{
		this.name = name;
		this.combatLevel = combatLevel;
		this.x = x;
		this.y = y;
		this.composition = composition;
	}

	public String getName()
	{
		return name;
	}

	public int getCombatLevel()
	{
		return combatLevel;
	}

	public PlayerComposition getPlayerComposition()
	{
		return composition;
	}

	public int getLogicalHeight()
	{
		return HEIGHT;
	}

	public Shape getConvexHull()
	{
		return new Rectangle(x - 12, y - HEIGHT, 24, HEIGHT);
	}

	/** Where text of this width is drawn centred above the feet, zOffset pixels up. */
	public Point getCanvasTextLocation(Graphics2D graphics, String text, int zOffset)
	{
		// Never null here, unlike RuneLite, which gives null off screen.
		return new Point(x - graphics.getFontMetrics().stringWidth(text) / 2, y - zOffset);
	}
}
