// Stand-in for RuneLite's MouseWheelListener (the host's API).
package net.runelite.client.input;

import java.awt.event.MouseWheelEvent;

public interface MouseWheelListener
{
	MouseWheelEvent mouseWheelMoved(MouseWheelEvent e);
}
