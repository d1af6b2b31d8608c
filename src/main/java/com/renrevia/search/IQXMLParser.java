/*
 * Turns the search engine's XML answer into RenreviaResult objects and, on request, a tree of
 * ResultFacet categories, both kept in lists on the instance. parseRawXML clears both lists and
 * parses the text with DOCTYPE declarations disallowed. It then builds one result per Result
 * element through result() and drops IM results whose document inRepository() rejects. Finally it
 * reads the FacetCategory elements with their Facet children. getResults and getFacetCategories
 * hand out those same lists, so the next parse empties and refills what an earlier caller holds;
 * one instance holds one answer at a time.
 */
package com.renrevia.search;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.Content;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the search engine's answer (root element "message"):
 * <pre>
 * &lt;message&gt;
 *   &lt;Session&gt;session node&lt;/Session&gt;
 *   &lt;Results total="n"&gt;
 *     &lt;Result id="answer id" type="IM|DISCUSSION|HTML|PDF|MS-WORD" guid="document id" locale="en_US" score="0.87" wizard="wizard id"&gt;
 *       &lt;Title/&gt; &lt;TitleUrl/&gt; &lt;Url/&gt; &lt;Excerpt/&gt; &lt;Highlight/&gt; &lt;Link answerId="" turl=""/&gt;
 *     &lt;/Result&gt;
 *   &lt;/Results&gt;
 *   &lt;Facets&gt;
 *     &lt;FacetCategory id="" desc=""&gt; &lt;Facet id="" desc="" count=""/&gt; &lt;/FacetCategory&gt;
 *   &lt;/Facets&gt;
 * &lt;/message&gt;
 * </pre>
 */
public class IQXMLParser {

	private static final Logger logger = Logger.getLogger(IQXMLParser.class);

	/**
	 * Filled by parseRawXML in document order and emptied at the start of every parse.
	 */
	private final NSMutableArray<RenreviaResult> results = new NSMutableArray<RenreviaResult>();
	private final NSMutableArray<ResultFacet> facetCategories = new NSMutableArray<ResultFacet>();

	/**
	 * Reads the answer. Results that are documents of the repository are kept only while the
	 * document still exists in the site's repository; a result without a locale is in the given
	 * locale; relevancyLabel heads the shown relevance. The facet categories are read when
	 * readFacets.
	 */
	public void parseRawXML(EOEditingContext ec, Site site, String xml, String relevancyLabel, Locale locale, boolean readFacets) {
		// Both lists are cleared before any early return, so an empty or unreadable answer leaves
		// no results from a previous parse.
		results.removeAllObjects();
		facetCategories.removeAllObjects();
		if (xml == null || xml.trim().length() == 0) {
			return;
		}
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// With this feature the parser fails on any answer that declares a DOCTYPE, and such
			// an answer ends in the catch below.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		}
		catch (Exception e) {
			// Any parse failure leaves both lists empty rather than throwing to the caller.
			logger.error("The search engine's answer is not readable XML", e);
			return;
		}
		// getElementsByTagName searches the whole tree, so Result elements are found at any depth,
		// not only under Results.
		NodeList resultElements = document.getElementsByTagName("Result");
		for (int i = 0; i < resultElements.getLength(); i++) {
			RenreviaResult result = result((Element) resultElements.item(i), relevancyLabel, locale);
			// Only IM results are checked against the repository; other types are kept as the
			// engine returned them. An IM result without a guid passes, because inRepository keeps
			// it.
			if ("IM".equals(result.docType) && !inRepository(ec, site, result.guid)) {
				continue;
			}
			results.addObject(result);
		}
		// Categories and their facets take their counts from the count attribute, so a missing
		// count becomes 0 rather than an error.
		if (readFacets) {
			NodeList categories = document.getElementsByTagName("FacetCategory");
			for (int i = 0; i < categories.getLength(); i++) {
				Element category = (Element) categories.item(i);
				ResultFacet facetCategory = new ResultFacet(category.getAttribute("id"), category.getAttribute("desc"), count(category));
				NodeList facets = category.getElementsByTagName("Facet");
				for (int j = 0; j < facets.getLength(); j++) {
					Element facet = (Element) facets.item(j);
					facetCategory.addFacet(new ResultFacet(facet.getAttribute("id"), facet.getAttribute("desc"), count(facet)));
				}
				facetCategories.addObject(facetCategory);
			}
		}
	}

	/**
	 * getAttribute gives an empty string for an absent attribute, which parseInt rejects. A
	 * missing, empty or non-numeric count therefore yields 0, while " 12 " is trimmed and yields
	 * 12.
	 */
	private static int count(Element element) {
		try {
			return Integer.parseInt(element.getAttribute("count").trim());
		}
		catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * id and type keep an empty string when absent, while guid, locale and wizard become null
	 * through attribute(). Child texts are null when the child is missing.
	 */
	private static RenreviaResult result(Element element, String relevancyLabel, Locale locale) {
		RenreviaResult result = new RenreviaResult();
		result.answerid = element.getAttribute("id");
		result.docType = element.getAttribute("type");
		result.guid = attribute(element, "guid");
		result.locale = attribute(element, "locale");
		// The caller's locale is used only when the locale attribute is absent or empty.
		if (result.locale == null && locale != null) {
			result.locale = locale.localeCode();
		}
		result.wizardId = attribute(element, "wizard");
		// childText looks only at direct children, so a Title nested deeper is not found and
		// yields null.
		result.title = childText(element, "Title");
		result.titleUrl = childText(element, "TitleUrl");
		result.url = childText(element, "Url");
		result.excerpt = childText(element, "Excerpt");
		result.highlightinfo = childText(element, "Highlight");
		String score = attribute(element, "score");
		if (score != null) {
			try {
				// The score becomes a rounded percentage: score 0.87 with label Relevancy gives
				// "Relevancy: 87%", and 0.875 rounds to 88. A null label gives just "87%".
				result.relevancy = (relevancyLabel == null ? "" : relevancyLabel + ": ") + Math.round(Double.parseDouble(score) * 100) + "%";
			}
			catch (NumberFormatException e) {
				// An unparseable score leaves relevancy null, and the result is still kept.
				logger.warn("The score of result " + result.answerid + " is not a number: " + score);
			}
		}
		// Only the first Link element anywhere below the result is used; without one, linkParams
		// stays null.
		NodeList links = element.getElementsByTagName("Link");
		if (links.getLength() > 0) {
			Element link = (Element) links.item(0);
			result.linkParams = new RenreviaResult.LinkParams(link.getAttribute("answerId"), link.getAttribute("turl"));
		}
		return result;
	}

	/**
	 * Maps an absent or empty attribute to null, so callers can test for null instead of an empty
	 * string.
	 */
	private static String attribute(Element element, String name) {
		String value = element.getAttribute(name);
		return value == null || value.length() == 0 ? null : value;
	}

	/**
	 * Returns the text of the first direct child element with that name, including the text of its
	 * descendants, or null when there is none.
	 */
	private static String childText(Element element, String name) {
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
				return child.getTextContent();
			}
		}
		return null;
	}

	/**
	 * Keeps the result when there is no editing context, site or guid to check with. Otherwise the
	 * document must exist and have an owner site whose root parent equals the given site's root
	 * parent, and a failed lookup drops the result.
	 */
	private static boolean inRepository(EOEditingContext ec, Site site, String guid) {
		if (ec == null || site == null || guid == null) {
			return true;
		}
		try {
			Content content = (Content) AbstractEO.objectForID(ec, Content.eoEntityName(), guid);
			return content != null && content.ownerSite() != null && content.ownerSite().rootParent().equals(site.rootParent());
		}
		catch (CVDatabaseException e) {
			logger.error("Unable to look up the document " + guid + " of a search result", e);
			return false;
		}
	}

	/** The results of the last answer read, in the engine's order. */
	public NSArray<RenreviaResult> getResults() {
		// The same list the next parse clears and refills, not a copy.
		return results;
	}

	/** The facet categories of the last answer read, each with its values. */
	public NSArray<ResultFacet> getFacetCategories() {
		// Holds top-level categories only; facet values sit inside each category.
		return facetCategories;
	}
}
