/*
 * Builds SQL text for content search result lists by filling a string parameter map and asking
 * SqlQueryManager to resolve a named query ID with it; nothing here runs a query. Each public
 * method uses the query ID "ContentSearchResults." followed by its own method name. Most of them
 * delegate either to fetchMine, which adds the owner under "ownerUserID", or to fetchAll, which
 * has no owner key. A few put one extra key (wfStepsInClause, localesInClause or wfStepID) into a
 * fresh map before delegating. Each call builds its own map, and the single shared instance has no
 * fields that calls change.
 */
package com.renrevia.admin.content;

import com.renrevia.foundation.database.Order;
import com.renrevia.foundation.utilities.SqlQueryManager;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Provides queries used by content search results.
 */
public class ContentSearchResultsQueries {

	/**
	 * Shared by every method. SQL is only logged when debug is enabled, which avoids building the
	 * log string otherwise.
	 */
	private static Logger logger       = Logger.getLogger(ContentSearchResultsQueries.class);
	/**
	 * Created eagerly when the class loads, so getInstance never returns null and needs no
	 * locking.
	 */
	private static ContentSearchResultsQueries instance = new ContentSearchResultsQueries();
	
		/**
	 * Prevent instantiation of this class. Access using getInstance().
	 */
	private ContentSearchResultsQueries() {
	}

	/**
	 * Singleton access method.
	 * 
	 * @return the single instance of this class
	 */
	public static ContentSearchResultsQueries getInstance() {
		return instance;
	}

	/**
	 * Unlike the other methods, this one takes the sort direction as an Order rather than a string
	 * and rejects null up front.
	 */
	public String fetchObjectsWithQualifierNonCodes(String localeID, String contentChannelID, String activeSiteObjectID, Order sortOrder) {
		
		// The check runs before any map work, because the sortOrder.toString() call below would
		// otherwise fail with a NullPointerException instead of this message.
		if (sortOrder == null){
			throw new IllegalArgumentException("ERROR: SortOrder cannot be null!");
		}
		
		Map<String, String> myMap = SqlQueryManager.newNullFreeMap();

		myMap.put("localeID", localeID);
		myMap.put("contentChannelID", contentChannelID);
		myMap.put("activeSiteObjectID", activeSiteObjectID);
		// The direction goes under the special key "_SQL_ASCDESC_" as the text of the Order value,
		// rather than under "sortTypeRequested" like the other queries.
		myMap.put("_SQL_ASCDESC_", sortOrder.toString());

		String queryID = "ContentSearchResults.fetchObjectsWithQualifierNonCodes";
		
		final String sql = SqlQueryManager.getInstance().getSql(queryID, myMap);
		
		if(logger.isDebugEnabled()){
			logger.debug("fetchObjectsWithQualifierNonCodes: "+sql);
		}

		return sql;
	}

	/**
	 * Builds its map inline rather than through fetchMine. The user goes under the key "userID",
	 * not "ownerUserID", so the two key names cannot be swapped.
	 */
	public String fetchDocumentsILastModified(
			String sortTypeRequested, 
			String userID, 
			String localeID, 
			String contentChannelID, 
			String viewsInClause) {

		Map<String, String> myMap = SqlQueryManager.newNullFreeMap();

		myMap.put("sortTypeRequested", sortTypeRequested);
		myMap.put("userID", userID);
		myMap.put("localeID", localeID);
		myMap.put("contentChannelID", contentChannelID);
		myMap.put("viewsInClause", viewsInClause);

		String queryID = "ContentSearchResults.fetchDocumentsILastModified";
		final String sql = SqlQueryManager.getInstance().getSql(queryID, myMap);

		if (logger.isDebugEnabled()) {
			logger.debug(queryID+": " + sql);
		}

		return sql;
	}
	
	
	/**
	 * Adds the "wfStepsInClause" key, then hands the same map to fetchAll, which adds the common
	 * keys.
	 */
	public String fetchDocumentsNeedingApproval(
			String sortTypeRequested,
			String localeID, 
			String contentChannelID, 
			String viewsInClause,
			String wfStepsInClause) {
		
		final String queryID = "ContentSearchResults.fetchDocumentsNeedingApproval";
		
		Map<String, String> myMap = SqlQueryManager.newNullFreeMap();

		myMap.put("wfStepsInClause", wfStepsInClause);
		
		// fetchAll writes its four common keys after wfStepsInClause. If the extra key ever shared
		// a name with a common key, the common value would win.
		return fetchAll(myMap, queryID, sortTypeRequested, localeID, contentChannelID, viewsInClause);
	}

	/**
	 * Same pattern as fetchDocumentsNeedingApproval, with "localesInClause" as the extra key.
	 */
	public String fetchDocumentsNeedingTranslation(
			String sortTypeRequested,
			String localeID, 
			String contentChannelID, 
			String viewsInClause,
			String localesInClause) {

		final String queryID = "ContentSearchResults.fetchDocumentsNeedingTranslation";

		Map<String, String> myMap = SqlQueryManager.newNullFreeMap();

		myMap.put("localesInClause", localesInClause);

		return fetchAll(myMap, queryID, sortTypeRequested, localeID, contentChannelID, viewsInClause);
	}

	/**
	 * Owner-scoped queries differ only in query ID. Each passes the same five values to fetchMine,
	 * which keys the owner as "ownerUserID".
	 */
	public String fetchMyDocuments(
			String sortTypeRequested,
			String ownerUserID,
			String localeID, 
			String contentChannelID, 
			String viewsInClause) {
		
		final String queryID = "ContentSearchResults.fetchMyDocuments";

		return fetchMine(queryID, sortTypeRequested, ownerUserID, localeID, contentChannelID, viewsInClause);
	}
	
	public String fetchMyMasterDocuments(
			String sortTypeRequested,
			String ownerUserID, 
			String localeID, 
			String contentChannelID, 
			String viewsInClause) {
		
		final String queryID = "ContentSearchResults.fetchMyMasterDocuments";

		return fetchMine(queryID, sortTypeRequested, ownerUserID, localeID, contentChannelID, viewsInClause);
	}
	
	/**
	 * The "all" variants have no owner parameter. fetchAll supplies only sortTypeRequested,
	 * localeID, contentChannelID and viewsInClause.
	 */
	public String fetchAllMasterDocuments(
			String sortTypeRequested, 
			String localeID, 
			String contentChannelID, 
			String viewsInClause) {
		
		final String queryID = "ContentSearchResults.fetchAllMasterDocuments";

		return fetchAll(queryID, sortTypeRequested, localeID, contentChannelID, viewsInClause);
	}
	
	public String fetchMyTranslatedDocuments(
			String sortTypeRequested,
			String ownerUserID, 
			String localeID, 
			String contentChannelID, 
			String viewsInClause) {
		
		final String queryID = "ContentSearchResults.fetchMyTranslatedDocuments";

		return fetchMine(queryID, sortTypeRequested, ownerUserID, localeID, contentChannelID, viewsInClause);
	}
	
	public String fetchAllTranslatedDocuments(
			String sortTypeRequested, 
			String localeID, 
			String contentChannelID, 
			String viewsInClause) {
		
		final String queryID = "ContentSearchResults.fetchAllTranslatedDocuments";

		return fetchAll(queryID, sortTypeRequested, localeID, contentChannelID, viewsInClause);
	}
	
	
	/**
	 * Convenience overload for queries with no extra keys. It starts from an empty map and
	 * forwards to the map-taking fetchMine.
	 */
	private String fetchMine(String queryID, 
			String sortTypeRequested,
			String ownerUserID,
			String localeID, 
			String contentChannelID, 
			String viewsInClause) {

		final Map<String, String> myMap = SqlQueryManager.newNullFreeMap();

		return fetchMine(myMap, queryID, sortTypeRequested, ownerUserID, localeID, contentChannelID, viewsInClause);
	}
	
	public String fetchMyPendingDocuments(
			String sortTypeRequested,
			String ownerUserID,
			String localeID, 
			String contentChannelID, 
			String viewsInClause) {

		final String queryID = "ContentSearchResults.fetchMyPendingDocuments";

		return fetchMine(queryID, sortTypeRequested, ownerUserID, localeID, contentChannelID, viewsInClause);
	}
	
	public String fetchMyExpiredDocuments(
			String sortTypeRequested,
			String ownerUserID,
			String localeID, 
			String contentChannelID, 
			String viewsInClause) {

		final String queryID = "ContentSearchResults.fetchMyExpiredDocuments";

		return fetchMine(queryID, sortTypeRequested, ownerUserID, localeID, contentChannelID, viewsInClause);
	}
	
	public String fetchMyPublishedDocuments(
			String sortTypeRequested,
			String ownerUserID,
			String localeID, 
			String contentChannelID, 
			String viewsInClause) {

		final String queryID = "ContentSearchResults.fetchMyPublishedDocuments";

		return fetchMine(queryID, sortTypeRequested, ownerUserID, localeID, contentChannelID, viewsInClause);
	}
	
	public String fetchMyUnpublishedDocuments(
			String sortTypeRequested,
			String ownerUserID,
			String localeID, 
			String contentChannelID, 
			String viewsInClause) {

		final String queryID = "ContentSearchResults.fetchMyUnpublishedDocuments";

		return fetchMine(queryID, sortTypeRequested, ownerUserID, localeID, contentChannelID, viewsInClause);
	}
	
	public String fetchMyDocumentsInWorkflow(
			String sortTypeRequested,
			String ownerUserID,
			String localeID, 
			String contentChannelID, 
			String viewsInClause) {

		final String queryID = "ContentSearchResults.fetchMyDocumentsInWorkflow";

		return fetchMine(queryID, sortTypeRequested, ownerUserID, localeID, contentChannelID, viewsInClause);
	}
	
	/**
	 * Needs one extra parameter, so it builds its own map with "wfStepID" instead of using the
	 * map-free fetchMine overload.
	 */
	public String fetchMyDocumentsInWorkflowStep(
			String sortTypeRequested,
			String ownerUserID,
			String localeID, 
			String contentChannelID,
			String wfStepID, 
			String viewsInClause) {

		final String queryID = "ContentSearchResults.fetchMyDocumentsInWorkflowStep";

		final Map<String, String> myMap = SqlQueryManager.newNullFreeMap();
		
		myMap.put("wfStepID", wfStepID);
		
		// fetchMine adds sortTypeRequested, ownerUserID, localeID, contentChannelID and
		// viewsInClause to the map that already holds wfStepID. The query therefore sees six keys.
		return fetchMine(myMap, queryID, sortTypeRequested, ownerUserID, localeID, contentChannelID, viewsInClause);
	}
	
	public String fetchAllDocuments(
			String sortTypeRequested,
			String localeID, 
			String contentChannelID, 
			String viewsInClause) {

		final String queryID = "ContentSearchResults.fetchAllDocuments";

		return fetchAll(queryID, sortTypeRequested, localeID, contentChannelID, viewsInClause);
	}

	public String fetchAllExpiredDocuments(
			String sortTypeRequested, 
			String localeID, 
			String contentChannelID, 
			String viewsInClause) {
		
		final String queryID = "ContentSearchResults.fetchAllExpiredDocuments";

		return fetchAll(queryID, sortTypeRequested, localeID, contentChannelID, viewsInClause);
	}
	
	public String fetchAllPendingDocuments(
			String sortTypeRequested, 
			String localeID, 
			String contentChannelID, 
			String viewsInClause) {

		final String queryID = "ContentSearchResults.fetchAllPendingDocuments";

		return fetchAll(queryID, sortTypeRequested, localeID, contentChannelID, viewsInClause);
	}
	
	public String fetchAllPublishedDocuments(
			String sortTypeRequested, 
			String localeID, 
			String contentChannelID, 
			String viewsInClause) {

		final String queryID = "ContentSearchResults.fetchAllPublishedDocuments";

		return fetchAll(queryID, sortTypeRequested, localeID, contentChannelID, viewsInClause);
	}
	
	public String fetchAllUnpublishedDocuments(
			String sortTypeRequested, 
			String localeID, 
			String contentChannelID, 
			String viewsInClause) {

		final String queryID = "ContentSearchResults.fetchAllUnpublishedDocuments";

		return fetchAll(queryID, sortTypeRequested, localeID, contentChannelID, viewsInClause);
	}
	
	public String fetchAllDocumentsInWorkflow(
			String sortTypeRequested, 
			String localeID, 
			String contentChannelID, 
			String viewsInClause) {

		final String queryID = "ContentSearchResults.fetchAllDocumentsInWorkflow";

		return fetchAll(queryID, sortTypeRequested, localeID, contentChannelID, viewsInClause);
	}
	
	/**
	 * Owner-free counterpart of fetchMyDocumentsInWorkflowStep. It uses the same "wfStepID" key,
	 * routed through fetchAll.
	 */
	public String fetchAllDocumentsInWorkflowStep(
			String sortTypeRequested, 
			String localeID, 
			String contentChannelID,
			String wfStepID,
			String viewsInClause) {

		final String queryID = "ContentSearchResults.fetchAllDocumentsInWorkflowStep";

		final Map<String, String> myMap = SqlQueryManager.newNullFreeMap();
		
		myMap.put("wfStepID", wfStepID);

		return fetchAll(myMap, queryID, sortTypeRequested, localeID, contentChannelID, viewsInClause);
	}
	
	
	/**
	 * Shared tail for every "all" query. It adds the common keys to the caller's map, so a
	 * caller's map comes back changed.
	 */
	private String fetchAll(Map<String, String> paramMap, String queryID, 
			String sortTypeRequested, 
			String localeID, 
			String contentChannelID, 
			String viewsInClause) {
		
		// The common keys are written last, overwriting any same-named entries the caller placed
		// earlier.
		paramMap.put("sortTypeRequested", sortTypeRequested);
		paramMap.put("localeID", localeID);
		paramMap.put("contentChannelID", contentChannelID);
		paramMap.put("viewsInClause", viewsInClause);

		// Resolves the named query against the finished map. What the template does with each key
		// is defined by SqlQueryManager, not here.
		final String sql = SqlQueryManager.getInstance().getSql(queryID, paramMap);

		if (logger.isDebugEnabled()) {
			logger.debug(queryID+": " + sql);
		}

		return sql;
	}

	/**
	 * Entry point for "all" queries with no extra keys. Each call gets a fresh map, so no values
	 * carry over between calls.
	 */
	private String fetchAll(String queryID, 
			String sortTypeRequested, 
			String localeID, 
			String contentChannelID, 
			String viewsInClause) {
		
		final Map<String, String> myMap = SqlQueryManager.newNullFreeMap();

		return fetchAll(myMap, queryID, sortTypeRequested, localeID, contentChannelID, viewsInClause);
	}

	
	/**
	 * Same as the map-taking fetchAll, plus "ownerUserID". Callers that need extra keys put them
	 * in paramMap first.
	 */
	private String fetchMine(Map<String, String> paramMap, 
			String queryID, 
			String sortTypeRequested, 
			String ownerUserID,
			String localeID, 
			String contentChannelID, 
			String viewsInClause) {

		// Written after the caller's extras, so these five keys win if a name collides.
		paramMap.put("sortTypeRequested", sortTypeRequested);
		paramMap.put("ownerUserID", ownerUserID);
		paramMap.put("localeID", localeID);
		paramMap.put("contentChannelID", contentChannelID);
		paramMap.put("viewsInClause", viewsInClause);

		final String sql = SqlQueryManager.getInstance().getSql(queryID, paramMap);

		if (logger.isDebugEnabled()) {
			logger.debug(queryID+": " + sql);
		}

		return sql;
	}
}
