/*
 * Shows wiki pages in a window drawn on a canvas. Layout turns the current bounds into chrome
 * rectangles, and remote pages are fetched and sanitized on the executor while local HTML is
 * rendered at once. Either way the result is a WikiDocumentView, whose frame image of the visible
 * viewport is kept for a painter to draw. Mouse handlers hit-test canvas points through partAt,
 * then scroll, move, resize, click contents chips, follow links or call Host. loadSeq is bumped by
 * every navigation, local content and close, so late background results are dropped. After a
 * change to bounds or contents height, updateToc, scroll clamping and repaint keep frame in step
 * with the layout.
 */
package com.example.essentialsplus.wiki;

import com.example.essentialsplus.player.PlayerHiscoreHistory;

import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.IntSupplier;

import javax.swing.SwingUtilities;
import javax.swing.text.html.HTMLDocument;

import net.runelite.client.ui.FontManager;
import net.runelite.client.util.LinkBrowser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A draggable, resizable wiki page window drawn on the game canvas. The chrome (title bar with
 * back, external and close buttons, contents chips, scrollbars, resize grip) is laid out here in
 * canvas coordinates; page content is rendered by {@link WikiDocumentView} into a frame image.
 * Interaction is canvas-local: drag the title bar or frame to move, the grip to resize, use the
 * wheel or scrollbars to scroll, and click links to navigate the window in place.
 */
public class WikiWindow {
	private static final Logger log = LoggerFactory.getLogger(WikiWindow.class);

	/**
	 * Fetches pages and images; it is called only inside tasks handed to executor.
	 */
	private final WikiApi api;
	private final ExecutorService executor;
	/**
	 * Canvas size is read on each clamp, check and drag; a non-positive size means the canvas size
	 * is unknown, and clampBounds then leaves bounds alone.
	 */
	private final IntSupplier canvasWidth;
	private final IntSupplier canvasHeight;
	private final Host host;

	/**
	 * Callbacks to the owner for actions this window does not do itself. Each one that concerns a
	 * window is passed this instance.
	 */
	interface Host {
		void openInNewWindow(String title, String anchor, WikiWindow window);

		void searchPlayer(WikiWindow window, String name);

		void selectPlayerRange(WikiWindow window, PlayerHiscoreHistory.Range range);

		void togglePlayerTracking(WikiWindow window, String name);

		void showTrackedPlayers(WikiWindow window);

		void openTrackedPlayer(WikiWindow window, String name);

		void untrackPlayer(WikiWindow window, String name);

		void closed(WikiWindow window);

		/**
		 * Called when a move or resize drag ends, with the final bounds.
		 */
		void saveBounds(Rectangle bounds);

		/**
		 * Called on the EDT once a remote page is shown, with the title reported by the fetched
		 * page; openContent never calls it.
		 */
		void pageOpened(String title);
	}

	// -- chrome geometry -----------------------------------------------------------------------
	static final int TITLE_H = 30, SCROLL_W = 16, PAD = 6;
	/**
	 * clampBounds and grip dragging never let the window go below MIN_W by MIN_H; GRIP is the side
	 * of the square resize handle in the bottom-right corner.
	 */
	static final int MIN_W = 300, MIN_H = 220, GRIP = 14;
	/**
	 * A contents row therefore takes CHIP_H + CHIP_GAP = 20 px.
	 */
	static final int CHIP_H = 16, CHIP_GAP = 4;
	// scroll steps for the mouse wheel and the arrow buttons
	private static final int WHEEL_STEP = 48, ARROW_STEP = 24;

	/** Hit-test regions of the window. */
	enum Part
	{NONE, TITLE, CLOSE, EXTERNAL, BACK, PLAYER_SEARCH, TRACK_PLAYER, TRACKED_LIST, TOC, UP, DOWN, TRACK, THUMB, LEFT, RIGHT, HTRACK, HTHUMB, GRIP, CONTENT, FRAME}

	/**
	 * All chrome rectangles, in canvas coordinates, built from one bounds in a single pass. A new
	 * Layout is built on each call and never cached, so it always matches the current bounds and
	 * contents height.
	 */
	static final class Layout {
		final Rectangle bounds, title, close, external, back, playerSearch, trackPlayer, trackedList, toc, content, vbar, hbar, grip;

		Layout(Rectangle b, int border, int corner, int externalWidth, boolean horizontal, int tocHeight,
			   boolean showPlayerTools)
		{
			bounds = b;
			// Inset of the back and close buttons from the side edges, at least border + 4 and
			// corner + 2; border 6 and corner 6 give 10.
			int side = Math.max(border + 4, corner + 2);
			title = new Rectangle(b.x + border, b.y + border, b.width - 2 * border, TITLE_H);
			close = new Rectangle(b.x + b.width - side - 26, b.y + border + 3, 26, TITLE_H - 7);
			external = new Rectangle(close.x - PAD - externalWidth, b.y + border + 6, externalWidth, TITLE_H - 12);
			back = new Rectangle(b.x + side, b.y + border + 6, 40, TITLE_H - 12);
			int left = b.x + border + PAD;
			int right = b.x + b.width - border - PAD;
			int top = title.y + title.height + 2;
			// With a zero tocHeight the contents row takes no space and the content starts 2 px
			// below the title.
			toc = new Rectangle(left, top + 2, right - left, tocHeight);
			if (tocHeight > 0)
			{
				top = toc.y + toc.height + 4;
			}
			int bottom = b.y + b.height - border - PAD;
			if (showPlayerTools)
			{
				// The player buttons form one 20 px row at the bottom, right-aligned and at most
				// 194 px wide. At 194 px: buttonWidth = (194 - 20 - 12) / 2 = 81, trackedList is
				// 194 - 81 - 4 - 24 = 85 wide, and the search button takes the last 20 px (81 + 4
				// + 85 + 4 + 20 = 194).
				int actionWidth = Math.min(194, right - left);
				int searchWidth = 20;
				int buttonWidth = (actionWidth - searchWidth - 12) / 2;
				int actionY = bottom - 20;
				trackPlayer = new Rectangle(right - actionWidth, actionY, buttonWidth, 20);
				trackedList = new Rectangle(trackPlayer.x + buttonWidth + 4, actionY, actionWidth - buttonWidth - 4, 20);
				trackedList.width -= searchWidth + 4;
				playerSearch = new Rectangle(right - searchWidth, actionY, searchWidth, 20);
				// Content and scrollbars end 4 px above the button row.
				bottom = actionY - 4;
			}
			else
			{
				// Null rectangles mean no player buttons; partAt null-checks them before
				// hit-testing.
				playerSearch = null;
				trackPlayer = null;
				trackedList = null;
			}
			// The horizontal bar only exists while the page is wider than the window, and the
			// content viewport shrinks to reserve it.
			int hbarH = horizontal ? SCROLL_W : 0;
			// The content viewport ends 4 px left of the vertical bar, and both lose hbarH at the
			// bottom.
			vbar = new Rectangle(right - SCROLL_W, top, SCROLL_W, bottom - top - hbarH);
			content = new Rectangle(left, top, vbar.x - 4 - left, bottom - top - hbarH);
			hbar = horizontal ? new Rectangle(left, bottom - SCROLL_W, content.width, SCROLL_W) : null;
			// The grip overlaps the bottom-right corner; partAt tests it first, so it takes
			// priority over anything beneath it.
			grip = new Rectangle(b.x + b.width - GRIP, b.y + b.height - GRIP, GRIP, GRIP);
		}
	}

	/** Scrollbar thumb position and size along a track. */
	static final class Thumb
	{
		/**
		 * pos is an absolute canvas coordinate along the bar's axis; size is the thumb length in
		 * pixels.
		 */
		final int pos, size;

		Thumb(int pos, int size)
		{
			this.pos = pos;
			this.size = size;
		}
	}

	/** A page heading and its y offset in the content. */
	static final class Section
	{
		final String title, anchor;
		/**
		 * level 2 counts as a top-level section in currentSection and updateToc; y is the content
		 * offset used for scrolling to the heading.
		 */
		final int level, y;

		Section(String title, String anchor, int level, int y)
		{
			this.title = title;
			this.anchor = anchor;
			this.level = level;
			this.y = y;
		}
	}

	/**
	 * One clickable chip of the contents bar. rect is relative to the toc rectangle's origin;
	 * section is an index into sections or one of the negative CHIP_ constants.
	 */
	static final class Chip
	{
		final Rectangle rect;
		final int section;
		final String label;

		Chip(Rectangle rect, int section, String label)
		{
			this.rect = rect;
			this.section = section;
			this.label = label;
		}
	}

	static final class Toc
	{
		/**
		 * Height 0, so Layout reserves no contents row.
		 */
		static final Toc EMPTY = new Toc(Collections.emptyList(), 0);

		final List<Chip> chips;
		final int height;

		Toc(List<Chip> chips, int height)
		{
			this.chips = chips;
			this.height = height;
		}
	}

	/**
	 * Back-history record: a page title and the scroll offset to restore.
	 */
	private static final class Entry
	{
		final String title;
		final int scrollY;

		Entry(String title, int scrollY)
		{
			this.title = title;
			this.scrollY = scrollY;
		}
	}

	/**
	 * Negative markers stored in Chip.section for the label, expand and collapse chips; they can
	 * never be section indices.
	 */
	static final int CHIP_LABEL = -1, CHIP_MORE = -2, CHIP_LESS = -3;
	/**
	 * Link prefixes checked in order by openLink. The two player prefixes carry a URL-encoded name
	 * after them; the '#' prefixes are handled before ordinary in-page anchors.
	 */
	public static final String OPEN_PLAYER_LINK = "essentialsplus-player:";
	public static final String UNTRACK_PLAYER_LINK = "essentialsplus-untrack:";
	public static final String PRICE_MODE_LINK = "#essentialsplus-price:";
	public static final String BONUS_TOOLTIP_LINK = "#essentialsplus-bonus:";
	public static final String SKILL_TOOLTIP_LINK = "#essentialsplus-skill:";

	// back navigation history of (title, scrollY) entries, capped at HISTORY
	private static final int HISTORY = 50;
	/**
	 * Newest entry at the head (push and poll); the oldest are trimmed from the tail.
	 */
	private final Deque<Entry> history = new ArrayDeque<>();

	// page state
	private WikiDocumentView view;
	/**
	 * A background load captures this value and only applies its result if it is unchanged.
	 */
	private int loadSeq; // guards against stale background loads and late EDT updates
	private boolean tocExpanded; // current page's contents: true = show all sections
	// whether the window is showing
	volatile boolean open;
	/**
	 * Replaced with a new Rectangle instead of being mutated, so other threads never see a
	 * half-updated rectangle.
	 */
	volatile Rectangle bounds;
	volatile int border = 6, corner = 6, externalWidth = 96;
	volatile String title = "";
	/**
	 * Non-null only while local content is shown; its prefix decides whether the player buttons
	 * appear.
	 */
	volatile String contentKey;
	volatile String playerSearchName = "";
	volatile PlayerHiscoreHistory.Range playerStatsRange = PlayerHiscoreHistory.Range.DAILY;
	volatile boolean playerHaPrices;
	volatile boolean playerTracked;
	public static final String TRACKED_PLAYERS_KEY = "tracked-players";
	private static final String PLAYER_EQUIPMENT_PREFIX = "player-equipment:";
	volatile String status;
	/**
	 * Last rendered viewport image; it is null while loading, after a failure and after close.
	 */
	volatile BufferedImage frame;

	// -- scroll state (content coordinates), written on the EDT -------------------------------
	volatile int scrollX, scrollY, contentWidth, contentHeight;
	volatile List<Section> sections = Collections.emptyList();
	volatile Toc toc = Toc.EMPTY;
	volatile boolean tocHidden; // user collapsed the contents bar
	/**
	 * Index into toc.chips under the mouse, or -1.
	 */
	volatile int hoverChip = -1;

	// -- interaction state --------------------------------------------------------------------
	volatile Part hover = Part.NONE, pressed = Part.NONE;
	volatile String hoverLink;
	/**
	 * TITLE drags move the window (also started from FRAME), GRIP drags resize, THUMB and HTHUMB
	 * drags scroll.
	 */
	private Part drag = Part.NONE;
	/**
	 * For moves dragDx/dragDy are the pointer offset from the top-left corner, for resizes the
	 * distance to the bottom-right corner; dragStart* record the thumb drag origin.
	 */
	private int dragDx, dragDy, dragStartScroll, dragStartMouse;
	volatile Point mouse = new Point();
	volatile boolean canGoBack;
	volatile long lastDrawn; // time of the last paint; hit-testing ignores a window not drawn recently
	/**
	 * Title of the shown remote page, or null for local content. It drives history pushes,
	 * same-page anchor checks and externalUrl.
	 */
	private String currentTitle;

	WikiWindow(WikiApi api, ExecutorService executor, IntSupplier canvasWidth, IntSupplier canvasHeight,
			   Rectangle initialBounds, Host host)
	{
		this.api = api;
		this.executor = executor;
		this.canvasWidth = canvasWidth;
		this.canvasHeight = canvasHeight;
		this.host = host;
		// Default placement when no saved bounds are given.
		bounds = initialBounds != null ? initialBounds : new Rectangle(60, 40, 520, 420);
	}

	boolean isOpen()
	{
		return open;
	}

	void open(String pageTitle, String anchor)
	{
		// Opening pushes the current page onto history just as following a link does.
		navigate(pageTitle, anchor, true, 0);
	}

	void close()
	{
		open = false;
		// Bumping loadSeq makes any load still in flight return without reinstating view or frame.
		loadSeq++;
		frame = null;
		view = null;
		drag = Part.NONE;
		hover = Part.NONE;
		host.closed(this);
	}

	Layout layout()
	{
		return layout(bounds);
	}

	Layout layout(Rectangle b)
	{
		// The horizontal bar is needed only when the content is wider than the viewport measured
		// without the bar, so this choice does not depend on itself.
		return new Layout(b, border, corner, externalWidth, contentWidth > 0 && viewportWidth(b) < contentWidth,
				toc.height, isPlayerToolsContent());
	}

	/**
	 * @return the content viewport width for a bounds, ignoring the horizontal scrollbar and the
	 * contents bar.
	 */
	private int viewportWidth(Rectangle b)
	{
		// Built with no horizontal bar and no contents row; the player-button row is kept because
		// it changes only the height.
		return new Layout(b, border, corner, externalWidth, false, 0, isPlayerToolsContent()).content.width;
	}

	boolean isPlayerEquipmentContent()
	{
		return contentKey != null && contentKey.startsWith(PLAYER_EQUIPMENT_PREFIX);
	}

	private boolean isPlayerToolsContent()
	{
		// Player buttons show for player equipment content and for the tracked-players list.
		return isPlayerEquipmentContent() || TRACKED_PLAYERS_KEY.equals(contentKey);
	}

	public String playerSearchName()
	{
		return playerSearchName;
	}

	public PlayerHiscoreHistory.Range playerStatsRange()
	{
		return playerStatsRange;
	}

	public boolean playerHaPrices()
	{
		return playerHaPrices;
	}

	/**
	 * Resets window state at once, then fetches, sanitizes and builds the document on the
	 * executor, and installs it on the EDT if no newer load began. restoreScroll is used when no
	 * anchor is given.
	 */
	private void navigate(String pageTitle, String anchor, boolean push, int restoreScroll)
	{
		// Blank titles are ignored and nothing in the window changes.
		if (pageTitle == null || pageTitle.trim().isEmpty())
		{
			return;
		}
		if (!open)
		{
			open = true;
			// On first opening, saved bounds are fitted to the current canvas.
			clampBounds();
		}
		// Pushes the page being left, with its scroll, unless the same title is reloaded (compared
		// case-insensitively).
		if (push && currentTitle != null && !currentTitle.equalsIgnoreCase(pageTitle))
		{
			history.push(new Entry(currentTitle, scrollY));
			// Keeps at most HISTORY entries by dropping the oldest.
			while (history.size() > HISTORY)
			{
				history.removeLast();
			}
		}
		canGoBack = !history.isEmpty();
		int seq = ++loadSeq;
		// Clearing contentKey leaves local-content mode, so the player buttons disappear.
		contentKey = null;
		playerSearchName = "";
		playerStatsRange = PlayerHiscoreHistory.Range.DAILY;
		currentTitle = pageTitle;
		title = pageTitle;
		status = "Loading...";
		frame = null;
		hoverLink = null;
		sections = Collections.emptyList();
		toc = Toc.EMPTY;
		// Read on the calling thread to size images; the EDT callback reads the width again for
		// layout, so a resize during the load is still honoured.
		int width = viewportWidth(); // captured for the background load
		executor.execute(() -> {
		try
		{
			WikiApi.Page page = api.fetchPage(pageTitle);
			String raw = page.html;
			// For "File:" pages the image itself is placed first, centred, using the title after
			// the 5-character prefix.
			if (page.title.startsWith("File:"))
			{
				String src = "https://oldschool.runescape.wiki/images/" + WikiApi.encodeTitle(
						page.title.substring(5));
				raw = "<p style=\"text-align:center\"><img src=\"" + src + "\"></p>" + raw;
			}
			// Sanitize image-free first only to discover which images are needed.
			int maxImage = Math.max(120, width - 24);
			// This pass gets null images only so that first.images lists the URLs to fetch.
			WikiHtml.Result first = WikiHtml.sanitize(raw, maxImage, null);
			List<String> urls = new ArrayList<>(first.images);
			// At most the first 250 image URLs are requested.
			Map<String, BufferedImage> images = api.fetchImages(
				urls.size() > 250 ? urls.subList(0, 250) : urls,
				12000L);
			// The second pass uses the fetched images to produce the final HTML.
			WikiHtml.Result html = WikiHtml.sanitize(raw, maxImage, images);
			HTMLDocument doc =
				WikiDocumentView.buildDocument(html.html, WikiApi.pageUrl(page.title), images);
			SwingUtilities.invokeLater(() -> {
				if (seq != loadSeq)
				{
					return; // a newer navigation superseded this one
				}
				WikiDocumentView v = new WikiDocumentView();
				v.setDocument(doc, viewportWidth());
				view = v;
				// The title comes from the fetched page, not from the requested one.
				currentTitle = page.title;
				title = page.title;
				status = null;
				contentWidth = v.contentWidth();
				contentHeight = v.height();
				tocExpanded = false;
				sections = v.sections();
				updateToc();
				scrollX = 0;
				int y = restoreScroll;
				if (anchor != null)
				{
					// An anchor overrides restoreScroll and lands 4 px above the heading, never
					// below 0.
					y = Math.max(0, v.anchorY(anchor) - 4);
				}
				scrollY = clampScrollY(y);
				repaint();
				host.pageOpened(page.title);
			});
		}
		catch (Exception e)
		{
			log.debug("wiki page {} failed", pageTitle, e);
			// Falls back to the exception class name when there is no message.
			String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
			SwingUtilities.invokeLater(() -> {
				// An error is shown only if no newer load has started since.
				if (seq == loadSeq)
				{
					status = "Could not load page: " + msg;
				}
			});
		}
	});
	}

	void openContent(String key, String pageTitle, String html)
	{
		openContent(key, pageTitle, html, Collections.emptyMap());
	}

	/** Show locally generated HTML without fetching anything remote. */
	void openContent(String key, String pageTitle, String html, Map<String, BufferedImage> images)
	{
		if (!open)
		{
			open = true;
			clampBounds();
		}
		// Bumping loadSeq cancels any remote page still loading.
		loadSeq++;
		// key must be non-null. Reopening the same key keeps the chosen range, price mode and
		// tracked flag; a new key resets them.
		boolean sameContent = key.equals(contentKey);
		contentKey = key;
		if (!sameContent)
		{
			playerStatsRange = PlayerHiscoreHistory.Range.DAILY;
			playerHaPrices = false;
			playerTracked = false;
		}
		// A player equipment title "Stats: X" yields the search name "X"; any other title clears
		// it.
		playerSearchName = isPlayerEquipmentContent()
			&& pageTitle.startsWith("Stats: ")
			? pageTitle.substring("Stats: ".length())
			: "";
		// Local content has no page title, so history is cleared and externalUrl falls back to
		// title.
		currentTitle = null;
		title = pageTitle;
		history.clear();
		canGoBack = false;
		status = "Loading...";
		frame = null;
		view = null;
		hoverLink = null;
		sections = Collections.emptyList();
		toc = Toc.EMPTY;
		try
		{
			Map<String, BufferedImage> cachedImages = images == null ? Collections.emptyMap() : images;
			WikiHtml.Result safe = WikiHtml.sanitize(html, Math.max(120, viewportWidth() - 24), cachedImages);
			HTMLDocument doc =
				WikiDocumentView.buildDocument(safe.html, WikiApi.pageUrl(pageTitle), cachedImages);
			WikiDocumentView v = new WikiDocumentView();
			v.setDocument(doc, viewportWidth());
			view = v;
			status = null;
			contentWidth = v.contentWidth();
			contentHeight = v.height();
			tocExpanded = false;
			sections = v.sections();
			updateToc();
			scrollX = 0;
			scrollY = 0;
			repaint();
		}
		catch (Exception e)
		{
			log.debug("local wiki window content failed", e);
			status = "Could not render content";
		}
	}

	/**
	 * Only re-composes the frame for local content; it does not re-flow the document.
	 */
	void refreshContent()
	{
		if (contentKey == null || view == null)
		{
			return;
		}
		repaint();
	}

	private void back()
	{
		// Takes the newest entry; navigate with push false restores its scroll, clamped once the
		// page has loaded.
		Entry e = history.poll();
		canGoBack = !history.isEmpty();
		if (e != null)
		{
			currentTitle = null; // navigate without re-pushing history
			navigate(e.title, null, false, e.scrollY);
		}
	}

	/** A resolved wiki URL: the page title plus optional section anchor. */
	public static final class Target
	{
		public final String title, anchor;

		Target(String title, String anchor)
		{
			this.title = title;
			this.anchor = anchor;
		}
	}

	/** Map an internal {@code /w/Title} wiki URL to a target, or {@code null} for other links. */
	public static Target parseWikiUrl(String href)
	{
		String internal = "https://oldschool.runescape.wiki/w/";
		// Only absolute article URLs without a query string are treated as wiki pages.
		if (href == null || !href.startsWith(internal) || href.contains("?"))
		{
			return null;
		}
		String rest = href.substring(internal.length());
		String anchor = null;
		// The fragment is split off and decoded separately. Underscores become spaces only in the
		// title, so "/w/Some_page#Drop_table" gives title "Some page" and anchor "Drop_table".
		int hash = rest.indexOf('#');
		if (hash >= 0)
		{
			anchor = decode(rest.substring(hash + 1));
			rest = rest.substring(0, hash);
		}
		return new Target(decode(rest).replace('_', ' '), anchor);
	}

	private void openLink(String href, boolean newWindow)
	{
		// A price-mode link ending in "ha" (any case) sets playerHaPrices and any other suffix
		// clears it; the host then reloads with the current range.
		if (href.startsWith(PRICE_MODE_LINK))
		{
			playerHaPrices = href.substring(PRICE_MODE_LINK.length()).equalsIgnoreCase("ha");
			host.selectPlayerRange(this, playerStatsRange);
			return;
		}
		// Tooltip links do nothing on click, but they must be caught here before the generic '#'
		// branch.
		if (href.startsWith(BONUS_TOOLTIP_LINK))
		{
			return;
		}
		if (href.startsWith(SKILL_TOOLTIP_LINK))
		{
			return;
		}
		if (href.startsWith(OPEN_PLAYER_LINK))
		{
			host.openTrackedPlayer(this, decode(href.substring(OPEN_PLAYER_LINK.length())));
			return;
		}
		if (href.startsWith(UNTRACK_PLAYER_LINK))
		{
			host.untrackPlayer(this, decode(href.substring(UNTRACK_PLAYER_LINK.length())));
			return;
		}
		if (href.startsWith("#"))
		{
			String anchor = decode(href.substring(1));
			// A middle click opens the current remote page at the anchor in a new window;
			// otherwise, and always for local content, the window scrolls in place.
			if (newWindow && currentTitle != null)
			{
				host.openInNewWindow(currentTitle, anchor, this);
			}
			else
			{
				scrollToAnchor(anchor);
			}
			return;
		}
		Target target = parseWikiUrl(href);
		if (target != null)
		{
			if (newWindow)
			{
				host.openInNewWindow(target.title, target.anchor, this);
			}
			else if (target.title.equalsIgnoreCase(currentTitle) && target.anchor != null)
			{
				scrollToAnchor(target.anchor);
			}
			else
			{
				navigate(target.title, target.anchor, true, 0);
			}
			return;
		}
		try
		{
			// Any other link opens in the external browser only for http or https; a malformed URI
			// is ignored.
			String scheme = URI.create(href).getScheme();
			if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
			{
				LinkBrowser.browse(href);
			}
		}
		catch (IllegalArgumentException ignored)
		{
		}
	}

	private void scrollToAnchor(String anchor)
	{
		if (view == null)
		{
			return;
		}
		// A negative y means the anchor is unknown, and the window stays put.
		int y = view.anchorY(anchor);
		if (y >= 0)
		{
			scrollY = clampScrollY(y - 4);
			repaint();
		}
	}

	private static String decode(String s)
	{
		try
		{
			// '+' is escaped first so it stays a literal plus instead of decoding to a space;
			// malformed escapes return the input unchanged.
			return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e)
		{
			return s;
		}
	}

	String externalUrl()
	{
		// Uses the remote page title, then the local content title, and the wiki root if both are
		// empty.
		String t = currentTitle != null ? currentTitle : title;
		return t == null || t.isEmpty() ? "https://oldschool.runescape.wiki" : WikiApi.pageUrl(t);
	}

	/** Index of the last section whose heading is at or above the scroll position, or -1. */
	static int currentSection(List<Section> sections, int scrollY, boolean includeSubsections)
	{
		int current = -1;
		for (int i = 0; i < sections.size(); i++)
		{
			Section s = sections.get(i);
			if (s.y > scrollY + 8)
			{
				break;
			}
			if (includeSubsections || s.level == 2)
			{
				current = i;
			}
		}
		return current;
	}

	// ---- table of contents ---------------------------------------------------------------
	// The contents are shown as a chip bar under the title: one clickable chip per section,
	// limited to two rows by default with a "+N more" chip that expands to all sections and
	// subsections.
	private void updateToc()
	{
		List<Section> secs = sections;
		if (secs.isEmpty())
		{
			toc = Toc.EMPTY;
			return;
		}
		// Chips may use the full width of content plus vertical bar, measured with no contents row
		// and no horizontal bar.
		Layout base = new Layout(bounds, border, corner, externalWidth, false, 0, isPlayerToolsContent());
		int width = base.vbar.x + base.vbar.width - base.content.x;
		FontMetrics fm = metrics();
		int rowStep = CHIP_H + CHIP_GAP;
		List<Chip> chips = new ArrayList<>();
		String labelText = tocHidden ? "Contents [show]" : "Contents [hide]";
		// The label chip is always first, at 0,0; when the bar is hidden it is the only chip, and
		// the height is CHIP_H + 2.
		chips.add(new Chip(new Rectangle(0, 0, fm.stringWidth(labelText) + 4, CHIP_H), CHIP_LABEL, labelText));
		if (tocHidden)
		{
			toc = new Toc(chips, CHIP_H + 2);
			return;
		}
		List<Integer> visible = new ArrayList<>();
		int subsections = 0;
		// When collapsed only level-2 sections get chips; deeper ones are counted so the "+N more"
		// chip includes them.
		for (int i = 0; i < secs.size(); i++)
		{
			if (secs.get(i).level == 2 || tocExpanded)
			{
				visible.add(i);
			}
			else
			{
				subsections++;
			}
		}
		// When expanded, up to half the window height in rows, at least 2; a 420 px tall window
		// gives 420 / 2 / 20 = 10 rows.
		int maxRows = tocExpanded ? Math.max(2, bounds.height / 2 / rowStep) : 2;
		int x = chips.get(0).rect.width + 8;
		int row = 0, placed = 0;
		for (int idx : visible)
		{
			String text = secs.get(idx).title;
			int w = fm.stringWidth(text) + 10;
			// Wraps when the chip would pass the width, except at the start of a row, so an
			// over-wide chip gets a row to itself, clipped to the width.
			if (x > 0 && x + w > width)
			{
				row++;
				x = 0;
			}
			if (row >= maxRows)
			{
				break;
			}
			chips.add(new Chip(new Rectangle(x, row * rowStep, Math.min(w, width), CHIP_H), idx, text));
			x += w + CHIP_GAP;
			placed++;
		}
		// Hidden = visible sections that did not fit plus the collapsed subsections.
		int hidden = visible.size() - placed + subsections;
		// "+N more" appears when anything is hidden; "less" appears when expanded and everything
		// fits.
		if (hidden > 0 || tocExpanded)
		{
			int kind = hidden > 0 ? CHIP_MORE : CHIP_LESS;
			while (true)
			{
				String text = kind == CHIP_MORE ? "+" + hidden + " more" : "less";
				int w = fm.stringWidth(text) + 10;
				Chip last = chips.get(chips.size() - 1);
				int lastRow = last.rect.y / rowStep;
				// First tries to fit the chip after the last chip on the same row.
				int end = last.rect.x + last.rect.width + CHIP_GAP;
				if (end + w <= width)
				{
					chips.add(new Chip(new Rectangle(end, lastRow * rowStep, w, CHIP_H), kind, text));
					break;
				}
				// Otherwise it starts a new row if rows remain; "less" always gets a new row, even
				// past maxRows.
				if (lastRow + 1 < maxRows || kind == CHIP_LESS)
				{
					chips.add(new Chip(new Rectangle(0, (lastRow + 1) * rowStep, w, CHIP_H), kind, text));
					break;
				}
				if (last.section < 0)
				{
					break; // only the label chip is left; nothing more to drop
				}
				// No room for the more/less chip: drop the last section chip and count it as hidden
				chips.remove(chips.size() - 1);
				hidden++;
				kind = CHIP_MORE;
			}
		}
		int rows = 0;
		for (Chip c : chips)
		{
			rows = Math.max(rows, c.rect.y / rowStep + 1);
		}
		// Height is rows * 20 - 4 + 2, so two rows take 38 px.
		toc = new Toc(chips, rows * rowStep - CHIP_GAP + 2);
	}

	private static FontMetrics chipMetrics;

	/**
	 * Created once from a 1x1 image so chip text can be measured without any on-screen component.
	 */
	private static FontMetrics metrics()
	{
		if (chipMetrics == null)
		{
			BufferedImage img = new BufferedImage(1, 1,
					BufferedImage.TYPE_INT_ARGB);
			chipMetrics = img.createGraphics().getFontMetrics(
					FontManager.getRunescapeSmallFont());
		}
		return chipMetrics;
	}

	private int chipAt(Point p)
	{
		Layout l = layout();
		List<Chip> chips = toc.chips;
		for (int i = 0; i < chips.size(); i++)
		{
			Rectangle r = chips.get(i).rect;
			// Chip rectangles are relative to the toc origin, so they are offset by the layout's
			// toc position before testing.
			if (p.x >= l.toc.x + r.x && p.x < l.toc.x + r.x + r.width
					&& p.y >= l.toc.y + r.y && p.y < l.toc.y + r.y + r.height)
			{
				return i;
			}
		}
		return -1;
	}

	private void clickChip(int index)
	{
		List<Chip> chips = toc.chips;
		if (index < 0 || index >= chips.size())
		{
			return;
		}
		Chip chip = chips.get(index);
		int oldHeight = toc.height;
		switch (chip.section)
		{
			case CHIP_LABEL:
				tocHidden = !tocHidden;
				break;
			case CHIP_MORE:
				tocExpanded = true;
				break;
			case CHIP_LESS:
				tocExpanded = false;
				break;
			default:
				List<Section> secs = sections;
				if (chip.section < secs.size())
				{
					// A section chip scrolls to 4 px above its heading.
					scrollY = clampScrollY(secs.get(chip.section).y - 4);
				}
				break;
		}
		// Control chips rebuild the chip list, so the hovered index is cleared because chip
		// indices may shift.
		if (chip.section < 0)
		{
			updateToc();
			hoverChip = -1;
			// the contents bar changed height, so the viewport did too: keep the scroll in bounds
			if (toc.height != oldHeight)
			{
				scrollY = clampScrollY(scrollY);
			}
		}
		repaint();
	}

	private int viewportWidth()
	{
		// Never below 50 px, even for very narrow bounds.
		return Math.max(50, viewportWidth(bounds));
	}

	private int clampScrollY(int y)
	{
		Layout l = layout();
		// When the content is shorter than the viewport the upper bound is negative and the result
		// is 0.
		return Math.max(0, Math.min(y, contentHeight - l.content.height));
	}

	private int clampScrollX(int x)
	{
		Layout l = layout();
		return Math.max(0, Math.min(x, contentWidth - l.content.width));
	}

	private void scrollBy(int dx, int dy)
	{
		int nx = clampScrollX(scrollX + dx);
		int ny = clampScrollY(scrollY + dy);
		// Repaints only when an offset actually changed after clamping.
		if (nx != scrollX || ny != scrollY)
		{
			scrollX = nx;
			scrollY = ny;
			repaint();
		}
	}

	/** Compose the viewport frame for the current scroll position. */
	private void repaint()
	{
		WikiDocumentView v = view;
		if (v == null)
		{
			return;
		}
		Layout l = layout();
		// The frame is exactly the size of the content viewport at the current offsets.
		frame = v.paint(l.content.width, l.content.height, scrollX, scrollY);
	}

	/** Re-flow the content for the current window size, keeping the relative scroll position. */
	private void relayout()
	{
		// The first updateToc uses the new bounds so the contents height feeds the layout; it runs
		// again after sections are re-read.
		updateToc();
		WikiDocumentView v = view;
		if (v == null)
		{
			return;
		}
		// Keeps the relative position: scrollY 500 of height 2000 is 0.25, which becomes 750 when
		// the content re-flows to 3000, then clamped.
		int oldHeight = Math.max(1, contentHeight);
		double ratio = scrollY / (double) oldHeight;
		v.layout(viewportWidth());
		contentWidth = v.contentWidth();
		contentHeight = v.height();
		sections = v.sections();
		updateToc();
		scrollX = clampScrollX(scrollX);
		scrollY = clampScrollY((int) (ratio * contentHeight));
		repaint();
	}

	/** Scrollbar thumb geometry for a track. */
	static Thumb thumb(int trackStart, int trackLength, int viewport, int content, int scroll)
	{
		if (content <= viewport || trackLength <= 0)
		{
			// Nothing to scroll, or no track: the thumb fills the whole track.
			return new Thumb(trackStart, trackLength);
		}
		int size = Math.max(18, (int) ((long) trackLength * viewport / content));
		size = Math.min(size, trackLength);
		int range = content - viewport;
		int pos = trackStart + (int) ((long) (trackLength - size) * scroll / range);
		return new Thumb(pos, size);
	}

	// ---- geometry safety -----------------------------------------------------------------

	private void clampBounds()
	{
		Rectangle b = new Rectangle(bounds);
		int cw = canvasWidth.getAsInt(), ch = canvasHeight.getAsInt();
		if (cw <= 0 || ch <= 0)
		{
			return;
		}
		// Size is clamped to the canvas but never below the minimum, then the position is clamped
		// to keep the window inside. On an 800 px canvas, x 700 with width 520 becomes x 280; on a
		// canvas narrower than MIN_W, x becomes 0.
		b.width = Math.max(MIN_W, Math.min(b.width, cw));
		b.height = Math.max(MIN_H, Math.min(b.height, ch));
		b.x = Math.max(0, Math.min(b.x, cw - b.width));
		b.y = Math.max(0, Math.min(b.y, ch - b.height));
		if (!b.equals(bounds))
		{
			bounds = b;
		}
	}

	/** If the canvas shrank since the window was placed, pull it back on-screen on the EDT. */
	void ensureOnScreen()
	{
		Rectangle b = bounds;
		int cw = canvasWidth.getAsInt(), ch = canvasHeight.getAsInt();
		// The check runs cheaply on the calling thread; the clamp runs on the EDT and re-flows
		// only if the size changed.
		if (cw > 0 && ch > 0 && (b.x + b.width > cw || b.y + b.height > ch
				|| b.x < 0 || b.y < 0))
		{
			SwingUtilities.invokeLater(() -> {
				Rectangle before = bounds;
				clampBounds();
				if (before.width != bounds.width || before.height != bounds.height)
				{
					relayout();
				}
			});
		}
	}

	// ---- mouse handling (canvas-local) ---------------------------------------------------

	/** @return the chrome part under a canvas point (recent on-screen frames only) */
	Part partAt(Point p)
	{
		Rectangle b = bounds;
		// A closed window, a point outside it, or a window not drawn in the last 500 ms hits
		// nothing.
		if (!open || !b.contains(p) || System.currentTimeMillis() - lastDrawn > 500)
		{
			return Part.NONE;
		}
		Layout l = layout(b);
		// Order matters where rectangles overlap: grip, close, player buttons, external, back
		// (only when history exists), title, contents, scrollbars, content, and then the frame
		// border.
		if (l.grip.contains(p))
		{
			return Part.GRIP;
		}
		if (l.close.contains(p))
		{
			return Part.CLOSE;
		}
		if (l.playerSearch != null && l.playerSearch.contains(p))
		{
			return Part.PLAYER_SEARCH;
		}
		if (l.trackPlayer != null && l.trackPlayer.contains(p))
		{
			return Part.TRACK_PLAYER;
		}
		if (l.trackedList != null && l.trackedList.contains(p))
		{
			return Part.TRACKED_LIST;
		}
		if (l.external.contains(p))
		{
			return Part.EXTERNAL;
		}
		if (canGoBack && l.back.contains(p))
		{
			return Part.BACK;
		}
		if (l.title.contains(p))
		{
			return Part.TITLE;
		}
		if (l.toc.height > 0 && l.toc.contains(p))
		{
			return Part.TOC;
		}
		if (l.vbar.contains(p))
		{
			// The arrows take the first and last SCROLL_W pixels of the bar; between them is the
			// track, which holds the thumb.
			if (p.y < l.vbar.y + SCROLL_W)
			{
				return Part.UP;
			}
			if (p.y >= l.vbar.y + l.vbar.height - SCROLL_W)
			{
				return Part.DOWN;
			}
			Thumb t = thumb(l.vbar.y + SCROLL_W, l.vbar.height - 2 * SCROLL_W,
					l.content.height, contentHeight, scrollY);
			return p.y >= t.pos && p.y < t.pos + t.size ? Part.THUMB : Part.TRACK;
		}
		if (l.hbar != null && l.hbar.contains(p))
		{
			if (p.x < l.hbar.x + SCROLL_W)
			{
				return Part.LEFT;
			}
			if (p.x >= l.hbar.x + l.hbar.width - SCROLL_W)
			{
				return Part.RIGHT;
			}
			Thumb t = thumb(l.hbar.x + SCROLL_W, l.hbar.width - 2 * SCROLL_W,
					l.content.width, contentWidth, scrollX);
			return p.x >= t.pos && p.x < t.pos + t.size ? Part.HTHUMB : Part.HTRACK;
		}
		if (l.content.contains(p))
		{
			return Part.CONTENT;
		}
		return Part.FRAME;
	}

	private String linkAt(Point p)
	{
		WikiDocumentView v = view;
		// No links are live while a loading or error status is shown.
		if (v == null || status != null)
		{
			return null;
		}
		Layout l = layout();
		// Converts a canvas point to content coordinates.
		return v.linkAt(p.x - l.content.x + scrollX, p.y - l.content.y + scrollY);
	}

	/** Consumes the event whenever it hits the window, even when nothing happens. */
	void mousePressed(MouseEvent e)
	{
		Point p = e.getPoint();
		Part part = partAt(p);
		if (part == Part.NONE)
		{
			return;
		}
		e.consume();
		// A middle click opens a link or a section chip in a new window; it never starts a drag or
		// a button press.
		if (SwingUtilities.isMiddleMouseButton(e))
		{
			if (part == Part.CONTENT)
			{
				String href = linkAt(p);
				if (href != null)
				{
					openLink(href, true);
				}
			}
			else if (part == Part.TOC)
			{
				int chip = chipAt(p);
				List<Chip> chips = toc.chips;
				List<Section> secs = sections;
				if (chip >= 0 && chips.get(chip).section >= 0
						&& chips.get(chip).section < secs.size() && currentTitle != null)
				{
					host.openInNewWindow(currentTitle, secs.get(chips.get(chip).section).anchor, this);
				}
			}
			return;
		}
		// Only the left button continues past this point.
		if (!SwingUtilities.isLeftMouseButton(e))
		{
			return;
		}
		pressed = part;
		Rectangle b = bounds;
		Layout l = layout(b);
		switch (part)
		{
			case TITLE:
			case FRAME:
				drag = Part.TITLE;
				dragDx = p.x - b.x;
				dragDy = p.y - b.y;
				break;
			case GRIP:
				drag = Part.GRIP;
				dragDx = (b.x + b.width) - p.x;
				dragDy = (b.y + b.height) - p.y;
				break;
			case UP:
				scrollBy(0, -ARROW_STEP);
				break;
			case DOWN:
				scrollBy(0, ARROW_STEP);
				break;
			case LEFT:
				scrollBy(-ARROW_STEP, 0);
				break;
			case RIGHT:
				scrollBy(ARROW_STEP, 0);
				break;
			case TOC:
				clickChip(chipAt(p));
				break;
			case TRACK:
			case HTRACK:
			{
				// Page-jump: move by almost one viewport towards the click.
				Thumb t = part == Part.TRACK
						? thumb(l.vbar.y + SCROLL_W, l.vbar.height - 2 * SCROLL_W, l.content.height, contentHeight, scrollY)
						: thumb(l.hbar.x + SCROLL_W, l.hbar.width - 2 * SCROLL_W, l.content.width, contentWidth, scrollX);
				boolean before = part == Part.TRACK ? p.y < t.pos : p.x < t.pos;
				if (part == Part.TRACK)
				{
					// A click on the track jumps by the viewport size minus 20 px towards the
					// click.
					scrollBy(0, before ? -l.content.height + 20 : l.content.height - 20);
				}
				else
				{
					scrollBy(before ? -l.content.width + 20 : l.content.width - 20, 0);
				}
				break;
			}
			case THUMB:
				drag = Part.THUMB;
				dragStartMouse = p.y;
				dragStartScroll = scrollY;
				break;
			case HTHUMB:
				drag = Part.HTHUMB;
				dragStartMouse = p.x;
				dragStartScroll = scrollX;
				break;
			case CONTENT:
				String href = linkAt(p);
				if (href != null)
				{
					openLink(href, false);
				}
				break;
			default:
				break;
		}
	}

	void mouseReleased(MouseEvent e)
	{
		Part wasPressed = pressed;
		pressed = Part.NONE;
		// When a drag ends, a resize re-flows the content (during the drag only the contents bar
		// is updated), and a move or resize saves the bounds.
		if (drag != Part.NONE)
		{
			Part d = drag;
			drag = Part.NONE;
			if (d == Part.GRIP)
			{
				relayout();
			}
			if (d == Part.GRIP || d == Part.TITLE)
			{
				host.saveBounds(bounds);
			}
			e.consume();
			return;
		}
		Part part = partAt(e.getPoint());
		if (part != Part.NONE)
		{
			// Button actions need both press and release on the same part with the left button.
			if (part == wasPressed && SwingUtilities.isLeftMouseButton(e))
			{
				switch (part)
				{
					case CLOSE:
						close();
						break;
					case EXTERNAL:
						LinkBrowser.browse(externalUrl());
						break;
					case BACK:
						back();
						break;
					case PLAYER_SEARCH:
						host.searchPlayer(this, playerSearchName);
						break;
					case TRACK_PLAYER:
						host.togglePlayerTracking(this, playerSearchName);
						break;
					case TRACKED_LIST:
						host.showTrackedPlayers(this);
						break;
					default:
						break;
				}
			}
			e.consume();
		}
	}

	void mouseClicked(MouseEvent e)
	{
		// Button actions fire on press and release; clicks are only swallowed while they land
		// on the window, so a drag ending over the main client passes through normally.
		if (partAt(e.getPoint()) != Part.NONE)
		{
			e.consume();
		}
	}

	boolean isDragging()
	{
		return drag != Part.NONE;
	}

	void clearHover()
	{
		hover = Part.NONE;
		hoverLink = null;
		hoverChip = -1;
	}

	/** Moves, resizes or scrolls for an active drag; consumes events that hit the window. */
	void mouseDragged(MouseEvent e)
	{
		Point p = e.getPoint();
		mouse = p;
		if (drag == Part.NONE)
		{
			if (partAt(p) != Part.NONE)
			{
				e.consume();
			}
			return;
		}
		Rectangle b = new Rectangle(bounds);
		Layout l = layout(b);
		int cw = canvasWidth.getAsInt(), ch = canvasHeight.getAsInt();
		switch (drag)
		{
			case TITLE:
				// The move keeps the whole window inside the canvas.
				b.x = Math.max(0, Math.min(p.x - dragDx, cw - b.width));
				b.y = Math.max(0, Math.min(p.y - dragDy, ch - b.height));
				bounds = b;
				break;
			case GRIP:
				// The resize is bounded by the minimum size and the canvas edge; only the contents
				// bar is refreshed here, and the content re-flows on release.
				b.width = Math.max(MIN_W, Math.min(p.x + dragDx - b.x, cw - b.x));
				b.height = Math.max(MIN_H, Math.min(p.y + dragDy - b.y, ch - b.y));
				bounds = b;
				updateToc();
				break;
			case THUMB:
			{
				int track = l.vbar.height - 2 * SCROLL_W;
				Thumb t = thumb(l.vbar.y + SCROLL_W, track, l.content.height, contentHeight, scrollY);
				int range = Math.max(1, track - t.size);
				// The pointer delta is scaled by scrollable content over free track length. With
				// track 200 and thumb 50 the free length is 150; with a 900 px scrollable range, a
				// 30 px move scrolls 180 px.
				int ny = clampScrollY(dragStartScroll
						+ (int) ((long) (p.y - dragStartMouse) * (contentHeight - l.content.height) / range));
				if (ny != scrollY)
				{
					scrollY = ny;
					repaint();
				}
				break;
			}
			case HTHUMB:
			{
				// Falls back to a 1 px track if there is no horizontal bar.
				int track = l.hbar == null ? 1 : l.hbar.width - 2 * SCROLL_W;
				Thumb t = thumb(0, track, l.content.width, contentWidth, scrollX);
				int range = Math.max(1, track - t.size);
				int nx = clampScrollX(dragStartScroll
						+ (int) ((long) (p.x - dragStartMouse) * (contentWidth - l.content.width) / range));
				if (nx != scrollX)
				{
					scrollX = nx;
					repaint();
				}
				break;
			}
			default:
				break;
		}
		e.consume();
	}

	void mouseMoved(MouseEvent e)
	{
		Point p = e.getPoint();
		mouse = p;
		Part part = partAt(p);
		hover = part;
		hoverLink = part == Part.CONTENT ? linkAt(p) : null;
		hoverChip = part == Part.TOC ? chipAt(p) : -1;
		if (part != Part.NONE)
		{
			e.consume();
		}
	}

	void mouseWheelMoved(MouseWheelEvent e)
	{
		if (partAt(e.getPoint()) == Part.NONE)
		{
			return;
		}
		// Precise rotation gives smooth scrolling on fine-grained wheels; if it rounds to 0, the
		// whole-notch rotation is used instead.
		int amount = (int) Math.round(e.getPreciseWheelRotation() * WHEEL_STEP);
		if (amount == 0)
		{
			amount = e.getWheelRotation() * WHEEL_STEP;
		}
		// Shift turns the wheel into horizontal scrolling.
		if (e.isShiftDown())
		{
			scrollBy(amount, 0);
		}
		else
		{
			scrollBy(0, amount);
		}
		// The content moved under the pointer, so the hovered link is looked up again.
		hoverLink = linkAt(e.getPoint());
		e.consume();
	}
}
