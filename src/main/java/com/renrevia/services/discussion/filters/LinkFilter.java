package com.renrevia.services.discussion.filters;

/**
 * Default message filter MESSAGEFILTER_LINKS: removes the web links (http, https, ftp, www.) written in a post.
 */
public class LinkFilter implements IMessageFilter
{
	public String filter(String text)
	{
		return text.replaceAll("(?i)\\b(https?://|ftp://|www\\.)[^\\s<>\"]+", "[link removed]");
	}
}
