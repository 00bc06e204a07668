// Stand-in for RuneLite's ClientThread (the host): the stand-in game runs on the Swing event thread,
// so a task for the client thread is queued there.
package net.runelite.client.callback;

import javax.swing.SwingUtilities;

public class ClientThread
{
	public void invokeLater(Runnable task)
	{
		// Runs on the Swing event thread, unlike RuneLite's ClientThread.
		SwingUtilities.invokeLater(task);
	}
}
