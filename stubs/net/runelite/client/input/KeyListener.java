// Stand-in for RuneLite's KeyListener (the host's API): told when the canvas loses focus.
package net.runelite.client.input;

public interface KeyListener extends java.awt.event.KeyListener
{
	default void focusLost()
	{
	}
}
