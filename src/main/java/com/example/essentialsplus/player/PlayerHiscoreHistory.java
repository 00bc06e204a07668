/*
 * Each player's snapshots are kept as one JSON list under a config key per lower-cased name, and
 * the whole list is read and rewritten on every call. record appends a snapshot and prunes those
 * more than thirty days older than it. since scans the list for the first snapshot inside a range,
 * which callers subtract from current xp to get gains. Both methods are synchronized, so two
 * read-modify-writes of the stored lists do not interleave.
 */
package com.example.essentialsplus.player;

import com.example.essentialsplus.EssentialsPlusConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.runelite.client.config.ConfigManager;
import net.runelite.client.hiscore.HiscoreResult;
import net.runelite.client.hiscore.HiscoreSkill;

/** Snapshots of players' hiscores over time, kept in the config so they outlive a restart. */
public class PlayerHiscoreHistory
{
	/**
	 * The anonymous TypeToken keeps the generic element type, so Gson rebuilds Snapshot objects
	 * rather than plain maps.
	 */
	private static final Type SNAPSHOTS = new TypeToken<List<Snapshot>>()
	{
	}.getType();

	private final ConfigManager configManager;
	private final Gson gson;

	public PlayerHiscoreHistory(ConfigManager configManager, Gson gson)
	{
		this.configManager = configManager;
		this.gson = gson;
	}

	public enum Range
	{
		/**
		 * Lengths in days, turned into milliseconds. MONTHLY also sets how long record keeps
		 * snapshots.
		 */
		DAILY("day", 1), WEEKLY("week", 7), MONTHLY("month", 30);

		private final String label;
		private final long millis;

		Range(String label, int days)
		{
			this.label = label;
			this.millis = TimeUnit.DAYS.toMillis(days);
		}

		public String label()
		{
			return label;
		}
	}

	public static final class Snapshot
	{
		private final long time;
		// each skill's level and xp
		private final Map<HiscoreSkill, long[]> skills;

		private Snapshot(long time, Map<HiscoreSkill, long[]> skills)
		{
			this.time = time;
			this.skills = skills;
		}

		public long xp(HiscoreSkill skill)
		{
			// Index 1 holds the xp and index 0 the level, in the order record writes them.
			return skills.get(skill)[1];
		}
	}

	/** Adds a snapshot; those older than the longest range are dropped. */
	public synchronized void record(String name, HiscoreResult result, long time)
	{
		List<Snapshot> snapshots = snapshots(name);
		// Pruning is relative to the new snapshot's time, e.g. a snapshot taken 31 days before it
		// is dropped.
		snapshots.removeIf(s -> s.time < time - Range.MONTHLY.millis);
		Map<HiscoreSkill, long[]> skills = new EnumMap<>(HiscoreSkill.class);
		for (HiscoreSkill skill : HiscoreSkill.values())
		{
			skills.put(skill, new long[]{result.getSkill(skill).getLevel(), result.getSkill(skill).getExperience()});
		}
		// Appended at the end, so with rising record times the list stays oldest first.
		snapshots.add(new Snapshot(time, skills));
		configManager.setConfiguration(EssentialsPlusConfig.GROUP, key(name), gson.toJson(snapshots, SNAPSHOTS));
	}

	/** @return the snapshot a range's gain is measured from: the earliest inside the range, or null */
	public synchronized Snapshot since(String name, Range range, long now)
	{
		for (Snapshot s : snapshots(name))
		{
			// The first match is the earliest only because the list is oldest first. Example: with
			// now at day 10 and WEEKLY, the cutoff is day 3, so snapshots at days 1, 4 and 9
			// return the one at day 4.
			if (s.time >= now - range.millis)
			{
				return s;
			}
		}
		return null;
	}

	private List<Snapshot> snapshots(String name)
	{
		String json = configManager.getConfiguration(EssentialsPlusConfig.GROUP, key(name));
		// With no saved history, returns a fresh mutable list that record can append to.
		return json == null ? new ArrayList<>() : gson.fromJson(json, SNAPSHOTS);
	}

	private static String key(String name)
	{
		return "history." + name.toLowerCase(Locale.ROOT);
	}
}
