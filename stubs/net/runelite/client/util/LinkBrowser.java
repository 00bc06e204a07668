// Stand-in for RuneLite's LinkBrowser (the host): there is no browser here, so it logs the URL.
package net.runelite.client.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinkBrowser
{
	private static final Logger log = LoggerFactory.getLogger(LinkBrowser.class);

	public static void browse(String url)
	{
		log.info("Opening in the browser: {}", url);
	}
}
