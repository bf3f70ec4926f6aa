/*
 * Maps an RSS channel element through Simple XML: a required title, optional text fields, and item
 * elements gathered inline with no wrapper. Items can be looked up by guid or by position.
 */
package com.veldaro.zet.news.data;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Channel {

	@Element
	private String title;

	@Element(required = false)
	private String description;

	@Element(required = false)
	private String pubDate;

	@Element(required = false)
	private String lastBuildDate;

	@ElementList(entry = "item", inline = true, required = false)
	private List<Item> items = new ArrayList<Item>();

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getPubDate() {
		return pubDate;
	}

	public String getLastBuildDate() {
		return lastBuildDate;
	}

	public List<Item> getItems() {
		return items;
	}

	/**
	 * Returns the first item whose guid matches, or null; guid itself must not be null because
	 * equals is called on it.
	 */
	public Item getArticleByGuid(String guid) {
		for (Item item : items) {
			if (guid.equals(item.getGuid())) {
				return item;
			}
		}
		return null;
	}

	public Item getArticleByPosition(int position) {
		// With 3 items, position 3 yields null rather than an exception.
		return items.size() > position ? items.get(position) : null;
	}
}
