/*
 * Holds one RSS item as read by Simple XML, plus two fields the XML mapping does not touch: a new
 * flag and the article HTML, both set by NewsDataManager after parsing. Equality, hash and id all
 * depend on the link alone, so two items with the same link count as the same article whatever
 * their other fields hold.
 */
package com.veldaro.zet.news.data;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.convert.Convert;
import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

public class Item {

	@Element(required = false)
	private String title;

	@Element(required = false)
	private String description;

	@Element(required = false)
	private String link;

	@Element(required = false)
	@Convert(DateConverter.class)
	private Date pubDate;

	@Element(required = false)
	private String guid;

	private boolean mNew;

	private String mContent;

	/**
	 * Derived from the link hash: a null link gives 31 (31 * 1 + 0), so every item without a link
	 * shares that id.
	 */
	public long getId() {
		return hashCode();
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getLink() {
		return link;
	}

	public Date getPubDate() {
		return pubDate;
	}

	public String getGuid() {
		return guid;
	}

	public boolean isNew() {
		return mNew;
	}

	public void setNew(boolean isNew) {
		mNew = isNew;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		this.mContent = content;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((link == null) ? 0 : link.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Item other = (Item) obj;
		if (link == null) {
			if (other.link != null)
				return false;
		} else if (!link.equals(other.link))
			return false;
		return true;
	}

	private static class DateConverter implements Converter<Date> {

		/**
		 * The format expects a zone suffix such as GMT and US day and month names; the shared
		 * instance is not thread-safe.
		 */
		private static SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

		@Override
		public Date read(InputNode node) throws Exception {
			try {
				return formatter.parse(node.getValue());
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		public void write(OutputNode node, Date value) throws Exception {
			if (value != null) {
				node.setValue(formatter.format(value));
			}
		}
	}
}
