// Stand-in for RuneLite's HotkeyListener (the host's API): reports the press and release of a keybind.
package net.runelite.client.util;

import java.awt.event.KeyEvent;
import java.util.function.Supplier;
import net.runelite.client.config.Keybind;
import net.runelite.client.input.KeyListener;

/**
 * Each matching press, key repeats included, calls hotkeyPressed, where RuneLite's HotkeyListener
 * fires only on the first.
 */
public abstract class HotkeyListener implements KeyListener
{
	private final Supplier<Keybind> keybind;
	private boolean pressed;

	public HotkeyListener(Supplier<Keybind> keybind)
	{
		this.keybind = keybind;
	}

	@Override
	public void keyTyped(KeyEvent e)
	{
	}

	@Override
	public void keyPressed(KeyEvent e)
	{
		if (keybind.get().matches(e))
		{
			pressed = true;
			hotkeyPressed();
		}
	}

	@Override
	public void keyReleased(KeyEvent e)
	{
		if (pressed && keybind.get().matches(e))
		{
			pressed = false;
			hotkeyReleased();
		}
	}

	@Override
	public void focusLost()
	{
		pressed = false;
	}

	public void hotkeyPressed()
	{
	}

	public void hotkeyReleased()
	{
	}
}
