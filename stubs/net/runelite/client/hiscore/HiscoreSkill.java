// Stand-in for RuneLite's HiscoreSkill (the host's API): the skills of the hiscores.
package net.runelite.client.hiscore;

public enum HiscoreSkill
{
	/**
	 * Skills only; RuneLite's HiscoreSkill also lists activities and bosses.
	 */
	OVERALL, ATTACK, DEFENCE, STRENGTH, HITPOINTS, RANGED, PRAYER, MAGIC, COOKING, WOODCUTTING, FLETCHING, FISHING,
	FIREMAKING, CRAFTING, SMITHING, MINING, HERBLORE, AGILITY, THIEVING, SLAYER, FARMING, RUNECRAFT, HUNTER,
	CONSTRUCTION, SAILING;

	public String getName()
	{
		return name().charAt(0) + name().substring(1).toLowerCase();
	}
}
