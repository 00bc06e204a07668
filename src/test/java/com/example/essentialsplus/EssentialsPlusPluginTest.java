/*
 * Runs the whole plugin inside a Guice injector built around two players: the local "Me" at x 100
 * and "Bob" at x 400, both with their feet at y 450. One test opens a wiki page by command, then
 * checks that stopping the plugin removes its overlays and its mouse handling. The other holds
 * Shift, moves the pointer across the scene and reads back the text the hover overlay draws,
 * changing Bob's hiscore file between lookups. The static helpers from WikiWindowsTest supply the
 * synthetic mouse events and the polling wait.
 */
package com.example.essentialsplus;

import static com.example.essentialsplus.wiki.WikiWindowsTest.await;
import static com.example.essentialsplus.wiki.WikiWindowsTest.mouse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.AdditionalAnswers.delegatesTo;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.atLeast;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.google.inject.Injector;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.runelite.api.Client;
import net.runelite.api.Player;
import net.runelite.api.PlayerComposition;
import net.runelite.api.events.CommandExecuted;
import net.runelite.client.RuneLite;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.externalplugins.ExternalPluginManager;
import net.runelite.client.input.KeyManager;
import net.runelite.client.input.MouseManager;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayManager;

import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class EssentialsPlusPluginTest {
	/**
	 * Run by hand rather than by JUnit: it registers the plugin as a built-in, then opens the
	 * client window, which starts each built-in plugin type.
	 */
	public static void main(String[] args) throws Exception
	{
		ExternalPluginManager.loadBuiltin(EssentialsPlusPlugin.class);
		RuneLite.main(args);
	}

	/**
	 * The first player is the local one. Each hull is 24 by 48 pixels above the feet, so a pointer
	 * at y 430 is over Bob for x 388 to 411 and over Me for x 88 to 111.
	 */
	private final Client client = new Client(List.of(new Player("Me", 3, 100, 450, null), new Player("Bob", 40, 400, 450, new PlayerComposition(new int[]{-1, -1, -1, 1333, -1, -1, -1, 1059, -1}))));
	/**
	 * JUnit makes a new instance for each test method, so each test gets its own client, injector,
	 * config and plugin state.
	 */
	private final Injector injector = RuneLite.injector(client);

	/** The text an overlay draws. */
	private static String render(Overlay overlay)
	{
		// The mock passes every call through to a real Graphics2D on a canvas-sized image, so the
		// overlay draws normally while its calls are recorded.
		Graphics2D g = mock(Graphics2D.class,
			delegatesTo(new BufferedImage(765, 503, BufferedImage.TYPE_INT_ARGB).createGraphics()));
		overlay.render(g);
		ArgumentCaptor<String> text = ArgumentCaptor.forClass(String.class);
		// atLeast(0) lets the check pass when nothing was drawn. The captor holds every
		// drawString(String, int, int) argument in call order, and joining them with no separator
		// is why expected texts run together, as in "combat 40Total".
		verify(g, atLeast(0)).drawString(text.capture(), anyInt(), anyInt());
		return String.join("", text.getAllValues());
	}

	private void paint()
	{
		// Draws one frame of every registered overlay, as the host canvas does on each repaint, so
		// the windows have been painted before the press is tested.
		Graphics2D g = new BufferedImage(765, 503, BufferedImage.TYPE_INT_ARGB).createGraphics();
		for (Overlay overlay : injector.getInstance(OverlayManager.class).getOverlays())
		{
			overlay.render(g);
		}
	}

	/** Whether a press on the wiki window's title bar lands on a window. */
	private boolean pressTitle() throws Exception
	{
		paint();
		MouseEvent press = mouse(MouseEvent.MOUSE_PRESSED, new Point(200, 50), MouseEvent.BUTTON1);
		// The press is handled on the event thread, which the client reports as its client thread.
		SwingUtilities.invokeAndWait(() -> injector.getInstance(MouseManager.class).processMouseEvent(press));
		injector.getInstance(MouseManager.class).processMouseEvent(mouse(MouseEvent.MOUSE_RELEASED, new Point(200, 50), 1));
		// The listener that takes the press consumes it, so the flag tells whether a window
		// claimed (200, 50).
		return press.isConsumed();
	}

	@Test
	public void startsOpensWikiPagesByCommandAndStops() throws Exception
	{
		PluginManager plugins = injector.getInstance(PluginManager.class);
		plugins.startPlugin(EssentialsPlusPlugin.class);
		ConfigManager config = injector.getInstance(ConfigManager.class);
		injector.getInstance(EventBus.class).post(new CommandExecuted("wiki", new String[]{"grand", "exchange"}));
		await(() -> "Grand Exchange".equals(config.getConfiguration(EssentialsPlusConfig.GROUP, "wikiPage")));
		assertTrue(pressTitle());

		plugins.stopPlugins();
		// The empty task runs only after anything stopPlugins queued on the event thread, so those
		// steps are done before the checks.
		SwingUtilities.invokeAndWait(() -> {});
		assertTrue(injector.getInstance(OverlayManager.class).getOverlays().isEmpty());
		assertFalse(pressTitle());
	}

	/** What the overlay shows at once and after the fetch delay with the pointer on this x. */
	private String hover(Overlay overlay, int x) throws Exception
	{
		client.setMouseCanvasPosition(new net.runelite.api.Point(x, 430));
		String before = render(overlay);
		Thread.sleep(400);
		String after = render(overlay);
		// Runs at least once and at most 20 times, 260 ms apart, while the card still reads
		// "Looking up", so a hover waits at most about 5.6 seconds.
		for (int i = 0; i < 20 && (i == 0 || after.contains("Looking up")); i++)
		{
			Thread.sleep(260);
			after = render(overlay);
		}
		// A lone "|" means nothing was drawn either time.
		return before + "|" + after;
	}

	@Test
	public void hotkeyOverAnotherPlayerShowsHisStatsAndGain() throws Exception
	{
		Path hiscores = Files.createTempDirectory("hiscores");
		System.setProperty("stubs.hiscores", hiscores.toString());
		// Files in the directory named by stubs.hiscores are keyed by lowercased name. This test
		// reads 120 back as Bob's total and 5000 as his xp.
		Files.writeString(hiscores.resolve("bob.txt"), "overall 120 5000 9");
		injector.getInstance(PluginManager.class).startPlugin(EssentialsPlusPlugin.class);
		// Index 1 depends on the order in which the plugin registers its overlays;
		// PlayerStatsPopupTest casts index 0 to the wiki overlay.
		Overlay overlay = injector.getInstance(OverlayManager.class).getOverlays().get(1);
		KeyManager keys = injector.getInstance(KeyManager.class);
		ConfigManager config = injector.getInstance(ConfigManager.class);

		assertEquals("|", hover(overlay, 400));
		// Shift is pressed and never released, so it stays held for every later hover.
		keys.processKeyEvent(new KeyEvent(new JPanel(), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SHIFT, '\0'));
		assertEquals("|", hover(overlay, 100));
		// The card appears only after the delay, and with one stored snapshot there is no gain
		// yet.
		assertEquals("|Bob  combat 40Total 120  xp 5,000Gain this day none", hover(overlay, 400));

		Files.writeString(hiscores.resolve("bob.txt"), "overall 121 6500 9");
		hover(overlay, 250);
		// Hovering at x 250, over no one, comes between the hovers over Bob, and only the text
		// after the separator is checked. The gain is 6,500 - 5,000 = 1,500.
		assertTrue(hover(overlay, 400).endsWith("|Bob  combat 40Total 121  xp 6,500Gain this day +1,500 xp"));
		// Each stored snapshot adds one "time" to the value under history.bob, so two lookups give
		// two.
		assertEquals(2, config.getConfiguration(EssentialsPlusConfig.GROUP, "history.bob").split("time").length - 1);

		Files.delete(hiscores.resolve("bob.txt"));
		hover(overlay, 250);
		assertTrue(hover(overlay, 400).endsWith("|Bob  combat 40Not on the hiscores"));
		config.setConfiguration(EssentialsPlusConfig.GROUP, "hoverStats", "false");
		assertEquals("|", hover(overlay, 400));
		System.clearProperty("stubs.hiscores");
	}
}
