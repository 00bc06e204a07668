/*
 * Records five overall-xp snapshots for Bob, at 40, 8 and 2 days, one second, and zero before NOW.
 * It then reads them through a new instance on the same ConfigManager, so the answers come from
 * what the config kept.
 */
package com.example.essentialsplus.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.runelite.api.Client;
import net.runelite.client.RuneLite;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.hiscore.HiscoreResult;
import net.runelite.client.hiscore.HiscoreSkill;
import net.runelite.client.hiscore.Skill;

import org.junit.Test;

public class PlayerHiscoreHistoryTest
{
	/**
	 * NOW is day 100, so the oldest snapshot, 40 days back, still has a positive time.
	 */
	private static final long DAY = TimeUnit.DAYS.toMillis(1), NOW = 100 * DAY;

	private static HiscoreResult overall(long xp)
	{
		return new HiscoreResult(Map.of(HiscoreSkill.OVERALL, new Skill(1, 50, xp)));
	}

	@Test
	public void rangeMeasuresFromItsEarliestSnapshotKeptInTheConfig()
	{
		ConfigManager config = RuneLite.injector(new Client(new ArrayList<>())).getInstance(ConfigManager.class);
		PlayerHiscoreHistory history = new PlayerHiscoreHistory(config, new Gson());
		history.record("Bob", overall(1000), NOW - 40 * DAY);
		history.record("Bob", overall(2000), NOW - 8 * DAY);
		history.record("Bob", overall(3000), NOW - 2 * DAY);
		history.record("Bob", overall(4000), NOW - 1000);
		history.record("Bob", overall(5000), NOW);

		PlayerHiscoreHistory restarted = new PlayerHiscoreHistory(config, new Gson());
		// Each range answers with its earliest snapshot inside it. The last day holds 4000 and
		// 5000, the week adds 3000 and the month adds 2000; 40 days back falls outside all three.
		// The lowercase "bob" still finds Bob's record.
		assertEquals(4000, restarted.since("bob", PlayerHiscoreHistory.Range.DAILY, NOW).xp(HiscoreSkill.OVERALL));
		assertEquals(3000, restarted.since("Bob", PlayerHiscoreHistory.Range.WEEKLY, NOW).xp(HiscoreSkill.OVERALL));
		assertEquals(2000, restarted.since("Bob", PlayerHiscoreHistory.Range.MONTHLY, NOW).xp(HiscoreSkill.OVERALL));
		// Two days on, even the newest snapshot is outside a day, so the result is null. An
		// unknown player also gives null.
		assertNull(restarted.since("Bob", PlayerHiscoreHistory.Range.DAILY, NOW + 2 * DAY));
		assertNull(restarted.since("Alice", PlayerHiscoreHistory.Range.MONTHLY, NOW));
	}
}
