package com.renrevia.services.components;

import com.renrevia.search.IQXMLParser;
import com.renrevia.search.RenreviaResult;
import com.renrevia.search.ResultFacet;
import com.renrevia.services.application.CVSession;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSKeyValueCoding;

/**
 * The results of the search engine's answer shown by a page (binding iqxml: &lt;wo:IQXMLResults
 * iqxml="$intFace"/&gt;), read by IQXMLParser: each result's title, relevancy and excerpt. A
 * document or discussion topic of the repository opens through the page's setGuid; another result
 * links to its address. The answer's facet categories narrow the search (a value) or list all their
 * values (FacetMorePage).
 */
public class IQXMLResults extends WOComponent {

	private static final long serialVersionUID = 1L;

	/** The page that shows the answer. */
	public IQXML iqxml;

	/** The result of the repetition. */
	public RenreviaResult result;

	public IQXMLResults(WOContext context) {
		super(context);
	}

	/** The answer the parser was last given, and the parser holding it read. */
	private String parsedXML;
	private IQXMLParser parser;

	/** The page's answer read (results and facet categories), once until the answer changes. */
	private IQXMLParser parser() {
		String xml = iqxml.getXML();
		if (parser == null || !java.util.Objects.equals(xml, parsedXML)) {
			CVSession session = (CVSession) session();
			parser = new IQXMLParser();
			parser.parseRawXML(session.defaultEditingContext(), session.activeSite(), xml, session.getLocalizedResource("RELEVANCY"),
					session.activeLocale(), true);
			parsedXML = xml;
		}
		return parser;
	}

	/** The results of the page's answer, in the engine's order. */
	public NSArray<RenreviaResult> results() {
		return parser().getResults();
	}

	/** True for a document or discussion topic of the repository. */
	public boolean inRepository() {
		return "IM".equals(result.docType) || "DISCUSSION".equals(result.docType);
	}

	public WOComponent openResult() {
		return iqxml.setGuid(result.guid, "DISCUSSION".equals(result.docType), result.locale);
	}

	/** A facet category of the answer, and one of its values. */
	public ResultFacet category;
	public ResultFacet facet;

	/** The facet categories of the answer, each with its first values. */
	public NSArray<ResultFacet> categories() {
		return parser().getFacetCategories();
	}

	/** The search narrowed to the facet's value, with the page's choice of documents and discussions. */
	public WOComponent narrow() {
		return iqxml.narrowSearch(0, iqxml.getSessionNode(), facet.getId(), flag("imdoc"), iqxml.getSearchString(), flag("disconly"), flag("contonly"));
	}

	/** All values of the category. */
	public WOComponent moreFacets() {
		return iqxml.getMoreFacets(0, iqxml.getSessionNode(), category.getId(), flag("imdoc"), iqxml.getSearchString(), flag("disconly"), flag("contonly"));
	}

	private boolean flag(String key) {
		return Boolean.TRUE.equals(NSKeyValueCoding.Utility.valueForKey(iqxml, key));
	}
}
