// Stand-in for the Old School wiki, a server the host talks to (not the wiki's code): an OkHttp
// interceptor that answers the wiki's host from the page files under stubs/wiki/ (the system property
// stubs.wiki points elsewhere) as the parse API's JSON, and any other address with a blank image.
package net.runelite.client;

import com.google.gson.JsonObject;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import javax.imageio.ImageIO;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class StandInWiki implements Interceptor
{
	private final Path pages = Paths.get(System.getProperty("stubs.wiki", "stubs/wiki"));

	@Override
	public Response intercept(Chain chain) throws IOException
	{
		HttpUrl url = chain.request().url();
		Response.Builder response = new Response.Builder().request(chain.request())
			.protocol(Protocol.HTTP_1_1).code(200).message("OK");
		if (url.encodedPath().equals("/api.php"))
		{
			// Titles differing only in case or in spaces for underscores redirect to the page's own title.
			String name = url.queryParameter("page").trim().replace(' ', '_') + ".html";
			Path file;
			try (Stream<Path> files = Files.list(pages))
			{
				file = files.filter(f -> f.getFileName().toString().equalsIgnoreCase(name)).findFirst().orElse(null);
			}
			JsonObject json = new JsonObject();
			JsonObject body = new JsonObject();
			if (file != null)
			{
				String title = file.getFileName().toString().replace(".html", "").replace('_', ' ');
				body.addProperty("title", title);
				body.addProperty("text", Files.readString(file));
				json.add("parse", body);
			}
			else
			{
				body.addProperty("code", "missingtitle");
				body.addProperty("info", "The page you specified doesn't exist.");
				json.add("error", body);
			}
			return response.body(ResponseBody.create(json.toString(), MediaType.get("application/json"))).build();
		}
		// Any other path, on any host, gets status 200 and this grey PNG, where the wiki's server
		// would answer 404 for a missing file.
		BufferedImage image = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.LIGHT_GRAY);
		g.fillRect(0, 0, 120, 80);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return response.body(ResponseBody.create(png.toByteArray(), MediaType.get("image/png"))).build();
	}
}
