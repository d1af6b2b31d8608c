package com.renrevia.services.discussion.filters;

/**
 * Default message filter MESSAGEFILTER_EMAIL_ADDRESSES: hides the e-mail addresses written in a post.
 */
public class EmailAddressFilter implements IMessageFilter
{
	public String filter(String text)
	{
		return text.replaceAll("[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)+", "[e-mail address hidden]");
	}
}
