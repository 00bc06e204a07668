// Stand-in for RuneLite's PlayerComposition (the game): the item ids a player wears, -1 for none.
package net.runelite.api;

import net.runelite.api.kit.KitType;

public class PlayerComposition
{
	private final int[] equipment;

	public PlayerComposition(int[] equipment)
	{
		this.equipment = equipment;
	}

	public int getEquipmentId(KitType slot)
	{
		return equipment[slot.ordinal()];
	}
}
