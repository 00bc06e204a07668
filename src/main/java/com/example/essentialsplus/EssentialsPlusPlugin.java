/*
 * Connects the wiki windows and the player hover overlay to the client and feeds both with hiscore
 * data. Hiscore lookups run on the injected executor and are shared per lower-cased name in one
 * map. Each found result is recorded into the persisted history. Pages and hover lines are built
 * from whatever state that map holds at the moment they are built. A player stats page is rendered
 * once against the pending lookup and again on the client thread when the lookup settles. Tracked
 * names, window bounds and the last wiki page are stored as plain config strings.
 */
package com.example.essentialsplus;

import com.example.essentialsplus.player.PlayerHiscoreHistory;
import com.example.essentialsplus.player.PlayerHoverStatsOverlay;
import com.example.essentialsplus.player.PlayerHoverStatsOverlay.Line;
import com.example.essentialsplus.player.PlayerHoverStatsOverlay.Tone;
import com.example.essentialsplus.wiki.WikiApi;
import com.example.essentialsplus.wiki.WikiOverlay;
import com.example.essentialsplus.wiki.WikiWindow;
import com.example.essentialsplus.wiki.WikiWindows;
import com.google.gson.Gson;
import com.google.inject.Provides;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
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
import net.runelite.api.kit.KitType;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.events.ConfigChanged;
import net.runelite.client.game.ItemManager;
import net.runelite.client.game.chatbox.ChatboxPanelManager;
import net.runelite.client.hiscore.HiscoreClient;
import net.runelite.client.hiscore.HiscoreResult;
import net.runelite.client.hiscore.HiscoreSkill;
import net.runelite.client.hiscore.Skill;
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
	/**
	 * Prefix of the content key that a player's stats page is opened and updated under, followed
	 * by the name as typed, e.g. "player-equipment:Foo".
	 */
	private static final String PLAYER_KEY = "player-equipment:";
	/**
	 * Prefix of each equipment icon's address. The img src written into the page and the key put
	 * into the icons map are the same string, so each icon can be found by its address.
	 */
	private static final String ICON_URL = "https://essentialsplus.invalid/item/";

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
	@Inject
	private ItemManager itemManager;
	@Inject
	private ChatboxPanelManager chatboxPanelManager;
	@Inject
	private ClientThread clientThread;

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
		// The window manager gets callbacks for saving bounds, saving the last page and every
		// player-page action. The two-argument lambda re-renders the window's searched player with
		// the range it is given and the window's own price mode.
		wikiWindows = new WikiWindows(new WikiApi(okHttpClient), executor, client::getCanvasWidth, client::getCanvasHeight,
			savedBounds(), this::saveBounds, page -> set("wikiPage", page),
			this::searchPlayer, (window, range) -> renderPlayer(window, window.playerSearchName(), range, window.playerHaPrices()),
			this::toggleTracking, this::showTrackedPlayers, this::showPlayer, this::untrack);
		// Seeds the windows with the configured range; onConfigChanged keeps it in step
		// afterwards.
		wikiWindows.setPlayerStatsRange(config.statsRange());
		wikiOverlay = new WikiOverlay(wikiWindows, this::tooltip);
		mouseManager.registerMouseListener(wikiWindows);
		mouseManager.registerMouseWheelListener(wikiWindows);
		overlayManager.add(wikiOverlay);

		// The history must exist before the first lookup below, because each lookup records its
		// result into it.
		history = new PlayerHiscoreHistory(configManager, gson);
		// The last callback starts, or joins, a lookup for the player's name with tags stripped,
		// which is the same key statsLines reads.
		hoverOverlay = new PlayerHoverStatsOverlay(client, keyManager, config::hoverStats, config::hoverStatsHotkey,
			this::statsLines, player -> lookup(Text.removeTags(player.getName())));
		overlayManager.add(hoverOverlay);
		hoverOverlay.registerHotkey();
		// Tracked players are looked up on every start, so each found one gains a fresh history
		// snapshot.
		tracked().forEach(this::lookup);
	}

	@Override
	protected void shutDown()
	{
		// Undoes each registration made in startUp.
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
		// Arguments are rejoined with single spaces, so "::stats some name" yields "some name".
		String args = String.join(" ", event.getArguments()).trim();
		if (event.getCommand().equalsIgnoreCase("wiki"))
		{
			// With no argument, reopens the page last stored in the hidden wikiPage setting.
			wikiWindows.open(args.isEmpty() ? config.wikiPage() : args, null);
		}
		else if (event.getCommand().equalsIgnoreCase("stats") && !args.isEmpty())
		{
			// A null window makes showPlayer open the player's own popup.
			showPlayer(null, args);
		}
	}

	@Subscribe
	public void onConfigChanged(ConfigChanged event)
	{
		// Only the range setting affects the open windows; other keys of the group are ignored
		// here.
		if (event.getGroup().equals(EssentialsPlusConfig.GROUP) && event.getKey().equals("statsRange"))
		{
			wikiWindows.setPlayerStatsRange(config.statsRange());
		}
	}

	/** Shows the player's stats page in the window (null: his own popup) and looks him up again. */
	private void showPlayer(WikiWindow window, String name)
	{
		String key = PLAYER_KEY + name;
		// Started before the page is first built, so playerPage already finds this name's entry in
		// hiscores.
		CompletableFuture<HiscoreResult> lookup = lookup(name);
		if (window == null)
		{
			Map<String, BufferedImage> icons = new HashMap<>();
			// Popup path: the page is built here and opened under the player's key.
			String html = playerPage(name, wikiWindows.playerStatsRange(key), wikiWindows.playerHaPrices(key), icons);
			wikiWindows.openContent(key, "Stats: " + name, html, icons);
		}
		else
		{
			renderPlayer(window, name, wikiWindows.playerStatsRange(key), wikiWindows.playerHaPrices(key));
		}
		// The Track button state follows an exact, case-sensitive match against the tracked list.
		wikiWindows.setPlayerTracked(key, tracked().contains(name));
		// Re-renders once the lookup settles, whether it succeeded, failed or found nothing;
		// playerPage tells these cases apart from the future's state. The range and price mode are
		// read again when the callback runs.
		lookup.whenComplete((result, error) ->
			renderPlayer(window, name, wikiWindows.playerStatsRange(key), wikiWindows.playerHaPrices(key)));
	}

	/** Renders on the client thread, which the page's players and items are read on: lookups complete off it. */
	private void renderPlayer(WikiWindow window, String name, PlayerHiscoreHistory.Range range, boolean haPrices)
	{
		clientThread.invokeLater(() -> {
			// A fresh icon map for each render, filled by playerPage as it writes each equipment
			// row.
			Map<String, BufferedImage> icons = new HashMap<>();
			String html = playerPage(name, range, haPrices, icons);
			// A null window is updated by the player's key alone, as for the popup opened by
			// showPlayer.
			if (window == null)
			{
				wikiWindows.updateContent(PLAYER_KEY + name, "Stats: " + name, html, icons);
			}
			else
			{
				wikiWindows.updateContent(window, PLAYER_KEY + name, "Stats: " + name, html, icons);
			}
		});
	}

	/**
	 * Builds the stats page HTML from the cached lookup and the history. When the player is among
	 * the client's loaded players, it also lists his worn equipment and adds each item icon to
	 * icons.
	 */
	private String playerPage(String name, PlayerHiscoreHistory.Range range, boolean haPrices, Map<String, BufferedImage> icons)
	{
		CompletableFuture<HiscoreResult> lookup = hiscores.get(name.toLowerCase(Locale.ROOT));
		StringBuilder html = new StringBuilder("<h2>Skills</h2>");
		// A missing lookup and one still running both show the pending text. join below is reached
		// only on a future that is already done, so it does not wait.
		if (lookup == null || !lookup.isDone())
		{
			html.append("<p>Looking up ").append(name).append(" on the hiscores...</p>");
		}
		else if (lookup.isCompletedExceptionally() || lookup.join() == null)
		{
			// An exceptional future means the request failed; a null result means the name was not
			// found.
			html.append(lookup.isCompletedExceptionally() ? "<p>The hiscore lookup failed.</p>" : "<p>" + name + " is not on the hiscores.</p>");
		}
		else
		{
			// Gains are measured from the earliest snapshot inside the range. With no such
			// snapshot, every gain is 0 and shows as "none".
			PlayerHiscoreHistory.Snapshot since = history.since(name, range, System.currentTimeMillis());
			html.append("<p>Gains over the last ").append(range.label())
				.append("</p><table><tr><th align=left>Skill</th><th>Level</th><th>XP</th><th>Gain</th></tr>");
			for (HiscoreSkill skill : HiscoreSkill.values())
			{
				Skill s = lookup.join().getSkill(skill);
				// Example: 1,500,000 xp now against 1,420,000 at the range's first snapshot gives
				// a gain of 80,000, printed in green as "+80,000 xp".
				long gain = since == null ? 0 : s.getExperience() - since.xp(skill);
				// Skills reported with a negative level are left out of the table.
				if (s.getLevel() >= 0)
				{
					// The link ends with the enum constant's name, which tooltip turns back into a
					// HiscoreSkill with valueOf.
					html.append("<tr><td><a href=\"").append(WikiWindow.SKILL_TOOLTIP_LINK).append(skill.name()).append("\">")
						.append(skill.getName()).append("</a></td><td align=right>").append(s.getLevel())
						.append("</td><td align=right>").append(number(s.getExperience()))
						.append("</td><td align=right><font color=").append(gain > 0 ? "#1a8a2a" : gain < 0 ? "#c03030" : "#888888")
						.append('>').append(gain(gain)).append("</font></td></tr>");
				}
			}
			html.append("</table>");
		}
		// Names are matched case-insensitively after tags are removed.
		Player player = client.getPlayers().stream().filter(p -> Text.removeTags(p.getName()).equalsIgnoreCase(name))
			.findFirst().orElse(null);
		if (player != null)
		{
			html.append("<h2>Equipment</h2><p>Prices: ")
				.append(haPrices ? priceLink("ge", "GE") + " | <b>HA</b>" : "<b>GE</b> | " + priceLink("ha", "HA"))
				.append("</p><table>");
			long total = 0;
			for (KitType slot : KitType.values())
			{
				int id = player.getPlayerComposition().getEquipmentId(slot);
				// Slots with a negative equipment id are skipped.
				if (id >= 0)
				{
					ItemManager.ItemComposition item = itemManager.getItemComposition(id);
					// HA uses the item's high-alchemy value; GE uses the item manager's price.
					// Both are summed into the total.
					long price = haPrices ? item.getHaPrice() : itemManager.getItemPrice(id);
					total += price;
					icons.put(ICON_URL + id, itemManager.getImage(id));
					// Slot names become capitalised words, e.g. HEAD becomes "Head". The bonus
					// link that follows carries the item id for tooltip.
					html.append("<tr><td>").append(slot.name().charAt(0)).append(slot.name().substring(1).toLowerCase(Locale.ROOT))
						.append("</td><td><img src=\"").append(ICON_URL).append(id).append("\" width=32 height=32></td><td><a href=\"")
						.append(WikiWindow.BONUS_TOOLTIP_LINK).append(id).append("\">").append(item.getName())
						.append("</a></td><td align=right>").append(number(price)).append("</td></tr>");
				}
			}
			html.append("<tr><td colspan=3><b>Total</b></td><td align=right><b>").append(number(total)).append("</b></td></tr></table>");
		}
		return html.toString();
	}

	/**
	 * Links to PRICE_MODE_LINK plus the mode. The current mode is written in bold instead, so only
	 * the other mode is clickable.
	 */
	private static String priceLink(String mode, String label)
	{
		return "<a href=\"" + WikiWindow.PRICE_MODE_LINK + mode + "\">" + label + "</a>";
	}

	private String tooltip(WikiWindow window, String link)
	{
		// A skill link gives rank and xp from the finished lookup of the window's searched player.
		// A bonus link gives the item's equipment stats. Any other link returns null, which the
		// overlay treats as no tooltip.
		if (link.startsWith(WikiWindow.SKILL_TOOLTIP_LINK))
		{
			// getNow(null) does not wait: a lookup that is still pending gives null, and so no
			// tooltip.
			HiscoreResult result = hiscores.get(window.playerSearchName().toLowerCase(Locale.ROOT)).getNow(null);
			HiscoreSkill skill = HiscoreSkill.valueOf(link.substring(WikiWindow.SKILL_TOOLTIP_LINK.length()));
			return result == null ? null : skill.getName() + ": rank " + number(result.getSkill(skill).getRank())
				+ ", " + number(result.getSkill(skill).getExperience()) + " xp";
		}
		if (link.startsWith(WikiWindow.BONUS_TOOLTIP_LINK))
		{
			ItemManager.ItemEquipmentStats e = itemManager.getItemStats(
				Integer.parseInt(link.substring(WikiWindow.BONUS_TOOLTIP_LINK.length()))).getEquipment();
			// %+d always prints a sign, e.g. 5 as "+5". The two newlines make three lines, which
			// the overlay draws as separate rows.
			return String.format("Attack: stab %+d, slash %+d, crush %+d, magic %+d, ranged %+d\n"
					+ "Defence: stab %+d, slash %+d, crush %+d, magic %+d, ranged %+d\nStrength %+d, prayer %+d",
				e.getAstab(), e.getAslash(), e.getAcrush(), e.getAmagic(), e.getArange(), e.getDstab(), e.getDslash(),
				e.getDcrush(), e.getDmagic(), e.getDrange(), e.getStr(), e.getPrayer());
		}
		return null;
	}

	private void searchPlayer(WikiWindow window, String currentName)
	{
		// The chat box input starts with the current name. Blank input is ignored, and anything
		// else is trimmed before the player is shown.
		chatboxPanelManager.openTextInput("Player name").value(currentName).onDone(name -> {
			if (!name.isBlank())
			{
				showPlayer(window, name.trim());
			}
		}).build();
	}

	private List<String> tracked()
	{
		// Splitting an empty setting yields one empty string, which remove("") drops, so an empty
		// setting gives an empty list.
		List<String> names = new ArrayList<>(Arrays.asList(config.trackedPlayers().split(",")));
		names.remove("");
		return names;
	}

	private void toggleTracking(WikiWindow window, String name)
	{
		if (name.isEmpty())
		{
			return;
		}
		List<String> names = tracked();
		// remove returns true when the name was present, so a listed name is untracked and an
		// unlisted one is appended.
		boolean track = !names.remove(name);
		if (track)
		{
			names.add(name);
		}
		set("trackedPlayers", String.join(",", names));
		// Brings the player page's Track button in line with the new state.
		wikiWindows.setPlayerTracked(PLAYER_KEY + name, track);
	}

	private void untrack(WikiWindow window, String name)
	{
		List<String> names = tracked();
		names.remove(name);
		set("trackedPlayers", String.join(",", names));
		// Redraws the list in the same window so the removed row disappears.
		showTrackedPlayers(window);
	}

	private void showTrackedPlayers(WikiWindow window)
	{
		StringBuilder html = new StringBuilder("<h2>Tracked players</h2>");
		List<String> names = tracked();
		if (names.isEmpty())
		{
			html.append("<p>No players are tracked: open a player's stats and press Track.</p>");
		}
		for (String name : names)
		{
			// URLEncoder writes spaces as "+"; they are replaced with "%20", so "a b" becomes
			// "a%20b".
			String link = URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
			html.append("<p><a href=\"").append(WikiWindow.OPEN_PLAYER_LINK).append(link).append("\">").append(name)
				.append("</a> - <a href=\"").append(WikiWindow.UNTRACK_PLAYER_LINK).append(link).append("\">untrack</a></p>");
		}
		wikiWindows.updateContent(window, WikiWindow.TRACKED_PLAYERS_KEY, "Tracked players", html.toString(), Collections.emptyMap());
	}

	/** Looks the player up on the hiscores off the client thread, unless a lookup is in flight. */
	private CompletableFuture<HiscoreResult> lookup(String name)
	{
		// compute is atomic per key, so callers racing on one name share the in-flight future. A
		// done lookup, whether it succeeded or failed, is replaced by a new one. Names that differ
		// only in case share one key.
		return hiscores.compute(name.toLowerCase(Locale.ROOT), (key, last) -> last != null && !last.isDone() ? last
			: CompletableFuture.supplyAsync(() -> {
				try
				{
					HiscoreResult result = hiscoreClient.lookup(name);
					if (result != null)
					{
						// Only a found player gets a snapshot; a null result (not on the hiscores)
						// is returned without one.
						history.record(name, result, System.currentTimeMillis());
					}
					return result;
				}
				catch (IOException e)
				{
					// The wrapped exception completes the future exceptionally, which the pages
					// and hover lines show as a failed lookup.
					throw new UncheckedIOException(e);
				}
			}, executor));
	}

	/**
	 * Reads the cached lookup only and never starts one; a player with no entry yields no lines.
	 */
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
			// The hover lines use the configured range, whereas stats pages use the window's own
			// range.
			PlayerHiscoreHistory.Range range = config.statsRange();
			PlayerHiscoreHistory.Snapshot since = history.since(name, range, System.currentTimeMillis());
			// Overall xp minus overall xp at the range's first snapshot, e.g. 10,000,000 -
			// 9,950,000 gives "+50,000 xp" in the positive tone.
			long gain = since == null ? 0 : xp - since.xp(HiscoreSkill.OVERALL);
			lines.add(new Line().append("Gain this " + range.label() + " ", Tone.MUTED)
				.append(gain(gain), gain > 0 ? Tone.POSITIVE : gain < 0 ? Tone.NEGATIVE : Tone.MUTED));
		}
		return lines;
	}

	private static String number(long n)
	{
		// Grouped with the default locale's separator, e.g. 1234567 becomes "1,234,567" in an
		// English locale.
		return String.format("%,d", n);
	}

	private static String gain(long xp)
	{
		// Zero prints "none", positive values get a plus sign and negative values keep their
		// minus: 1200 gives "+1,200 xp" and -40 gives "-40 xp".
		return xp == 0 ? "none" : (xp > 0 ? "+" : "") + number(xp) + " xp";
	}

	/**
	 * Writes one key of the plugin's config group; the hidden settings are stored this way.
	 */
	private void set(String key, String value)
	{
		configManager.setConfiguration(EssentialsPlusConfig.GROUP, key, value);
	}

	private Rectangle savedBounds()
	{
		// Expects four comma-separated integers, e.g. "10,20,500,400". The empty default splits
		// into one part and gives null.
		String[] v = config.wikiBounds().split(",");
		return v.length != 4 ? null : new Rectangle(Integer.parseInt(v[0]), Integer.parseInt(v[1]),
			Integer.parseInt(v[2]), Integer.parseInt(v[3]));
	}

	/**
	 * Written in the same x,y,width,height order that savedBounds reads.
	 */
	private void saveBounds(Rectangle b)
	{
		set("wikiBounds", b.x + "," + b.y + "," + b.width + "," + b.height);
	}
}
