/*
 * Draws a rounded box of coloured stat lines above another player's model while the player is
 * hovered and a configurable hotkey is held. On each frame, render first checks the enabled flag,
 * the login state and whether the key is held. It then finds the hovered player by convex hull and
 * tracks the hover by a normalised name key. After 350 ms on the same name it calls fetchStats
 * once, and it re-reads lines from statsLines every 250 ms. Any failed check clears all hover
 * state, and the hotkey works only between registerHotkey and unregisterHotkey.
 */
package com.example.essentialsplus.player;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Player;
import net.runelite.api.Point;
import net.runelite.client.config.Keybind;
import net.runelite.client.input.KeyManager;
import net.runelite.client.ui.FontManager;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;
import net.runelite.client.util.HotkeyListener;
import net.runelite.client.util.Text;

public final class PlayerHoverStatsOverlay extends Overlay
{
	/**
	 * The hover must stay on one name key this long before fetchStats runs; the timer starts on
	 * the first frame that saw that name.
	 */
	private static final long FETCH_DELAY_MILLIS = 350;

	/**
	 * An alpha of 232 leaves the box slightly see-through over the scene.
	 */
	private static final Color BACKGROUND = new Color(33, 27, 21, 232);
	private static final Color BORDER = new Color(169, 129, 66);
	private static final Color TEXT = new Color(240, 226, 198);
	private static final Color MUTED = new Color(185, 170, 144);
	private static final Color ACCENT = new Color(255, 170, 51);
	private static final Color POSITIVE = new Color(85, 209, 108);
	private static final Color NEGATIVE = new Color(255, 112, 112);

	private final Client client;
	private final KeyManager keyManager;
	private final BooleanSupplier enabled;
	private final Function<Player, List<Line>> statsLines;
	private final Consumer<Player> fetchStats;
	private final HotkeyListener hotkeyListener;

	/**
	 * Written by the key listener and read in render, which can run on different threads; volatile
	 * makes each write visible to the next frame.
	 */
	private volatile boolean activationKeyHeld;
	/**
	 * Lower-cased, tag-free name of the player under the cursor, or null when nothing is hovered;
	 * a change restarts the fetch delay and drops cached lines.
	 */
	private String hoveredPlayerKey;
	private long hoverStartedAt;
	private long linesUpdatedAt;
	private List<Line> cachedLines;
	/**
	 * Set once fetchStats has been called for the current hover, so each hover requests stats at
	 * most once.
	 */
	private boolean requested;

	public PlayerHoverStatsOverlay(
		Client client,
		KeyManager keyManager,
		BooleanSupplier enabled,
		Supplier<Keybind> hotkey,
		Function<Player, List<Line>> statsLines,
		Consumer<Player> fetchStats
	)
	{
		this.client = client;
		this.keyManager = keyManager;
		this.enabled = enabled;
		this.statsLines = statsLines;
		this.fetchStats = fetchStats;
		// Presses are dropped while the overlay is disabled, so the key cannot become held then;
		// releases still reach HotkeyListener, so a held flag is always cleared.
		this.hotkeyListener = new HotkeyListener(hotkey)
		{
			@Override
			public void keyPressed(KeyEvent event)
			{
				// Ignore the hotkey while the overlay is disabled.
				if (PlayerHoverStatsOverlay.this.enabled.getAsBoolean())
				{
					super.keyPressed(event);
				}
			}

			@Override
			public void hotkeyPressed()
			{
				activationKeyHeld = true;
			}

			@Override
			public void hotkeyReleased()
			{
				activationKeyHeld = false;
			}

			@Override
			public void focusLost()
			{
				// Clearing the flag on focus loss keeps the key from sticking when its release is
				// never delivered.
				super.focusLost();
				activationKeyHeld = false;
			}
		};

		// A dynamic position lets render draw at any canvas coordinates, which is why render
		// places the box itself and returns null.
		setPosition(OverlayPosition.DYNAMIC);
		setLayer(OverlayLayer.ALWAYS_ON_TOP);
		setPriority(1.0f);
		setMovable(false);
		setResettable(false);
	}

	public void registerHotkey()
	{
		keyManager.registerKeyListener(hotkeyListener);
	}

	/**
	 * Clearing the key flag and hover state means a later registerHotkey starts with no stale
	 * tooltip or pending fetch.
	 */
	public void unregisterHotkey()
	{
		keyManager.unregisterKeyListener(hotkeyListener);
		activationKeyHeld = false;
		resetHover();
	}

	@Override
	public Dimension render(Graphics2D graphics)
	{
		// Resetting on every early exit makes a later hover start the 350 ms delay again instead
		// of resuming an old one.
		if (!enabled.getAsBoolean()
			|| client.getGameState() != GameState.LOGGED_IN
			|| !activationKeyHeld)
		{
			resetHover();
			return null;
		}

		Player player = hoveredPlayer();
		if (player == null || player.getName() == null)
		{
			resetHover();
			return null;
		}

		// Tags are stripped and case folded so the same player keeps one key across frames; for
		// example "<col=ffffff>Bob " and "bob" both become "bob".
		String playerKey = Text.removeTags(player.getName()).trim().toLowerCase(Locale.ROOT);
		if (!playerKey.equals(hoveredPlayerKey))
		{
			hoveredPlayerKey = playerKey;
			hoverStartedAt = System.currentTimeMillis();
			cachedLines = null;
			requested = false;
		}
		else if (!requested && System.currentTimeMillis() - hoverStartedAt >= FETCH_DELAY_MILLIS)
		{
			requested = true;
			fetchStats.accept(player);
		}

		long now = System.currentTimeMillis();
		// cachedLines is null on a new hover, so the first frame reads immediately; later reads
		// every 250 ms pick up fetched results without calling the supplier each frame.
		if (cachedLines == null || now - linesUpdatedAt >= 250)
		{
			cachedLines = statsLines.apply(player);
			linesUpdatedAt = now;
		}

		List<Line> lines = cachedLines;
		if (lines == null || lines.isEmpty())
		{
			return null;
		}

		Font oldFont = graphics.getFont();
		Color oldColor = graphics.getColor();
		graphics.setFont(FontManager.getRunescapeSmallFont());
		try
		{
			FontMetrics metrics = graphics.getFontMetrics();

			// The canvas location is computed from the widest line's own text.
			Line widest = null;
			int widestPixels = 0;
			for (Line line : lines)
			{
				// Empty lines are ignored when measuring; if every line is empty, widest stays
				// null and nothing is drawn.
				if (line == null || line.isEmpty())
				{
					continue;
				}

				int width = metrics.stringWidth(line.text());
				if (width > widestPixels)
				{
					widestPixels = width;
					widest = line;
				}
			}
			if (widest == null)
			{
				return null;
			}

			// Adds a 1 px gap between rows; with a font height of 12 and 3 lines, lineHeight is 13
			// and the box height is 12 + 26 + 8 = 46.
			int lineHeight = metrics.getHeight() + 1;
			// Adds 6 px of padding on each side, matching left = x - 6.
			int width = widestPixels + 12;
			int height = metrics.getHeight() + ((lines.size() - 1) * lineHeight) + 8;

			// Anchor above the player's model.
			Point anchor = player.getCanvasTextLocation(graphics, widest.text(), player.getLogicalHeight() + 26 + ((lines.size() - 1) * lineHeight));
			// A null anchor means no canvas point was found for the player, so the tooltip is
			// skipped.
			if (anchor == null)
			{
				return null;
			}

			int canvasWidth = client.getCanvasWidth();
			int canvasHeight = client.getCanvasHeight();
			// Clamps x into [6, canvasWidth - width - 6]; on a canvas narrower than the box, the
			// max wins and x is 6.
			int x = Math.max(6, Math.min(anchor.getX(), canvasWidth - width - 6));
			int baseline = anchor.getY();

			// Nudge the box vertically so it stays on-screen.
			int top = baseline - ((lines.size() - 1) * lineHeight) - metrics.getAscent() - 4;
			// top is the box edge above the first line's ascent; when it is above 4 px, the
			// baseline moves down by the shortfall, so a top of -10 shifts it by 14.
			if (top < 4)
			{
				baseline += 4 - top;
			}

			int bottom = baseline + metrics.getDescent() + 4;
			// The bottom is checked after the top, so on a canvas shorter than the box the bottom
			// edge wins and the top may be cut off.
			if (bottom > canvasHeight - 4)
			{
				baseline -= bottom - (canvasHeight - 4);
			}

			// top is recomputed after both nudges so the filled box matches the adjusted text
			// baseline.
			top = baseline - ((lines.size() - 1) * lineHeight) - metrics.getAscent() - 4;
			int left = x - 6;

			graphics.setColor(BACKGROUND);
			graphics.fillRoundRect(left, top, width, height, 7, 7);
			graphics.setColor(BORDER);
			// Drawing at width - 1 and height - 1 keeps the one-pixel border inside the filled
			// area.
			graphics.drawRoundRect(left, top, width - 1, height - 1, 7, 7);

			// The anchor baseline belongs to the last row, so stepping back (size - 1) rows gives
			// the first row's baseline.
			int y = baseline - ((lines.size() - 1) * lineHeight);
			for (int i = 0; i < lines.size(); i++)
			{
				Line line = lines.get(i);
				// Null entries still take a row slot and are counted in the box height, so they
				// leave a blank row.
				if (line == null)
				{
					continue;
				}

				int textX = x;
				int textY = y + i * lineHeight;
				// Runs are drawn left to right, each advanced by its measured width, so colour can
				// change mid-line.
				for (Run run : line.runs)
				{
					graphics.setColor(run.color);
					graphics.drawString(run.text, textX, textY);
					textX += metrics.stringWidth(run.text);
				}
			}
		}
		finally
		{
			// Restoring font and colour leaves the shared Graphics2D as later drawing expects it.
			graphics.setFont(oldFont);
			graphics.setColor(oldColor);
		}

		return null;
	}

	private Player hoveredPlayer()
	{
		Point mouse = client.getMouseCanvasPosition();
		if (mouse == null)
		{
			return null;
		}

		// Search from the end of the list so later players take precedence.
		List<Player> players = client.getPlayers();
		for (int i = players.size() - 1; i >= 0; i--)
		{
			Player player = players.get(i);
			// The local player is skipped, so the tooltip is never shown for yourself.
			if (player == null || player == client.getLocalPlayer())
			{
				continue;
			}

			// A null hull means no on-screen shape, and that player cannot be hovered.
			Shape hull = player.getConvexHull();
			if (hull != null && hull.contains(mouse.getX(), mouse.getY()))
			{
				return player;
			}
		}

		return null;
	}

	private void resetHover()
	{
		hoveredPlayerKey = null;
		hoverStartedAt = 0;
		linesUpdatedAt = 0;
		cachedLines = null;
		requested = false;
	}

	/**
	 * Lets callers colour text with the overlay's palette without access to its Color constants.
	 */
	public enum Tone
	{
		TEXT(PlayerHoverStatsOverlay.TEXT),
		MUTED(PlayerHoverStatsOverlay.MUTED),
		ACCENT(PlayerHoverStatsOverlay.ACCENT),
		POSITIVE(PlayerHoverStatsOverlay.POSITIVE),
		NEGATIVE(PlayerHoverStatsOverlay.NEGATIVE);

		private final Color color;

		Tone(Color color)
		{
			this.color = color;
		}
	}

	private static final class Run
	{
		private final String text;
		private final Color color;

		private Run(String text, Color color)
		{
			this.text = text;
			this.color = color;
		}
	}

	/**
	 * Builds one row from coloured runs; append skips null or empty text and returns this so calls
	 * can be chained.
	 */
	public static final class Line
	{
		private final List<Run> runs = new ArrayList<>();

		public Line append(String text, Tone tone)
		{
			if (text != null && !text.isEmpty())
			{
				runs.add(new Run(text, tone.color));
			}
			return this;
		}

		private boolean isEmpty()
		{
			return runs.isEmpty();
		}

		/**
		 * Joins all runs into one string, used to find the widest row and to place the anchor.
		 */
		private String text()
		{
			StringBuilder text = new StringBuilder();
			for (Run run : runs)
			{
				text.append(run.text);
			}
			return text.toString();
		}
	}
}
