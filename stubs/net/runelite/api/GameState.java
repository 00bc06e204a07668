// Stand-in for RuneLite's GameState (the host's API): only the state the plugin reads.
package net.runelite.api;

public enum GameState
{
	/**
	 * RuneLite's GameState has many more states.
	 */
	LOGGED_IN
}
