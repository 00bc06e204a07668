package com.example.essentialsplus;

import static com.example.essentialsplus.wiki.WikiWindowsTest.await;
import static com.example.essentialsplus.wiki.WikiWindowsTest.mouse;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.inject.Injector;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

import net.runelite.api.Client;
import net.runelite.api.events.CommandExecuted;
import net.runelite.client.RuneLite;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.externalplugins.ExternalPluginManager;
import net.runelite.client.input.MouseManager;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayManager;

import org.junit.Test;

public class EssentialsPlusPluginTest {
	public static void main(String[] args) throws Exception
	{
		ExternalPluginManager.loadBuiltin(EssentialsPlusPlugin.class);
		RuneLite.main(args);
	}

	private final Injector injector = RuneLite.injector(new Client(new ArrayList<>()));

	private void paint()
	{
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
		SwingUtilities.invokeAndWait(() -> injector.getInstance(MouseManager.class).processMouseEvent(press));
		injector.getInstance(MouseManager.class).processMouseEvent(mouse(MouseEvent.MOUSE_RELEASED, new Point(200, 50), 1));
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
		SwingUtilities.invokeAndWait(() -> {});
		assertTrue(injector.getInstance(OverlayManager.class).getOverlays().isEmpty());
		assertFalse(pressTitle());
	}
}
