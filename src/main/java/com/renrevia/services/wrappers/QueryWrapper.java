package com.renrevia.services.wrappers;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.xml.DOMHelper;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentTextPub;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.Query;
import com.renrevia.model.Site;
import com.renrevia.services.query.QueryDateFilter;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Wraps a query (a saved selection of documents of a content channel) while QueryEdit creates or
 * edits it: its name, reference key, type (QUERY_TYPE: TAG, DOCUMENT or GENERAL), the sites it
 * searches, the categories or documents it selects, and its date restriction. The query is stored
 * as XML in this form (attributes absent when not set):
 *
 * <pre>
 * &lt;query type="TAG" matchAll="true" hierarchical="false"&gt;
 *   &lt;site id="site GUID"/&gt;...
 *   &lt;tag id="tag GUID"/&gt;...                    (TAG queries)
 *   &lt;document id="ContentTextPub GUID"/&gt;...    (DOCUMENT queries)
 *   &lt;dateFilter usageValue=".." filterType=".." eventQuery=".." dateFormat=".." rangeKey=".."
 *       rangeValue=".." startDate=".." endDate=".." rangeStart=".." rangeStartQual=".."
 *       rangeStartUnits=".." rangeEnd=".." rangeEndQual=".." rangeEndUnits=".."/&gt;
 * &lt;/query&gt;
 * </pre>
 */
public class QueryWrapper extends EOBaseWrapper {

	private static final long serialVersionUID = 1L;

	public static final String TAG_QUERY = "TAG";
	public static final String DOCUMENT_QUERY = "DOCUMENT";
	public static final String GENERAL_QUERY = "GENERAL";

	private Query query = null;
	private ContentChannel queryOwner = null;
	private Locale locale = null;
	private String queryName = null;
	private String referenceKey = null;
	private LookupCode queryClassification = null;
	private String queryXML = null;
	private NSArray selectedSites = null;
	private NSMutableArray selectedValuesForQuery = new NSMutableArray();
	private boolean matchAllTopics = true;
	private boolean useHierarchical = false;
	private QueryDateFilter queryDateFilter = null;
	private ContentSearchWrapper contentSearchWrapper = null;
	private String wrapperComponent = null;

	/**
	 * Wraps the query (null for a new one) of the channel, of the given type (for a stored query,
	 * its own type when none is given).
	 */
	public void useQueryWithOwner(Locale aLocale, Query aQuery, ContentChannel owner, LookupCode queryType) {
		locale = aLocale;
		query = aQuery;
		queryOwner = owner;
		queryClassification = queryType;
		selectedValuesForQuery = new NSMutableArray();
		queryDateFilter = null;
		matchAllTopics = true;
		useHierarchical = false;
		if (aQuery != null) {
			queryName = aQuery.name(aLocale);
			referenceKey = (String) aQuery.valueForKey("referenceKey");
			queryXML = (String) aQuery.valueForKey("queryXML");
			if (queryClassification == null) {
				queryClassification = aQuery.queryType();
			}
			readDateFilter();
		}
	}

	public Query wrappedQuery() {
		return query;
	}

	public ContentChannel queryOwner() {
		return queryOwner;
	}

	public String queryName() {
		return queryName;
	}

	public void setQueryName(String value) {
		queryName = value;
	}

	public String referenceKey() {
		return referenceKey;
	}

	public void setReferenceKey(String value) {
		referenceKey = value;
	}

	public LookupCode queryClassification() {
		return queryClassification;
	}

	public void setQueryClassification(LookupCode value) {
		queryClassification = value;
	}

	private boolean isType(String systemValue) {
		return queryClassification != null && systemValue.equalsIgnoreCase(queryClassification.systemValue());
	}

	public boolean isTagBased() {
		return isType(TAG_QUERY);
	}

	public boolean isDocumentBased() {
		return isType(DOCUMENT_QUERY);
	}

	public boolean isDocumentOrGeneralQuery() {
		return isType(DOCUMENT_QUERY) || isType(GENERAL_QUERY);
	}

	/** The query as stored (or as last regenerated). */
	public String queryXML() {
		return queryXML;
	}

	public void setSelectedSites(NSArray value) {
		selectedSites = value;
	}

	public NSArray selectedSites() {
		return selectedSites;
	}

	/** The categories (TAG queries) or published documents (DOCUMENT queries) the query selects. */
	public NSArray selectedValuesForQuery() {
		return selectedValuesForQuery;
	}

	public void setSelectedValuesForQuery(NSArray value) {
		selectedValuesForQuery = (value != null) ? new NSMutableArray(value) : new NSMutableArray();
	}

	public boolean hasSelectedValues() {
		return selectedValuesForQuery.count() > 0;
	}

	public void addSelectedValueForQuery(ContentTextPub document) {
		if (document != null && !selectedValuesForQuery.containsObject(document)) {
			selectedValuesForQuery.addObject(document);
		}
	}

	public void removeSelectedValueForQuery(ContentTextPub document) {
		selectedValuesForQuery.removeObject(document);
	}

	/** Whether a document must have all selected categories (otherwise any one of them). */
	public boolean matchAllTopics() {
		return matchAllTopics;
	}

	public void setMatchAllTopics(boolean value) {
		matchAllTopics = value;
	}

	public void setMatchAnyTopic(boolean value) {
		matchAllTopics = !value;
	}

	/** Whether the categories below a selected category count as selected too. */
	public boolean useHierarchical() {
		return useHierarchical;
	}

	public void setUseHierarchical(boolean value) {
		useHierarchical = value;
	}

	public void setDoNotUseHierarchical(boolean value) {
		useHierarchical = !value;
	}

	public QueryDateFilter queryDateFilter() {
		return queryDateFilter;
	}

	public void setQueryDateFilter(QueryDateFilter value) {
		queryDateFilter = value;
	}

	public ContentSearchWrapper contentSearchWrapper() {
		return contentSearchWrapper;
	}

	public void setContentSearchWrapper(ContentSearchWrapper value) {
		contentSearchWrapper = value;
	}

	/** Name of the component that shows the search pages for this query. */
	public String wrapperComponent() {
		return wrapperComponent;
	}

	public void setWrapperComponent(String value) {
		wrapperComponent = value;
	}

	/** After a change of type: the selections of the former type no longer apply. */
	public void updateQueryModel() {
		selectedValuesForQuery = new NSMutableArray();
		regenerateQueryXML();
	}

	/** Builds the query XML from the wrapper's values (see the class comment) and returns it. */
	public String regenerateQueryXML() {
		try {
			Document doc = DOMHelper.createDocumentWithRoot("query", false);
			Element root = doc.getDocumentElement();
			if (queryClassification != null) {
				root.setAttribute("type", queryClassification.systemValue());
			}
			root.setAttribute("matchAll", String.valueOf(matchAllTopics));
			root.setAttribute("hierarchical", String.valueOf(useHierarchical));
			for (int i = 0; selectedSites != null && i < selectedSites.count(); i++) {
				addIdElement(root, "site", (AbstractEO) selectedSites.objectAtIndex(i));
			}
			String valueElement = isTagBased() ? "tag" : "document";
			if (isTagBased() || isDocumentBased()) {
				for (int i = 0; i < selectedValuesForQuery.count(); i++) {
					addIdElement(root, valueElement, (AbstractEO) selectedValuesForQuery.objectAtIndex(i));
				}
			}
			if (queryDateFilter != null) {
				Element filter = doc.createElement("dateFilter");
				setIfPresent(filter, "usageValue", queryDateFilter.usageValue());
				setIfPresent(filter, "filterType", queryDateFilter.filterType());
				setIfPresent(filter, "eventQuery", queryDateFilter.eventQuery());
				setIfPresent(filter, "dateFormat", queryDateFilter.dateFormat());
				setIfPresent(filter, "rangeKey", queryDateFilter.rangeKey());
				setIfPresent(filter, "rangeValue", queryDateFilter.rangeValue());
				setIfPresent(filter, "startDate", queryDateFilter.startDate());
				setIfPresent(filter, "endDate", queryDateFilter.endDate());
				setIfPresent(filter, "rangeStart", queryDateFilter.rangeStart());
				setIfPresent(filter, "rangeStartQual", queryDateFilter.rangeStartQual());
				setIfPresent(filter, "rangeStartUnits", queryDateFilter.rangeStartUnits());
				setIfPresent(filter, "rangeEnd", queryDateFilter.rangeEnd());
				setIfPresent(filter, "rangeEndQual", queryDateFilter.rangeEndQual());
				setIfPresent(filter, "rangeEndUnits", queryDateFilter.rangeEndUnits());
				root.appendChild(filter);
			}
			queryXML = DOMHelper.printOmitXMLDeclaration(doc);
		} catch (Exception e) {
			logger.error("QueryWrapper.regenerateQueryXML() unable to build the XML of query " + referenceKey, e);
			queryXML = null;
		}
		return queryXML;
	}

	private static void addIdElement(Element parent, String name, AbstractEO eo) {
		Element element = parent.getOwnerDocument().createElement(name);
		element.setAttribute("id", eo.guid());
		parent.appendChild(element);
	}

	private static void setIfPresent(Element element, String name, String value) {
		if (value != null) {
			element.setAttribute(name, value);
		}
	}

	/** Reads the match settings and the date restriction out of the stored query XML. */
	private void readDateFilter() {
		if (queryXML == null || queryXML.trim().length() == 0) {
			return;
		}
		try {
			Document doc = DOMHelper.stringToDocument(queryXML, false);
			Element root = doc.getDocumentElement();
			if (root.hasAttribute("matchAll")) {
				matchAllTopics = Boolean.valueOf(root.getAttribute("matchAll")).booleanValue();
			}
			if (root.hasAttribute("hierarchical")) {
				useHierarchical = Boolean.valueOf(root.getAttribute("hierarchical")).booleanValue();
			}
			org.w3c.dom.NodeList filters = doc.getElementsByTagName("dateFilter");
			if (filters.getLength() == 0) {
				return;
			}
			Element filter = (Element) filters.item(0);
			QueryDateFilter dateFilter = new QueryDateFilter();
			dateFilter.setUsageValue(attribute(filter, "usageValue"));
			dateFilter.setFilterType(attribute(filter, "filterType"));
			dateFilter.setEventQuery(attribute(filter, "eventQuery"));
			dateFilter.setDateFormat(attribute(filter, "dateFormat"));
			dateFilter.setRangeKey(attribute(filter, "rangeKey"));
			dateFilter.setRangeValue(attribute(filter, "rangeValue"));
			dateFilter.setStartDate(attribute(filter, "startDate"));
			dateFilter.setEndDate(attribute(filter, "endDate"));
			dateFilter.setRangeStart(attribute(filter, "rangeStart"));
			dateFilter.setRangeStartQual(attribute(filter, "rangeStartQual"));
			dateFilter.setRangeStartUnits(attribute(filter, "rangeStartUnits"));
			dateFilter.setRangeEnd(attribute(filter, "rangeEnd"));
			dateFilter.setRangeEndQual(attribute(filter, "rangeEndQual"));
			dateFilter.setRangeEndUnits(attribute(filter, "rangeEndUnits"));
			queryDateFilter = dateFilter;
		} catch (Exception e) {
			logger.error("QueryWrapper.readDateFilter() unreadable XML of query " + referenceKey, e);
		}
	}

	private static String attribute(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	/**
	 * Writes the query into the editing context with freshly built XML: a new one is inserted for
	 * the site and channel. The caller commits.
	 */
	public void doSave(EOEditingContext ec, Locale aLocale, Site site) throws CVDatabaseException {
		try {
			if (query == null) {
				query = new Query();
				ec.insertObject(query);
				query.takeValueForKey(site, "site");
				query.takeValueForKey(queryOwner, "contentChannel");
			}
			query.setDisplayName(aLocale, trimmed(queryName));
			query.takeValueForKey(trimmed(referenceKey), "referenceKey");
			query.takeValueForKey(queryClassification, "queryType");
			String xml = regenerateQueryXML();
			if (xml == null) {
				throw new IllegalStateException("unable to build the XML of query " + referenceKey);
			}
			query.takeValueForKey(xml, "queryXML");
		} catch (Throwable e) {
			CVDatabaseException exception = new CVDatabaseException(e);
			exception.appendLogInfo("QueryWrapper.doSave() unable to save query " + referenceKey);
			throw exception;
		}
	}
}
