package com.example.essentialsplus.wiki;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the wiki's HTML into what Swing's HTML renderer shows well: no scripts, styles, edit links or
 * inline CSS, absolute link and image addresses, and only the images already fetched, scaled to fit.
 */
final class WikiHtml {
	/**
	 * Script, style, noscript and svg blocks go with their content, since \1 matches the closing
	 * tag. Comments, link and meta tags, and edit-section spans are dropped too.
	 */
	private static final Pattern DROP = Pattern.compile("(?is)<(script|style|noscript|svg)\\b.*?</\\1>|<!--.*?-->"
		+ "|<(link|meta)\\b[^>]*>|<span class=\"mw-editsection\">.*?\\]</span></span>");
	private static final Pattern INLINE_CSS = Pattern.compile("(?i)\\s(style|srcset)=\"[^\"]*\"");
	private static final Pattern RELATIVE = Pattern.compile("(?i)\\b(href|src)=\"(//|/)");
	private static final Pattern IMG = Pattern.compile("(?i)<img\\b[^>]*>");
	private static final Pattern SRC = Pattern.compile("(?i)\\ssrc=\"([^\"]+)\"");
	/**
	 * Quoted or unquoted values are accepted; only the leading digits are taken.
	 */
	private static final Pattern WIDTH = Pattern.compile("(?i)\\swidth=\"?(\\d+)");
	private static final Pattern HEIGHT = Pattern.compile("(?i)\\sheight=\"?(\\d+)");

	static final class Result
	{
		final String html;
		final List<String> images;

		Result(String html, List<String> images)
		{
			this.html = html;
			this.images = images;
		}
	}

	private WikiHtml()
	{
	}

	/**
	 * @param images the fetched images by URL, or null to leave every image out (the pass that only
	 *               discovers which images the page needs)
	 * @return the sanitized HTML and the page's image URLs in page order
	 */
	static Result sanitize(String html, int maxImageWidth, Map<String, BufferedImage> images)
	{
		String s = DROP.matcher(html).replaceAll("");
		s = INLINE_CSS.matcher(s).replaceAll("");
		// The replacement is quoted because $ and \ are special in replacement strings.
		s = RELATIVE.matcher(s).replaceAll(m -> m.group(1) + "=\""
			+ Matcher.quoteReplacement(m.group(2).length() == 2 ? "https://" : WikiApi.WIKI + "/"));
		List<String> urls = new ArrayList<>();
		// This runs after RELATIVE, so the collected URLs are absolute and match the keys of the
		// fetched-image map.
		s = IMG.matcher(s).replaceAll(m -> {
			Matcher src = SRC.matcher(m.group());
			if (!src.find())
			{
				return "";
			}
			String url = src.group(1);
			// Every URL is listed even when its image is not fetched yet, so the discovery pass
			// learns all of them.
			urls.add(url);
			BufferedImage image = images == null ? null : images.get(url);
			if (image == null)
			{
				return "";
			}
			int w = number(WIDTH, m.group(), image.getWidth());
			int h = number(HEIGHT, m.group(), image.getHeight());
			// Images are scaled down keeping the aspect ratio; 600x400 with a maximum of 300
			// becomes 300x200. Integer division rounds down.
			if (w > maxImageWidth)
			{
				h = h * maxImageWidth / w;
				w = maxImageWidth;
			}
			return Matcher.quoteReplacement("<img src=\"" + url + "\" width=\"" + w + "\" height=\"" + h + "\">");
		});
		return new Result(s, urls);
	}

	private static int number(Pattern attribute, String tag, int fallback)
	{
		Matcher m = attribute.matcher(tag);
		return m.find() ? Integer.parseInt(m.group(1)) : fallback;
	}
}
