// Stand-in for RuneLite's KitType (the host's API): the worn-equipment slots a player is seen with.
package net.runelite.api.kit;

public enum KitType
{
	/**
	 * RuneLite's KitType also has ARMS, HAIR and JAW.
	 */
	HEAD, CAPE, AMULET, WEAPON, TORSO, SHIELD, LEGS, HANDS, BOOTS
}
