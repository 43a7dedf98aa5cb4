/*
 * Immutable holder for one feed entry's title, link, image url and description, built by RssReader
 * and read through getters. The image is null when the entry had no enclosure.
 */
package com.reader.data;

/** One item of an RSS feed. */
public class RssItem {

	private final String title;
	private final String link;
	private final String image;
	private final String description;

	public RssItem(String title, String link, String image, String description) {
		this.title = title;
		this.link = link;
		this.image = image;
		this.description = description;
	}

	public String getTitle() {
		return title;
	}

	public String getLink() {
		return link;
	}

	public String getImage() {
		return image;
	}

	public String getDescription() {
		return description;
	}
}
