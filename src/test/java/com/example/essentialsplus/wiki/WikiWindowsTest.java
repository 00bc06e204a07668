/*
 * Tests WikiWindows alone, on a 765 by 503 canvas, with an HTTP client routed through the
 * StandInWiki interceptor. A list collects each rectangle passed to the bounds callback. The tests
 * cover opening pages, following links and going back, opening beside plugin content, moving,
 * resizing, scrolling and closing by mouse, and HTML sanitizing. Its static helpers build mouse
 * events, click on the event thread, find links by hovering and poll for a condition, and the
 * other tests reuse them.
 */
package com.example.essentialsplus.wiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.runelite.client.StandInWiki;
import okhttp3.OkHttpClient;
import org.junit.Test;

public class WikiWindowsTest {
	private static final JPanel CANVAS = new JPanel();

	private final List<Rectangle> saved = new ArrayList<>();
	private final WikiWindows windows = new WikiWindows(
		new WikiApi(new OkHttpClient.Builder().addInterceptor(new StandInWiki()).build()),
		Executors.newSingleThreadExecutor(), () -> 765, () -> 503, null, saved::add, p -> {},
		null, null, null, null, null, null);

	/** Waits for the condition, checked on the EDT between its updates. */
	public static void await(BooleanSupplier done) throws Exception
	{
		// The one-element array lets the lambda on the event thread hand back its result. The
		// check runs up to 250 times, 20 ms apart (about five seconds), and reads window state on
		// the thread that changes it.
		boolean[] met = new boolean[1];
		for (int i = 0; i < 250 && !met[0]; i++)
		{
			Thread.sleep(20);
			SwingUtilities.invokeAndWait(() -> met[0] = done.getAsBoolean());
		}
		assertTrue(met[0]);
	}

	public static MouseEvent mouse(int id, Point p, int button)
	{
		// Button 1 sets BUTTON1_DOWN_MASK and any other value sets BUTTON2_DOWN_MASK. A release
		// carries no modifiers, since no button is down after it.
		int down = button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON2_DOWN_MASK;
		return new MouseEvent(CANVAS, id, 0, id == MouseEvent.MOUSE_RELEASED ? 0 : down, p.x, p.y, 1, false, button);
	}

	static void click(WikiWindows windows, Point p, int button) throws Exception
	{
		// Press and release run in one event-thread task, so no other event can come between them.
		SwingUtilities.invokeAndWait(() -> {
			windows.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, p, button));
			windows.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, p, button));
		});
	}

	/** Finds a link on the window's content by hovering over it, as the pointer would. */
	static Point linkOn(WikiWindows windows, WikiWindow w, String href)
	{
		Rectangle c = w.layout().content;
		// Scans the content area in steps of 6 pixels across and 4 down, so a link must cover a
		// grid point. The first point whose hover sets hoverLink to href is returned.
		for (int y = c.y; y < c.y + c.height; y += 4)
		{
			for (int x = c.x; x < c.x + c.width; x += 6)
			{
				windows.mouseMoved(mouse(MouseEvent.MOUSE_MOVED, new Point(x, y), 0));
				if (href.equals(w.hoverLink))
				{
					return new Point(x, y);
				}
			}
		}
		throw new AssertionError("no link " + href);
	}

	private WikiWindow loaded(String title) throws Exception
	{
		// A page counts as loaded when the first window has the wanted title and no status text.
		await(() -> !windows.windows().isEmpty() && title.equals(windows.windows().get(0).title)
			&& windows.windows().get(0).status == null);
		WikiWindow w = windows.windows().get(0);
		w.lastDrawn = Long.MAX_VALUE;
		return w;
	}

	@Test
	public void pageOpensNavigatesByLinkAndGoesBack() throws Exception
	{
		// The lowercase name still opens the page titled Lumbridge.
		windows.open("lumbridge", null);
		WikiWindow w = loaded("Lumbridge");
		assertEquals("History", w.sections.get(0).title);
		assertEquals(3, w.sections.get(1).level);
		assertNotNull(w.frame);
		assertFalse(w.canGoBack);

		Point shops = linkOn(windows, w, "#Shops");
		click(windows, shops, MouseEvent.BUTTON1);
		// Following #Shops scrolls until the third section's top is 4 pixels below the top of the
		// view.
		assertEquals(w.sections.get(2).y - 4, w.scrollY);

		// Scrolling goes back to the top, on the event thread, before the scan for the Varrock
		// link.
		SwingUtilities.invokeAndWait(() -> w.scrollY = 0);
		click(windows, linkOn(windows, w, "https://oldschool.runescape.wiki/w/Varrock"), MouseEvent.BUTTON1);
		loaded("Varrock");
		assertTrue(w.canGoBack);
		assertNotNull(w.layout().hbar);

		click(windows, w.layout().back.getLocation(), MouseEvent.BUTTON1);
		loaded("Lumbridge");
		// Following links and going back all stayed in the one window.
		assertEquals(1, windows.windows().size());

		click(windows, linkOn(windows, w, "https://oldschool.runescape.wiki/w/River_Lum"), MouseEvent.BUTTON1);
		// A missing page puts its error in the status text.
		await(() -> "Could not load page: The page you specified doesn't exist.".equals(w.status));
	}

	@Test
	public void pageOpensBesidePluginContent() throws Exception
	{
		windows.open("Lumbridge", null);
		loaded("Lumbridge");
		windows.openContent("player-equipment:Bob", "Stats: Bob", "<p>Bob</p>");
		windows.open("Varrock", null);
		// Three opens leave two windows: Varrock replaces the Lumbridge page, the plugin content
		// stays, and the wiki page comes after it in the list.
		await(() -> windows.windows().size() == 2 && "Varrock".equals(windows.windows().get(1).title));
		assertEquals("Stats: Bob", windows.windows().get(0).title);
	}

	private void drag(Point from, Point to) throws Exception
	{
		// Renders a frame first, with a link handler that returns null, then runs press, drag and
		// release as one event-thread task.
		new WikiOverlay(windows, (w, link) -> null).render(new BufferedImage(765, 503, BufferedImage.TYPE_INT_ARGB).createGraphics());
		SwingUtilities.invokeAndWait(() -> {
			windows.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, from, MouseEvent.BUTTON1));
			windows.mouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, to, MouseEvent.BUTTON1));
			windows.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, to, MouseEvent.BUTTON1));
		});
	}

	@Test
	public void windowMovesResizesScrollsAndClosesByMouse() throws Exception
	{
		windows.open("Lumbridge", null);
		WikiWindow w = loaded("Lumbridge");
		w.lastDrawn = 0;
		// Dragging the title bar by (+50, +40) moves the window from (60, 40) to (110, 80) at 520
		// by 420, and the new bounds reach the callback.
		drag(new Point(200, 50), new Point(250, 90));
		assertEquals(new Rectangle(110, 80, 520, 420), w.bounds);
		assertEquals(w.bounds, saved.get(0));

		// (625, 495) is 5 pixels inside the bottom-right corner at (630, 500). Dragging it up and
		// left past the minimum clamps the size to MIN_W by MIN_H and keeps the origin.
		drag(new Point(625, 495), new Point(200, 100));
		assertEquals(new Rectangle(110, 80, WikiWindow.MIN_W, WikiWindow.MIN_H), w.bounds);
		assertEquals(w.bounds, saved.get(1));

		Point inside = new Point(200, 200);
		SwingUtilities.invokeAndWait(() -> windows.mouseWheelMoved(new MouseWheelEvent(CANVAS, MouseEvent.MOUSE_WHEEL,
			0, 0, inside.x, inside.y, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1)));
		// One wheel unit, with scroll amount 1, scrolls 48 pixels.
		assertEquals(48, w.scrollY);

		click(windows, w.layout().close.getLocation(), MouseEvent.BUTTON1);
		assertTrue(windows.windows().isEmpty());
	}

	@Test
	public void sanitizeKeepsWhatSwingDrawsAndOnlyFetchedImages()
	{
		String html = "<p style=\"float:left\"><a href=\"/w/Bob\">Bob</a> <a href=\"#Shops\">s</a>"
			+ "<script>x()</script><span class=\"mw-editsection\"><span>[</span><a href=\"/e\">edit</a>"
			+ "<span>]</span></span><img src=\"//img.example/a.png\" width=\"400\" height=\"200\">"
			+ "<img src=\"/images/b.png\"></p>";
		// With no image map, this pass only finds images. It drops style, script, edit-section
		// markup and every img, and makes links absolute. It lists the image sources as absolute
		// URLs: protocol-relative ones get https and site-relative ones get the wiki host.
		WikiHtml.Result discovery = WikiHtml.sanitize(html, 100, null);
		assertEquals("<p><a href=\"https://oldschool.runescape.wiki/w/Bob\">Bob</a> <a href=\"#Shops\">s</a></p>",
			discovery.html);
		assertEquals("[https://img.example/a.png, https://oldschool.runescape.wiki/images/b.png]",
			discovery.images.toString());

		// A fetched 400 by 200 image at width 100 is kept at 100 by 50, the same ratio. b.png is
		// not in the map, so it is dropped.
		WikiHtml.Result shown = WikiHtml.sanitize(html, 100,
			Map.of("https://img.example/a.png", new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB)));
		assertTrue(shown.html.endsWith("s</a><img src=\"https://img.example/a.png\" width=\"100\" height=\"50\"></p>"));
	}
}
