/*
 * Drives the stats popup for Bob through the running plugin. It checks the gains table built from
 * two hiscore lookups, the priced equipment in GE and HA modes, tracking and untracking Bob from
 * the popup, and a range setting that redraws an open popup. Windows are reached through the first
 * overlay, and their page text is read by reflection.
 */
package com.example.essentialsplus.wiki;

import static com.example.essentialsplus.wiki.WikiWindowsTest.await;
import static com.example.essentialsplus.wiki.WikiWindowsTest.click;
import static com.example.essentialsplus.wiki.WikiWindowsTest.linkOn;
import static org.junit.Assert.assertEquals;

import com.example.essentialsplus.EssentialsPlusConfig;
import com.example.essentialsplus.EssentialsPlusPlugin;
import com.google.inject.Injector;

import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import net.runelite.api.Client;
import net.runelite.api.Player;
import net.runelite.api.PlayerComposition;
import net.runelite.api.events.CommandExecuted;
import net.runelite.client.RuneLite;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.ui.overlay.OverlayManager;

import org.junit.Test;

public class PlayerStatsPopupTest
{
	private final Injector injector = RuneLite.injector(new Client(List.of(new Player("Me", 3, 100, 450, null),
		new Player("Bob", 40, 400, 450, new PlayerComposition(new int[]{-1, -1, -1, 1333, -1, -1, -1, 1059, -1})))));

	/** The text the window's page shows, its whitespace folded. */
	private static String text(WikiWindow w)
	{
		// Reads the window's private view, then that view's doc. Any failure, including a page not
		// yet built, gives "" so that await keeps polling. Folding whitespace lets one expected
		// string span table cells.
		try
		{
			Field view = WikiWindow.class.getDeclaredField("view");
			Field doc = WikiDocumentView.class.getDeclaredField("doc");
			view.setAccessible(true);
			doc.setAccessible(true);
			Document page = (Document) doc.get(view.get(w));
			return page.getText(0, page.getLength()).replaceAll("\\s+", " ");
		}
		catch (ReflectiveOperationException | BadLocationException | NullPointerException e)
		{
			return "";
		}
	}

	private WikiWindow stats(WikiWindows windows, String shown) throws Exception
	{
		// Commands come on the client thread, as the chat line posts them.
		SwingUtilities.invokeAndWait(() -> injector.getInstance(EventBus.class).post(new CommandExecuted("stats", new String[]{"Bob"})));
		// Waits for a "Stats: Bob" window that shows the wanted text, then takes the last window
		// as that popup.
		await(() -> windows.windows().stream().anyMatch(w -> w.title.equals("Stats: Bob") && text(w).contains(shown)));
		WikiWindow w = windows.windows().get(windows.windows().size() - 1);
		// No frame is rendered in this test, so lastDrawn is set as if one had just drawn the
		// window.
		w.lastDrawn = Long.MAX_VALUE;
		return w;
	}

	@Test
	public void statsPopupShowsGainsPricesAndTracksPlayers() throws Exception
	{
		Path hiscores = Files.createTempDirectory("hiscores");
		System.setProperty("stubs.hiscores", hiscores.toString());
		// Each line gives a skill's level and xp for the file's lowercased name.
		Files.writeString(hiscores.resolve("bob.txt"), "overall 120 5000 9\nattack 40 40000 7");
		injector.getInstance(PluginManager.class).startPlugin(EssentialsPlusPlugin.class);
		WikiWindows windows = ((WikiOverlay) injector.getInstance(OverlayManager.class).getOverlays().get(0)).windows;
		ConfigManager config = injector.getInstance(ConfigManager.class);

		// The first lookup stores the only snapshot, so every gain reads none.
		stats(windows, "Overall 120 5,000 none");
		Files.writeString(hiscores.resolve("bob.txt"), "overall 121 6500 9\nattack 41 41500 7");
		// Both skills gain 1,500: 6,500 - 5,000 and 41,500 - 40,000.
		WikiWindow w = stats(windows, "Overall 121 6,500 +1,500 xp Attack 41 41,500 +1,500 xp");
		// GE prices show first; the total is 15,000 + 90 = 15,090.
		await(() -> text(w).contains("Prices: GE | HA Weapon Rune scimitar 15,000 Hands Leather gloves 90 Total 15,090"));

		click(windows, linkOn(windows, w, WikiWindow.PRICE_MODE_LINK + "ha"), MouseEvent.BUTTON1);
		// In HA mode the total is 15,360 + 3 = 15,363.
		await(() -> text(w).contains("Rune scimitar 15,360 Hands Leather gloves 3 Total 15,363"));

		click(windows, w.layout().trackPlayer.getLocation(), MouseEvent.BUTTON1);
		await(() -> w.playerTracked);
		assertEquals("Bob", config.getConfiguration(EssentialsPlusConfig.GROUP, "trackedPlayers"));
		click(windows, w.layout().trackedList.getLocation(), MouseEvent.BUTTON1);
		// The list opens in the same window object, which is retitled.
		await(() -> w.title.equals("Tracked players"));
		// linkOn throws when the link is absent, so this checks that the list offers to open Bob.
		linkOn(windows, w, WikiWindow.OPEN_PLAYER_LINK + "Bob");
		click(windows, linkOn(windows, w, WikiWindow.UNTRACK_PLAYER_LINK + "Bob"), MouseEvent.BUTTON1);
		await(() -> text(w).contains("No players are tracked"));

		// A new popup starts on the daily range, and setting statsRange redraws it with the weekly
		// gains.
		WikiWindow popup = stats(windows, "Gains over the last day");
		config.setConfiguration(EssentialsPlusConfig.GROUP, "statsRange", "WEEKLY");
		await(() -> text(popup).contains("Gains over the last week Skill Level XP Gain Overall 121 6,500 +1,500 xp"));
		System.clearProperty("stubs.hiscores");
	}
}
