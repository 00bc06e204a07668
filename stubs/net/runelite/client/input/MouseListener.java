// Stand-in for RuneLite's MouseListener (the host's API): each method returns the event, consumed or not.
package net.runelite.client.input;

import java.awt.event.MouseEvent;

public interface MouseListener
{
	MouseEvent mouseClicked(MouseEvent e);

	MouseEvent mousePressed(MouseEvent e);

	MouseEvent mouseReleased(MouseEvent e);

	MouseEvent mouseEntered(MouseEvent e);

	MouseEvent mouseExited(MouseEvent e);

	MouseEvent mouseDragged(MouseEvent e);

	MouseEvent mouseMoved(MouseEvent e);
}
