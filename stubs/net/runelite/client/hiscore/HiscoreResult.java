// Stand-in for RuneLite's HiscoreResult (the host's API): one player's hiscores.
package net.runelite.client.hiscore;

import java.util.Map;

public class HiscoreResult
{
	private static final Skill UNRANKED = new Skill(-1, -1, -1);

	private final Map<HiscoreSkill, Skill> skills;

	public HiscoreResult(Map<HiscoreSkill, Skill> skills)
	{
		this.skills = skills;
	}

	public Skill getSkill(HiscoreSkill skill)
	{
		return skills.getOrDefault(skill, UNRANKED);
	}
}
