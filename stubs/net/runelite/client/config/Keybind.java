// Stand-in for RuneLite's Keybind (the host's API): a key code with the modifiers held with it.
package net.runelite.client.config;

import java.awt.event.KeyEvent;

public class Keybind
{
	private final int keyCode, modifiers;

	public Keybind(int keyCode, int modifiers)
	{
		this.keyCode = keyCode;
		this.modifiers = modifiers;
	}

	public boolean matches(KeyEvent e)
	{
		// Extra held modifiers still match here; RuneLite's Keybind wants the same modifiers
		// exactly.
		return e.getKeyCode() == keyCode && (e.getModifiersEx() & modifiers) == modifiers;
	}
}
