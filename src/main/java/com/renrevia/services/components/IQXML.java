package com.renrevia.services.components;

import com.webobjects.appserver.WOComponent;

/**
 * A page that shows the XML answer of the search engine to a search.
 */
public interface IQXML {

	/** The XML answer of the search engine. */
	public String getXML();

	/** The search the answer is for. */
	public String getSearchString();

	/** Opens a document (a content's id) or, when isDiscussion, a discussion topic of the answer in the locale (code). */
	public WOComponent setGuid(String guid, boolean isDiscussion, String locale);

	/** The search engine's node of this search. */
	public String getSessionNode();

	/** Narrows the search to a facet's value (its id); the answer is shown again. */
	public WOComponent narrowSearch(int action, String sessNode, String facetid, boolean imdocs, String question, boolean disconly, boolean contonly);

	/** The page that lists all values of a facet category (its id). */
	public WOComponent getMoreFacets(int action, String sessNode, String facetid, boolean imdocs, String question, boolean disconly, boolean contonly);
}
