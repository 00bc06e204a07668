// Stand-in for RuneLite's MouseManager (the host): hands the canvas's mouse events to the registered listeners.
package net.runelite.client.input;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.inject.Singleton;

/**
 * Discards the event each listener returns and returns nothing, where RuneLite's MouseManager
 * hands that return on to the next listener and back to its caller; any unlisted event ID counts
 * as a move here.
 */
@Singleton
public class MouseManager
{
	private final List<MouseListener> listeners = new CopyOnWriteArrayList<>();
	private final List<MouseWheelListener> wheelListeners = new CopyOnWriteArrayList<>();

	public void registerMouseListener(MouseListener listener)
	{
		listeners.add(listener);
	}

	public void unregisterMouseListener(MouseListener listener)
	{
		listeners.remove(listener);
	}

	public void registerMouseWheelListener(MouseWheelListener listener)
	{
		wheelListeners.add(listener);
	}

	public void unregisterMouseWheelListener(MouseWheelListener listener)
	{
		wheelListeners.remove(listener);
	}

	public void processMouseEvent(MouseEvent e)
	{
		if (e instanceof MouseWheelEvent)
		{
			wheelListeners.forEach(l -> l.mouseWheelMoved((MouseWheelEvent) e));
			return;
		}
		for (MouseListener l : listeners)
		{
			switch (e.getID())
			{
				case MouseEvent.MOUSE_CLICKED:
					l.mouseClicked(e);
					break;
				case MouseEvent.MOUSE_PRESSED:
					l.mousePressed(e);
					break;
				case MouseEvent.MOUSE_RELEASED:
					l.mouseReleased(e);
					break;
				case MouseEvent.MOUSE_ENTERED:
					l.mouseEntered(e);
					break;
				case MouseEvent.MOUSE_EXITED:
					l.mouseExited(e);
					break;
				case MouseEvent.MOUSE_DRAGGED:
					l.mouseDragged(e);
					break;
				default:
					l.mouseMoved(e);
			}
		}
	}
}
