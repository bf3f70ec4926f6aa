/*
 * Root of an RSS document: a required version attribute and one required channel; unknown elements
 * are ignored.
 */
package com.veldaro.zet.news.data;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Rss {

	@Attribute
	private String version;

	@Element
	private Channel channel;

	public String getVersion() {
		return version;
	}

	public Channel getChannel() {
		return channel;
	}
}
