// Stand-in for RuneLite's KeyManager (the host): hands the canvas's key events to the registered listeners.
package net.runelite.client.input;

import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.inject.Singleton;

/**
 * Ignores KEY_TYPED and goes on past a consumed event, unlike RuneLite's KeyManager, which stops
 * there.
 */
@Singleton
public class KeyManager
{
	private final List<KeyListener> listeners = new CopyOnWriteArrayList<>();

	public void registerKeyListener(KeyListener listener)
	{
		listeners.add(listener);
	}

	public void unregisterKeyListener(KeyListener listener)
	{
		listeners.remove(listener);
	}

	public void processKeyEvent(KeyEvent e)
	{
		for (KeyListener listener : listeners)
		{
			if (e.getID() == KeyEvent.KEY_PRESSED)
			{
				listener.keyPressed(e);
			}
			else if (e.getID() == KeyEvent.KEY_RELEASED)
			{
				listener.keyReleased(e);
			}
		}
	}

	public void focusLost()
	{
		listeners.forEach(KeyListener::focusLost);
	}
}
