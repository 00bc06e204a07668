package com.example.essentialsplus;

import com.example.essentialsplus.player.PlayerHiscoreHistory;
import com.example.essentialsplus.player.PlayerHoverStatsOverlay;
import com.example.essentialsplus.player.PlayerHoverStatsOverlay.Line;
import com.example.essentialsplus.player.PlayerHoverStatsOverlay.Tone;
import com.example.essentialsplus.wiki.WikiApi;
import com.example.essentialsplus.wiki.WikiOverlay;
import com.example.essentialsplus.wiki.WikiWindows;
import com.google.gson.Gson;
import com.google.inject.Provides;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.Player;
import net.runelite.api.events.CommandExecuted;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.hiscore.HiscoreClient;
import net.runelite.client.hiscore.HiscoreResult;
import net.runelite.client.hiscore.HiscoreSkill;
import net.runelite.client.input.KeyManager;
import net.runelite.client.input.MouseManager;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.ui.overlay.OverlayManager;
import net.runelite.client.util.Text;

import okhttp3.OkHttpClient;

@PluginDescriptor(name = "Essentials Plus")
public class EssentialsPlusPlugin extends Plugin
{
	@Inject
	private Client client;
	@Inject
	private ConfigManager configManager;
	@Inject
	private EssentialsPlusConfig config;
	@Inject
	private MouseManager mouseManager;
	@Inject
	private OverlayManager overlayManager;
	@Inject
	private OkHttpClient okHttpClient;
	@Inject
	private ScheduledExecutorService executor;
	@Inject
	private KeyManager keyManager;
	@Inject
	private HiscoreClient hiscoreClient;
	@Inject
	private Gson gson;

	private WikiWindows wikiWindows;
	private WikiOverlay wikiOverlay;
	private PlayerHoverStatsOverlay hoverOverlay;
	private PlayerHiscoreHistory history;
	// The latest hiscore lookup per player (lower-case name): pending, done (null if not on the
	// hiscores) or failed.
	private final Map<String, CompletableFuture<HiscoreResult>> hiscores = new ConcurrentHashMap<>();

	@Provides
	EssentialsPlusConfig provideConfig(ConfigManager configManager)
	{
		return configManager.getConfig(EssentialsPlusConfig.class);
	}

	@Override
	protected void startUp()
	{
		wikiWindows = new WikiWindows(new WikiApi(okHttpClient), executor, client::getCanvasWidth, client::getCanvasHeight,
			savedBounds(), this::saveBounds, page -> set("wikiPage", page),
			null, null, null, null, null, null);
		wikiOverlay = new WikiOverlay(wikiWindows);
		mouseManager.registerMouseListener(wikiWindows);
		mouseManager.registerMouseWheelListener(wikiWindows);
		overlayManager.add(wikiOverlay);

		history = new PlayerHiscoreHistory(configManager, gson);
		hoverOverlay = new PlayerHoverStatsOverlay(client, keyManager, config::hoverStats, config::hoverStatsHotkey,
			this::statsLines, player -> lookup(Text.removeTags(player.getName())));
		overlayManager.add(hoverOverlay);
		hoverOverlay.registerHotkey();
	}

	@Override
	protected void shutDown()
	{
		overlayManager.remove(wikiOverlay);
		mouseManager.unregisterMouseListener(wikiWindows);
		mouseManager.unregisterMouseWheelListener(wikiWindows);
		wikiWindows.closeAll();
		overlayManager.remove(hoverOverlay);
		hoverOverlay.unregisterHotkey();
	}

	@Subscribe
	public void onCommandExecuted(CommandExecuted event)
	{
		String args = String.join(" ", event.getArguments()).trim();
		if (event.getCommand().equalsIgnoreCase("wiki"))
		{
			wikiWindows.open(args.isEmpty() ? config.wikiPage() : args, null);
		}
	}

	/** Looks the player up on the hiscores off the client thread, unless a lookup is in flight. */
	private CompletableFuture<HiscoreResult> lookup(String name)
	{
		return hiscores.compute(name.toLowerCase(Locale.ROOT), (key, last) -> last != null && !last.isDone() ? last
			: CompletableFuture.supplyAsync(() -> {
				try
				{
					HiscoreResult result = hiscoreClient.lookup(name);
					if (result != null)
					{
						history.record(name, result, System.currentTimeMillis());
					}
					return result;
				}
				catch (IOException e)
				{
					throw new UncheckedIOException(e);
				}
			}, executor));
	}

	private List<Line> statsLines(Player player)
	{
		String name = Text.removeTags(player.getName());
		CompletableFuture<HiscoreResult> lookup = hiscores.get(name.toLowerCase(Locale.ROOT));
		if (lookup == null)
		{
			return Collections.emptyList();
		}
		List<Line> lines = new ArrayList<>();
		lines.add(new Line().append(name, Tone.ACCENT).append("  combat " + player.getCombatLevel(), Tone.TEXT));
		if (!lookup.isDone())
		{
			lines.add(new Line().append("Looking up...", Tone.MUTED));
		}
		else if (lookup.isCompletedExceptionally() || lookup.join() == null)
		{
			lines.add(new Line().append(lookup.isCompletedExceptionally() ? "Hiscore lookup failed" : "Not on the hiscores",
				Tone.NEGATIVE));
		}
		else
		{
			HiscoreResult result = lookup.join();
			long xp = result.getSkill(HiscoreSkill.OVERALL).getExperience();
			lines.add(new Line().append("Total ", Tone.MUTED).append(number(result.getSkill(HiscoreSkill.OVERALL).getLevel()), Tone.TEXT)
				.append("  xp ", Tone.MUTED).append(number(xp), Tone.TEXT));
			PlayerHiscoreHistory.Range range = config.statsRange();
			PlayerHiscoreHistory.Snapshot since = history.since(name, range, System.currentTimeMillis());
			long gain = since == null ? 0 : xp - since.xp(HiscoreSkill.OVERALL);
			lines.add(new Line().append("Gain this " + range.label() + " ", Tone.MUTED)
				.append(gain(gain), gain > 0 ? Tone.POSITIVE : gain < 0 ? Tone.NEGATIVE : Tone.MUTED));
		}
		return lines;
	}

	private static String number(long n)
	{
		return String.format("%,d", n);
	}

	private static String gain(long xp)
	{
		return xp == 0 ? "none" : (xp > 0 ? "+" : "") + number(xp) + " xp";
	}

	private void set(String key, String value)
	{
		configManager.setConfiguration(EssentialsPlusConfig.GROUP, key, value);
	}

	private Rectangle savedBounds()
	{
		String[] v = config.wikiBounds().split(",");
		return v.length != 4 ? null : new Rectangle(Integer.parseInt(v[0]), Integer.parseInt(v[1]),
			Integer.parseInt(v[2]), Integer.parseInt(v[3]));
	}

	private void saveBounds(Rectangle b)
	{
		set("wikiBounds", b.x + "," + b.y + "," + b.width + "," + b.height);
	}
}
