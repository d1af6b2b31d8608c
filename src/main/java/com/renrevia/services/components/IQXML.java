package com.renrevia.services.components;

/**
 * A page that shows the XML answer of the search engine to a search.
 */
public interface IQXML {

	/** The XML answer of the search engine. */
	public String getXML();

	/** The search the answer is for. */
	public String getSearchString();
}
