package com.example.essentialsplus;

import com.example.essentialsplus.wiki.WikiApi;
import com.example.essentialsplus.wiki.WikiOverlay;
import com.example.essentialsplus.wiki.WikiWindows;
import com.google.inject.Provides;

import java.awt.Rectangle;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.events.CommandExecuted;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.input.MouseManager;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.ui.overlay.OverlayManager;

import okhttp3.OkHttpClient;

@PluginDescriptor(name = "Essentials Plus")
public class EssentialsPlusPlugin extends Plugin
{
	@Inject
	private Client client;
	@Inject
	private ConfigManager configManager;
	@Inject
	private EssentialsPlusConfig config;
	@Inject
	private MouseManager mouseManager;
	@Inject
	private OverlayManager overlayManager;
	@Inject
	private OkHttpClient okHttpClient;
	@Inject
	private ScheduledExecutorService executor;

	private WikiWindows wikiWindows;
	private WikiOverlay wikiOverlay;

	@Provides
	EssentialsPlusConfig provideConfig(ConfigManager configManager)
	{
		return configManager.getConfig(EssentialsPlusConfig.class);
	}

	@Override
	protected void startUp()
	{
		wikiWindows = new WikiWindows(new WikiApi(okHttpClient), executor, client::getCanvasWidth, client::getCanvasHeight,
			savedBounds(), this::saveBounds, page -> set("wikiPage", page),
			null, null, null, null, null, null);
		wikiOverlay = new WikiOverlay(wikiWindows);
		mouseManager.registerMouseListener(wikiWindows);
		mouseManager.registerMouseWheelListener(wikiWindows);
		overlayManager.add(wikiOverlay);
	}

	@Override
	protected void shutDown()
	{
		overlayManager.remove(wikiOverlay);
		mouseManager.unregisterMouseListener(wikiWindows);
		mouseManager.unregisterMouseWheelListener(wikiWindows);
		wikiWindows.closeAll();
	}

	@Subscribe
	public void onCommandExecuted(CommandExecuted event)
	{
		String args = String.join(" ", event.getArguments()).trim();
		if (event.getCommand().equalsIgnoreCase("wiki"))
		{
			wikiWindows.open(args.isEmpty() ? config.wikiPage() : args, null);
		}
	}

	private void set(String key, String value)
	{
		configManager.setConfiguration(EssentialsPlusConfig.GROUP, key, value);
	}

	private Rectangle savedBounds()
	{
		String[] v = config.wikiBounds().split(",");
		return v.length != 4 ? null : new Rectangle(Integer.parseInt(v[0]), Integer.parseInt(v[1]),
			Integer.parseInt(v[2]), Integer.parseInt(v[3]));
	}

	private void saveBounds(Rectangle b)
	{
		set("wikiBounds", b.x + "," + b.y + "," + b.width + "," + b.height);
	}
}
