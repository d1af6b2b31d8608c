package com.renrevia.services.discussion.filters;

/**
 * A message filter: the class that a board's message filter (DBMessageFilter.filterClass) names. It gets the
 * text of a post and gives back the text to store.
 */
public interface IMessageFilter
{
	String filter(String text);
}
