/*
 * Downloads the feed at rssUrl, parses it with the platform DOM parser and maps each "item"
 * element to an RssItem. The stream is closed as soon as parsing ends, before any item is read.
 * Tags are matched anywhere below each item, and a missing title, link or description becomes an
 * empty string.
 */
package com.reader.util;

import com.reader.data.RssItem;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/** Reads the items of an RSS 2.0 feed. */
public class RssReader {

	private final String rssUrl;

	public RssReader(String rssUrl) {
		this.rssUrl = rssUrl;
	}

	/** Fetches the feed and returns its items; the image is the url of an item's enclosure. */
	public List<RssItem> getItems() throws Exception {
		InputStream in = new URL(rssUrl).openStream();
		NodeList nodes;
		try {
			// Any network or XML error propagates out of getItems, and the finally closes the
			// stream in either case.
			nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("item");
		} finally {
			in.close();
		}
		List<RssItem> items = new ArrayList<RssItem>();
		for (int i = 0; i < nodes.getLength(); i++) {
			Element item = (Element) nodes.item(i);
			NodeList enclosure = item.getElementsByTagName("enclosure");
			items.add(new RssItem(text(item, "title"), text(item, "link"),
					enclosure.getLength() > 0 ? ((Element) enclosure.item(0)).getAttribute("url") : null,
					text(item, "description")));
		}
		return items;
	}

	private static String text(Element item, String tag) {
		NodeList nodes = item.getElementsByTagName(tag);
		// Only the first matching tag is used, with its text trimmed; for example, "  News \n"
		// gives "News".
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
	}
}
