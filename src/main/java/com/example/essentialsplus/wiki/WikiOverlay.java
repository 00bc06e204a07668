/*
 * Draws each open window from the Layout it computes, in this order: a rounded frame, the title
 * bar and its buttons, and the table-of-contents chips. Then come the content image or status
 * text, the scrollbars, the player buttons when the layout has them and a resize grip. A tooltip
 * for the hovered link is drawn last. Button colours come from the window's pressed and hover
 * parts. Tooltip text is requested on every frame through the function given to the constructor.
 */
package com.example.essentialsplus.wiki;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.function.BiFunction;

import net.runelite.client.ui.FontManager;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;

/** Draws the open wiki windows on the canvas in list order, so the front window is drawn last. */
public class WikiOverlay extends Overlay {
	private static final Color FRAME = new Color(169, 129, 66);
	/**
	 * An alpha of 240 leaves the window background slightly see-through.
	 */
	private static final Color BACKGROUND = new Color(33, 27, 21, 240);
	private static final Color BAR = new Color(62, 50, 36);
	private static final Color BUTTON = new Color(92, 74, 52);
	private static final Color HOVER = new Color(128, 100, 66);
	private static final Color PRESSED = new Color(190, 150, 80);
	private static final Color TEXT = new Color(240, 226, 198);

	final WikiWindows windows;
	private final BiFunction<WikiWindow, String, String> tooltip;

	/** @param tooltip the text shown by the pointer on a link in a window, or null for none */
	public WikiOverlay(WikiWindows windows, BiFunction<WikiWindow, String, String> tooltip)
	{
		this.windows = windows;
		this.tooltip = tooltip;
		// DYNAMIC lets render draw at the windows' own canvas coordinates; ALWAYS_ON_TOP keeps the
		// windows above the game interface.
		setPosition(OverlayPosition.DYNAMIC);
		setLayer(OverlayLayer.ALWAYS_ON_TOP);
	}

	@Override
	public Dimension render(Graphics2D g)
	{
		g.setFont(FontManager.getRunescapeSmallFont());
		for (WikiWindow w : windows.windows())
		{
			if (w.isOpen())
			{
				draw(g, w);
			}
		}
		// No size is reported, because each window holds its own bounds.
		return null;
	}

	private void draw(Graphics2D g, WikiWindow w)
	{
		// Runs before layout(), so the rectangles drawn below reflect any bounds change it makes.
		w.ensureOnScreen();
		w.lastDrawn = System.currentTimeMillis();
		WikiWindow.Layout l = w.layout();
		Rectangle b = l.bounds;
		g.setColor(FRAME);
		// The frame colour fills the whole rounded shape, and the background covers it inset by
		// the border, leaving a border-wide frame showing.
		g.fillRoundRect(b.x, b.y, b.width, b.height, 2 * w.corner, 2 * w.corner);
		g.setColor(BACKGROUND);
		g.fillRect(b.x + w.border, b.y + w.border, b.width - 2 * w.border, b.height - 2 * w.border);
		g.setColor(BAR);
		g.fill(l.title);

		// The title starts after the Back button when that button is shown.
		int titleX = w.canGoBack ? l.back.x + l.back.width + WikiWindow.PAD : l.title.x + WikiWindow.PAD;
		// Clipped to end PAD before the external button, so a long title is cut off instead of
		// running under the buttons.
		Graphics2D titleClip = (Graphics2D) g.create(titleX, l.title.y, l.external.x - WikiWindow.PAD - titleX, l.title.height);
		titleClip.setColor(TEXT);
		// The baseline (height + ascent) / 2 - 1 centres the text in the bar, e.g. 9 for a 16 px
		// bar with an ascent of 5.
		titleClip.drawString(w.title, 0, (l.title.height + titleClip.getFontMetrics().getAscent()) / 2 - 1);
		titleClip.dispose();
		if (w.canGoBack)
		{
			button(g, w, l.back, WikiWindow.Part.BACK, "Back");
		}
		button(g, w, l.external, WikiWindow.Part.EXTERNAL, "Open on wiki");
		button(g, w, l.close, WikiWindow.Part.CLOSE, "X");

		List<WikiWindow.Chip> chips = w.toc.chips;
		for (int i = 0; i < chips.size(); i++)
		{
			WikiWindow.Chip chip = chips.get(i);
			// Chip rectangles are relative to the table-of-contents area, so a copy is moved and
			// the chip keeps its own offsets.
			Rectangle r = new Rectangle(chip.rect);
			r.translate(l.toc.x, l.toc.y);
			// The CHIP_LABEL entry is drawn in the bar colour as a plain label. Other chips take
			// the hover colour when their index matches hoverChip.
			box(g, r, chip.section == WikiWindow.CHIP_LABEL ? BAR : i == w.hoverChip ? HOVER : BUTTON, chip.label);
		}

		BufferedImage frame = w.frame;
		Graphics2D content = (Graphics2D) g.create(l.content.x, l.content.y, l.content.width, l.content.height);
		// Status text, or an empty string, replaces the frame while a status is set or no frame
		// exists yet.
		if (w.status != null || frame == null)
		{
			content.setColor(TEXT);
			content.drawString(w.status == null ? "" : w.status, WikiWindow.PAD, 16);
		}
		else
		{
			// The frame is drawn from the content area's top-left, and the clipped graphics cut
			// off anything beyond it.
			content.drawImage(frame, 0, 0, null);
		}
		content.dispose();

		// The vertical bar is always drawn; the horizontal one only when the layout provides one.
		scrollbar(g, w, l.vbar, true, l.content.height, w.contentHeight, w.scrollY);
		if (l.hbar != null)
		{
			scrollbar(g, w, l.hbar, false, l.content.width, w.contentWidth, w.scrollX);
		}

		if (l.playerSearch != null)
		{
			button(g, w, l.playerSearch, WikiWindow.Part.PLAYER_SEARCH, "");
			g.setColor(TEXT);
			// The oval and line draw a magnifying-glass icon on the blank search button.
			g.drawOval(l.playerSearch.x + 5, l.playerSearch.y + 4, 8, 8);
			g.drawLine(l.playerSearch.x + 12, l.playerSearch.y + 11, l.playerSearch.x + 15, l.playerSearch.y + 15);
			button(g, w, l.trackPlayer, WikiWindow.Part.TRACK_PLAYER, w.playerTracked ? "Untrack" : "Track");
			button(g, w, l.trackedList, WikiWindow.Part.TRACKED_LIST, "Tracked");
		}

		g.setColor(FRAME.brighter());
		// Draws diagonal grip lines every 4 px, e.g. at offsets 4, 8 and 12 for a GRIP of 16.
		for (int i = 4; i < WikiWindow.GRIP; i += 4)
		{
			g.drawLine(l.grip.x + i, l.grip.y + WikiWindow.GRIP - 2, l.grip.x + WikiWindow.GRIP - 2, l.grip.y + i);
		}

		String link = w.hoverLink;
		String text = link == null ? null : tooltip.apply(w, link);
		if (text != null)
		{
			// Split on newlines, so a multi-line text draws as separate rows.
			String[] lines = text.split("\n");
			FontMetrics fm = g.getFontMetrics();
			int width = 0;
			for (String line : lines)
			{
				width = Math.max(width, fm.stringWidth(line));
			}
			// Placed 12 px below and to the right of the pointer. Its width is the widest line
			// plus 8, and its height is the line count times the font height plus 6.
			Rectangle r = new Rectangle(w.mouse.x + 12, w.mouse.y + 12, width + 8, lines.length * fm.getHeight() + 6);
			g.setColor(BACKGROUND);
			g.fill(r);
			g.setColor(FRAME);
			g.draw(r);
			g.setColor(TEXT);
			for (int i = 0; i < lines.length; i++)
			{
				g.drawString(lines[i], r.x + 4, r.y + 3 + fm.getAscent() + i * fm.getHeight());
			}
		}
	}

	private static void scrollbar(Graphics2D g, WikiWindow w, Rectangle bar, boolean vertical,
		int viewport, int content, int scroll)
	{
		int s = WikiWindow.SCROLL_W;
		g.setColor(BAR);
		g.fill(bar);
		// The arrow buttons each take one SCROLL_W square, one at each end of the bar.
		Rectangle last = vertical
			? new Rectangle(bar.x, bar.y + bar.height - s, s, s)
			: new Rectangle(bar.x + bar.width - s, bar.y, s, s);
		button(g, w, new Rectangle(bar.x, bar.y, s, s), vertical ? WikiWindow.Part.UP : WikiWindow.Part.LEFT,
			vertical ? "\u25b2" : "\u25c0");
		button(g, w, last, vertical ? WikiWindow.Part.DOWN : WikiWindow.Part.RIGHT, vertical ? "\u25bc" : "\u25b6");
		// The thumb's track leaves out both arrow squares; thumb gives the thumb's position and
		// size within the track from the viewport, content and scroll.
		WikiWindow.Thumb t = vertical
			? WikiWindow.thumb(bar.y + s, bar.height - 2 * s, viewport, content, scroll)
			: WikiWindow.thumb(bar.x + s, bar.width - 2 * s, viewport, content, scroll);
		// Inset 2 px across the bar so the thumb sits inside it.
		button(g, w, vertical ? new Rectangle(bar.x + 2, t.pos, s - 4, t.size) : new Rectangle(t.pos, bar.y + 2, t.size, s - 4),
			vertical ? WikiWindow.Part.THUMB : WikiWindow.Part.HTHUMB, "");
	}

	private static void button(Graphics2D g, WikiWindow w, Rectangle r, WikiWindow.Part part, String label)
	{
		// A pressed part takes priority over hover.
		box(g, r, w.pressed == part ? PRESSED : w.hover == part ? HOVER : BUTTON, label);
	}

	private static void box(Graphics2D g, Rectangle r, Color color, String label)
	{
		g.setColor(color);
		g.fillRoundRect(r.x, r.y, r.width, r.height, 6, 6);
		g.setColor(TEXT);
		FontMetrics fm = g.getFontMetrics();
		// Centres the label: horizontally by its width, with the baseline at (height + ascent -
		// descent) / 2.
		g.drawString(label, r.x + (r.width - fm.stringWidth(label)) / 2, r.y + (r.height + fm.getAscent() - fm.getDescent()) / 2);
	}
}
