// Stand-in for the RuneLite client (the host), not RuneLite's code: a window with the 765x503 game
// canvas and a chat line. The canvas paints the players of stubs/scene.txt as plain figures and then
// every overlay each frame, and hands its mouse and key events to the MouseManager and KeyManager
// listeners. In the chat line, "::name args" posts CommandExecuted and "::set <key> <value>" changes
// a setting.
package net.runelite.client;

import com.google.inject.Guice;
import com.google.inject.Injector;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import net.runelite.api.Client;
import net.runelite.api.Player;
import net.runelite.api.PlayerComposition;
import net.runelite.api.Point;
import net.runelite.api.events.CommandExecuted;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.externalplugins.ExternalPluginManager;
import net.runelite.client.input.KeyManager;
import net.runelite.client.input.MouseManager;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayManager;
import okhttp3.OkHttpClient;

public class RuneLite
{
	public static void main(String[] args) throws Exception
	{
		List<Player> scene = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get("stubs/scene.txt")))
		{
			String[] f = line.split(",");
			if (!line.startsWith("#"))
			{
				int[] n = Arrays.stream(f, 1, f.length).mapToInt(Integer::parseInt).toArray();
				scene.add(new Player(f[0], n[0], n[1], n[2], new PlayerComposition(Arrays.copyOfRange(n, 3, n.length))));
			}
		}
		Client client = new Client(scene);
		Injector injector = injector(client);
		PluginManager plugins = injector.getInstance(PluginManager.class);
		for (Class<? extends Plugin> type : ExternalPluginManager.BUILTIN)
		{
			plugins.startPlugin(type);
		}
		SwingUtilities.invokeLater(() -> show(injector, client));
	}

	public static Injector injector(Client client)
	{
		// The real RuneLite builds one injector at startup from its own module, with far more
		// bindings. This one builds a new injector on each call and binds only the given Client, a
		// four-thread ScheduledExecutorService and an OkHttpClient with the StandInWiki
		// interceptor.
		return Guice.createInjector(binder -> {
			binder.bind(Client.class).toInstance(client);
			binder.bind(ScheduledExecutorService.class).toInstance(Executors.newScheduledThreadPool(4));
			binder.bind(OkHttpClient.class).toInstance(new OkHttpClient.Builder().addInterceptor(new StandInWiki()).build());
		});
	}

	private static void show(Injector injector, Client client)
	{
		OverlayManager overlays = injector.getInstance(OverlayManager.class);
		MouseManager mouse = injector.getInstance(MouseManager.class);
		KeyManager keys = injector.getInstance(KeyManager.class);
		JPanel canvas = new JPanel()
		{
			{
				enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK
					| AWTEvent.KEY_EVENT_MASK | AWTEvent.FOCUS_EVENT_MASK);
				setFocusable(true);
				setPreferredSize(new Dimension(client.getCanvasWidth(), client.getCanvasHeight()));
			}

			@Override
			protected void paintComponent(Graphics graphics)
			{
				Graphics2D g = (Graphics2D) graphics;
				g.setColor(new Color(58, 82, 44));
				g.fillRect(0, 0, getWidth(), getHeight());
				for (Player player : client.getPlayers())
				{
					g.setColor(player == client.getLocalPlayer() ? new Color(70, 110, 200) : new Color(170, 150, 120));
					g.fill(player.getConvexHull());
					g.setColor(Color.WHITE);
					Point name = player.getCanvasTextLocation(g, player.getName(), player.getLogicalHeight() + 4);
					g.drawString(player.getName(), name.getX(), name.getY());
				}
				for (Overlay overlay : overlays.getOverlays())
				{
					Graphics2D og = (Graphics2D) g.create();
					overlay.render(og);
					og.dispose();
				}
			}

			@Override
			protected void processEvent(AWTEvent e)
			{
				if (e instanceof MouseEvent)
				{
					MouseEvent m = (MouseEvent) e;
					if (m.getID() == MouseEvent.MOUSE_PRESSED)
					{
						requestFocusInWindow();
					}
					client.setMouseCanvasPosition(new Point(m.getX(), m.getY()));
					mouse.processMouseEvent(m);
				}
				else if (e instanceof KeyEvent)
				{
					keys.processKeyEvent((KeyEvent) e);
				}
				else if (e.getID() == FocusEvent.FOCUS_LOST)
				{
					keys.focusLost();
				}
				super.processEvent(e);
			}
		};
		JTextField chat = new JTextField();
		chat.addActionListener(e -> {
			String text = chat.getText().trim();
			chat.setText("");
			if (text.startsWith("::") && text.length() > 2)
			{
				List<String> words = Arrays.asList(text.substring(2).split(" +"));
				String[] args = words.subList(1, words.size()).toArray(new String[0]);
				if (words.get(0).equals("set") && args.length > 1)
				{
					injector.getInstance(ConfigManager.class).setFromPanel(args[0],
						String.join(" ", Arrays.asList(args).subList(1, args.length)));
				}
				else
				{
					injector.getInstance(EventBus.class).post(new CommandExecuted(words.get(0), args));
				}
			}
		});
		JFrame frame = new JFrame("RuneLite (stand-in)");
		frame.add(canvas, BorderLayout.CENTER);
		frame.add(chat, BorderLayout.SOUTH);
		frame.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				try
				{
					injector.getInstance(PluginManager.class).stopPlugins();
				}
				catch (Exception ignored)
				{
				}
				System.exit(0);
			}
		});
		frame.pack();
		frame.setResizable(false);
		frame.setVisible(true);
		new Timer(40, e -> canvas.repaint()).start();
	}
}
