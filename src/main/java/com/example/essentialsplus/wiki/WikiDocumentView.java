/*
 * Uses one off-screen JEditorPane whose size drives the layout. setDocument installs a parsed
 * document and lays it out. After that, sections, anchorY and linkAt read positions from the
 * layout, and paint draws any part of it into an image. Positions are content coordinates with
 * (0,0) at the page's top-left, and paint applies the scroll offset itself. layout must run again
 * whenever the available width changes.
 */
package com.example.essentialsplus.wiki;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.JEditorPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/** Lays out a page's HTML with Swing's HTML renderer off screen and paints viewports of it. */
final class WikiDocumentView {
	private final JEditorPane pane = new JEditorPane();
	private HTMLDocument doc;
	/**
	 * Set only by layout: the width the content was flowed to and the resulting height.
	 */
	private int contentWidth, height;

	WikiDocumentView()
	{
		pane.setEditorKit(new HTMLEditorKit());
		pane.setEditable(false);
	}

	/** Parses the HTML; its images come from the map by URL, so nothing is fetched while laying out. */
	static HTMLDocument buildDocument(String html, String baseUrl, Map<String, BufferedImage> images)
		throws IOException, BadLocationException
	{
		HTMLEditorKit kit = new HTMLEditorKit();
		HTMLDocument doc = (HTMLDocument) kit.createDefaultDocument();
		// Relative addresses in the HTML resolve against this base.
		doc.setBase(new URL(baseUrl));
		// Swing's image views look up images in this document property by URL; overriding get
		// serves them from the map instead.
		doc.putProperty("imageCache", new Hashtable<URL, Image>()
		{
			@Override
			public synchronized Image get(Object url)
			{
				// Keys are compared by the URL's string form, so the map must hold the exact
				// absolute addresses; an unknown address returns null.
				return images.get(String.valueOf(url));
			}
		});
		kit.read(new StringReader(html), doc, 0);
		return doc;
	}

	void setDocument(HTMLDocument doc, int width)
	{
		this.doc = doc;
		pane.setDocument(doc);
		layout(width);
	}

	/** Flows the content to the width, or wider when something in it cannot be narrower. */
	void layout(int width)
	{
		// A first layout at the requested width, with a tall height so nothing is cut off
		// vertically, lets the minimum width be measured.
		pane.setSize(width, Short.MAX_VALUE);
		// E.g. a 400 px request for a page holding a 520 px table flows at 520 px, leaving 120 px
		// to scroll horizontally.
		contentWidth = Math.max(width, pane.getMinimumSize().width);
		pane.setSize(contentWidth, Short.MAX_VALUE);
		// The height is read at the final width, since a narrower flow wraps into more lines.
		height = pane.getPreferredSize().height;
		pane.setSize(contentWidth, height);
	}

	int contentWidth()
	{
		return contentWidth;
	}

	int height()
	{
		return height;
	}

	/**
	 * Requires setDocument first; headings are listed from h2 to h6, and h1 is not included.
	 */
	List<WikiWindow.Section> sections()
	{
		List<WikiWindow.Section> sections = new ArrayList<>();
		ElementIterator it = new ElementIterator(doc);
		for (Element e = it.first(); e != null; e = it.next())
		{
			Object tag = e.getAttributes().getAttribute(StyleConstants.NameAttribute);
			if (tag == HTML.Tag.H2 || tag == HTML.Tag.H3 || tag == HTML.Tag.H4 || tag == HTML.Tag.H5 || tag == HTML.Tag.H6)
			{
				String anchor = idOf(e);
				// When the heading itself has no id, its direct children are searched in order for
				// one.
				for (int i = 0; anchor == null && i < e.getElementCount(); i++)
				{
					anchor = idOf(e.getElement(i));
				}
				try
				{
					String title = doc.getText(e.getStartOffset(), e.getEndOffset() - e.getStartOffset()).trim();
					// The level comes from the digit in the tag name, e.g. h3 gives 3.
					int level = tag.toString().charAt(1) - '0';
					// The y is that of the heading's first character in the current layout.
					sections.add(new WikiWindow.Section(title, anchor, level, y(e.getStartOffset())));
				}
				catch (BadLocationException ignored)
				{
				}
			}
		}
		return sections;
	}

	/** @return the y of the element with this id or name, or -1 when the page has none */
	int anchorY(String anchor)
	{
		ElementIterator it = new ElementIterator(doc);
		for (Element e = it.first(); e != null; e = it.next())
		{
			if (anchor.equals(idOf(e)))
			{
				return y(e.getStartOffset());
			}
		}
		return -1;
	}

	private static String idOf(Element e)
	{
		AttributeSet attributes = e.getAttributes();
		Object id = attributes.getAttribute(HTML.Attribute.ID);
		// Swing keeps inline span and a tags as attribute sets under the tag key. Their id wins
		// over their name, and the element's own id wins over both.
		for (HTML.Tag tag : new HTML.Tag[]{HTML.Tag.SPAN, HTML.Tag.A})
		{
			Object inline = attributes.getAttribute(tag);
			if (id == null && inline instanceof AttributeSet)
			{
				AttributeSet a = (AttributeSet) inline;
				id = a.isDefined(HTML.Attribute.ID) ? a.getAttribute(HTML.Attribute.ID) : a.getAttribute(HTML.Attribute.NAME);
			}
		}
		return id == null ? null : id.toString();
	}

	private int y(int offset)
	{
		try
		{
			Rectangle2D r = pane.modelToView2D(offset);
			// Returns 0 when the pane has no view for the offset.
			return r == null ? 0 : (int) r.getY();
		}
		catch (BadLocationException e)
		{
			return 0;
		}
	}

	/** @return the href of the link drawn at this content point, or null */
	String linkAt(int x, int y)
	{
		// viewToModel2D gives the nearest position even past the end of a line, so the character
		// boxes around it are checked against the point.
		int pos = pane.viewToModel2D(new Point(x, y));
		try
		{
			// Checks the characters at pos - 1 and pos. p + 1 must stay inside the document,
			// because its box gives the right edge of p's box.
			for (int p = Math.max(0, pos - 1); p <= pos && p + 1 < doc.getLength(); p++)
			{
				Rectangle2D a = pane.modelToView2D(p), b = pane.modelToView2D(p + 1);
				// The point must lie between this character's x and the next character's x, and
				// within this character's line height.
				if (x >= a.getX() && x < b.getX() && y >= a.getY() && y < a.getMaxY())
				{
					Object link = doc.getCharacterElement(p).getAttributes().getAttribute(HTML.Tag.A);
					return link instanceof AttributeSet ? (String) ((AttributeSet) link).getAttribute(HTML.Attribute.HREF) : null;
				}
			}
		}
		catch (BadLocationException ignored)
		{
		}
		return null;
	}

	/** @return the content seen through a w x h viewport scrolled to (scrollX, scrollY) */
	BufferedImage paint(int w, int h, int scrollX, int scrollY)
	{
		// BufferedImage rejects a zero size, so the image is at least 1 x 1.
		BufferedImage image = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// Translating by the scroll puts content point (scrollX, scrollY) at the image's top-left;
		// the clip limits painting to the visible area.
		g.translate(-scrollX, -scrollY);
		g.setClip(scrollX, scrollY, w, h);
		pane.paint(g);
		g.dispose();
		return image;
	}
}
