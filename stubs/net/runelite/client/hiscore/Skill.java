// Stand-in for RuneLite's hiscore Skill (the host's API): -1 throughout when unranked.
package net.runelite.client.hiscore;

public class Skill
{
	private final int rank, level;
	private final long experience;

	public Skill(int rank, int level, long experience)
	{
		this.rank = rank;
		this.level = level;
		this.experience = experience;
	}

	public int getRank()
	{
		return rank;
	}

	public int getLevel()
	{
		return level;
	}

	public long getExperience()
	{
		return experience;
	}
}
