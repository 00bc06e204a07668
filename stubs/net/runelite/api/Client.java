// Stand-in for RuneLite's Client (the game): a 765x503 canvas with the scene's players, the first
// of them being you, and the last mouse position the host saw on the canvas. The game runs on the
// Swing event thread, its client thread.
package net.runelite.api;

import java.util.List;
import javax.swing.SwingUtilities;

public class Client
{
	private final List<Player> players;
	private volatile Point mouse;

	public Client(List<Player> players)
	{
		this.players = players;
	}

	public boolean isClientThread()
	{
		// True on Swing's event thread, unlike RuneLite's separate game thread.
		return SwingUtilities.isEventDispatchThread();
	}

	public GameState getGameState()
	{
		return GameState.LOGGED_IN;
	}

	public List<Player> getPlayers()
	{
		return players;
	}

	public Player getLocalPlayer()
	{
		return players.isEmpty() ? null : players.get(0);
	}

	public Point getMouseCanvasPosition()
	{
		return mouse;
	}

	public void setMouseCanvasPosition(Point mouse)
	{
		this.mouse = mouse;
	}

	public int getCanvasWidth()
	{
		return 765;
	}

	public int getCanvasHeight()
	{
		return 503;
	}
}
