/*
 * Talks to the wiki through the shared OkHttp client in two ways. fetchPage blocks the calling
 * thread for one parse request and returns the rendered title and HTML. fetchImages sends every
 * image request at once and waits on a latch, up to a timeout, for them to finish. The static
 * helpers build the page address used for links out to the wiki.
 */
package com.example.essentialsplus.wiki;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** The Old School wiki's MediaWiki API: parsed pages and their images. */
public class WikiApi {
	static final String WIKI = "https://oldschool.runescape.wiki";

	private final OkHttpClient http;

	public WikiApi(OkHttpClient http)
	{
		this.http = http;
	}

	static final class Page
	{
		final String title, html;

		Page(String title, String html)
		{
			this.title = title;
			this.html = html;
		}
	}

	/** The page's HTML with redirects followed; a missing page throws with the wiki's own error text. */
	Page fetchPage(String title) throws IOException
	{
		// formatversion 2 makes parse.text a plain string. redirects=1 makes the returned title
		// the target page's, which can differ from the title asked for.
		HttpUrl url = HttpUrl.get(WIKI + "/api.php").newBuilder()
			.addQueryParameter("action", "parse")
			.addQueryParameter("format", "json")
			.addQueryParameter("formatversion", "2")
			.addQueryParameter("prop", "text")
			.addQueryParameter("redirects", "1")
			.addQueryParameter("page", title)
			.build();
		try (Response response = http.newCall(new Request.Builder().url(url).build()).execute())
		{
			// A non-2xx status fails with a message such as "HTTP 404" before the body is read.
			if (!response.isSuccessful())
			{
				throw new IOException("HTTP " + response.code());
			}
			JsonObject json = JsonParser.parseString(response.body().string()).getAsJsonObject();
			if (json.has("error"))
			{
				// The API can answer with an error object instead of a parse result; its info text
				// becomes the exception message.
				throw new IOException(json.getAsJsonObject("error").get("info").getAsString());
			}
			JsonObject parse = json.getAsJsonObject("parse");
			return new Page(parse.get("title").getAsString(), parse.get("text").getAsString());
		}
	}

	/** Fetches the images in parallel; returns those that arrived within the time, failures left out. */
	Map<String, BufferedImage> fetchImages(Collection<String> urls, long timeoutMillis) throws InterruptedException
	{
		// Duplicates are dropped while first-seen order is kept, so the latch counts each address
		// once.
		Set<String> unique = new LinkedHashSet<>(urls);
		Map<String, BufferedImage> images = new ConcurrentHashMap<>();
		CountDownLatch done = new CountDownLatch(unique.size());
		for (String url : unique)
		{
			http.newCall(new Request.Builder().url(url).build()).enqueue(new Callback()
			{
				@Override
				public void onFailure(Call call, IOException e)
				{
					// Every request counts down exactly once, either here or in the finally below,
					// so the latch reaches zero when all requests have settled.
					done.countDown();
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException
				{
					try (response)
					{
						// An error status, or a body that ImageIO cannot decode, gives null, and
						// that URL is left out.
						BufferedImage image = response.isSuccessful() ? ImageIO.read(response.body().byteStream()) : null;
						if (image != null)
						{
							images.put(url, image);
						}
					}
					finally
					{
						done.countDown();
					}
				}
			});
		}
		// Returns after the timeout even if requests are still running. With no URLs the count is
		// zero, so it returns at once.
		done.await(timeoutMillis, TimeUnit.MILLISECONDS);
		// Returns a copy: images arriving after the timeout still go into the concurrent map but
		// not into the returned result.
		return new HashMap<>(images);
	}

	public static String encodeTitle(String title)
	{
		// Spaces become underscores before percent-encoding, e.g. "Dragon scimitar" gives
		// "Dragon_scimitar".
		return URLEncoder.encode(title.replace(' ', '_'), StandardCharsets.UTF_8);
	}

	public static String pageUrl(String title)
	{
		return WIKI + "/w/" + encodeTitle(title);
	}
}
