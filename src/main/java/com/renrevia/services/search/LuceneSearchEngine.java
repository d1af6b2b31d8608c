/*
 * Searches one repository's Lucene index and keeps the record ids it finds. Setters and the
 * addCriteria overloads only store settings and a name-to-value map; performSearch then opens the
 * index folder named by the repository key, builds one boolean query (dataFormQuery or
 * contentQuery), runs it in run, and stores the ids that getPrimaryKeys returns. Most criteria
 * that are present add a required clause, so they narrow each other. Search type 2 fetches every
 * candidate and keeps those whose stored body contains the search string. Criteria must be added
 * before performSearch, which resets the previous result first.
 */
package com.renrevia.services.search;

import static com.renrevia.services.search.LuceneIndexerConsumer.*;

import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.foundation.exceptions.CVSystemException;
import com.renrevia.foundation.utilities.DateTimeUtils;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentText;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.model.Tag;
import com.renrevia.model.WorkTeam;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.queries.mlt.MoreLikeThis;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * The search engine on the Lucene index that LuceneIndexerConsumer keeps for each repository.
 * <p>
 * Criteria (by the names the pages give them): channels, locale (one or more, as made by
 * getChannelCriteria / getLocaleCriteria), domain, domainObject (the active site: its repository's
 * index is searched), searchstring (query text), xpathparms (attribute xpath to query text),
 * parametric_exact_match, ownerName, authorName, originalAuthorName, workFlowStep (step id),
 * workTeam, destinationLocale (locales with an open translation request), isPublishedKey and
 * isLockedKey (Y/N), casenumber (case link id), viewsParams and categoryParams (object ids joined by
 * "+"), matchAllCategories, securitytags (user groups, with checkSecurity), displayStartdate (start
 * on or after), displayEnddate (end on or before); for data forms surveyRefKey and surveyParams
 * (answer key to query text).
 */
public class LuceneSearchEngine implements SearchEngine {

	private static final Logger logger = Logger.getLogger(LuceneSearchEngine.class);

	/** Separator of the several values of one criterion. */
	private static final String SEPARATOR = "+";

	private final File indexFolder;
	private final boolean dataForms;
	/**
	 * Keyed by criterion name; put removes the key for null, so an absent criterion and a null one
	 * are the same. Each value keeps the type of the overload that added it, and readers check it
	 * with instanceof or cast to it.
	 */
	private final Map<String, Object> criteria = new HashMap<String, Object>();
	private int searchType = 0;
	/**
	 * Only 3 makes valuesQuery accept any value; 2 and every other number require all of them.
	 */
	private int matchType = 2;
	private String repositoryReferenceKey;
	private boolean publishedRecordsOnly = false;
	private ContentText relatedContentText;
	private NSArray<Site> viewCriteria;
	private boolean checkSecurity = false;
	private boolean matchWholeWordsOnly = false;
	private boolean caseSensitive = false;
	private String sortBy = "";
	private String direction = "descending";
	/**
	 * Used only when results are needed and the search type is not 2; run raises values below 1 to
	 * 1.
	 */
	private int maxRecords = 100;
	private boolean needResults = true;
	/**
	 * Replaced on each performSearch, which first resets it to empty, so a failed or skipped
	 * search leaves no ids from an earlier one.
	 */
	private NSArray<String> primaryKeys = NSArray.EmptyArray;

	/**
	 * Throws when the folder is missing and cannot be created; the repositories' index folders are
	 * resolved inside it at search time.
	 */
	LuceneSearchEngine(File indexFolder, boolean dataForms) throws CVSystemException {
		if (!indexFolder.isDirectory() && !indexFolder.mkdirs()) {
			throw new CVSystemException("The folder of the search indexes cannot be created: " + indexFolder);
		}
		this.indexFolder = indexFolder;
		this.dataForms = dataForms;
	}

	/** The criterion value for the channels: their reference keys. */
	public static String getChannelCriteria(NSArray<ContentChannel> channels) {
		List<String> keys = new ArrayList<String>();
		for (ContentChannel channel : channels) {
			keys.add(channel.referenceKey());
		}
		// For channels with keys "a" and "b" this gives "a+b", which split reads back as the two
		// keys when no key contains "+".
		return String.join(SEPARATOR, keys);
	}

	/** The criterion value for the locales: their locale codes. */
	public static String getLocaleCriteria(List<Locale> locales) {
		List<String> codes = new ArrayList<String>();
		for (Locale locale : locales) {
			codes.add(locale.localeCode());
		}
		return String.join(SEPARATOR, codes);
	}

	public void setSearchType(int searchType) {
		this.searchType = searchType;
	}

	public void setMatchType(int matchType) {
		this.matchType = matchType;
	}

	public void setRepositoryReferenceKey(String referenceKey) {
		repositoryReferenceKey = referenceKey;
	}

	public void setPublishedRecordsOnly(boolean publishedRecordsOnly) {
		this.publishedRecordsOnly = publishedRecordsOnly;
	}

	public void setRelatedSearchContentText(ContentText contentText) {
		relatedContentText = contentText;
	}

	public void addCriteria(String name, String value) {
		put(name, value);
	}

	public void addCriteria(String name, Boolean value) {
		put(name, value);
	}

	public void addCriteria(String name, NSTimestamp value) {
		put(name, value);
	}

	public void addCriteria(String name, Site value) {
		put(name, value);
	}

	public void addCriteria(String name, WorkTeam value) {
		put(name, value);
	}

	public void addCriteria(String name, NSMutableArray values) {
		// An empty array is stored as absence, so an empty selection drops the criterion instead
		// of matching nothing.
		put(name, values == null || values.count() == 0 ? null : values);
	}

	public void addCriteria(String name, NSMutableDictionary values) {
		put(name, values == null || values.count() == 0 ? null : values);
	}

	private void put(String name, Object value) {
		if (value == null) {
			criteria.remove(name);
		}
		else {
			criteria.put(name, value);
		}
	}

	public void addViewCriteria(NSArray<Site> sites) {
		viewCriteria = sites;
	}

	public void checkSecurity(boolean checkSecurity) {
		this.checkSecurity = checkSecurity;
	}

	public void setMatchWholeWordsOnly(boolean matchWholeWordsOnly) {
		this.matchWholeWordsOnly = matchWholeWordsOnly;
	}

	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	public void setSortBy(String sortBy) {
		this.sortBy = sortBy == null ? "" : sortBy;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public void setMaxRecords(int maxRecords) {
		this.maxRecords = maxRecords;
	}

	public void setNeedResults(boolean needResults) {
		this.needResults = needResults;
	}

	public NSArray<String> getPrimaryKeys() {
		return primaryKeys;
	}

	/**
	 * Only non-blank String values count, trimmed; a criterion added as Boolean, timestamp or
	 * other object gives null here. So matchAllCategories takes effect only when added as the
	 * string "true".
	 */
	private String string(String name) {
		Object value = criteria.get(name);
		return value instanceof String && ((String) value).trim().length() > 0 ? ((String) value).trim() : null;
	}

	private static List<String> split(String value) {
		List<String> values = new ArrayList<String>();
		// Pattern.quote is needed because "+" is a regex quantifier; blank parts are dropped, so
		// "a+ +b" gives a and b.
		for (String part : value.split(Pattern.quote(SEPARATOR))) {
			if (part.trim().length() > 0) {
				values.add(part.trim());
			}
		}
		return values;
	}

	/**
	 * An active Site given as domainObject wins over the set reference key; its root parent's key
	 * names the index folder.
	 */
	private String repositoryKey() {
		Object domainObject = criteria.get("domainObject");
		if (domainObject instanceof Site) {
			return ((Site) domainObject).rootParent().referenceKey();
		}
		return repositoryReferenceKey;
	}

	public boolean performSearch() throws CVSystemException {
		primaryKeys = NSArray.EmptyArray;
		NSMutableDictionary surveyParams = (NSMutableDictionary) criteria.get("surveyParams");
		// A data form search without answer criteria returns false, telling the caller to apply no
		// restriction of its own.
		if (dataForms && surveyParams == null) {
			return false;
		}
		String repository = repositoryKey();
		if (repository == null) {
			throw new CVSystemException("No repository given to search in");
		}
		Analyzer analyzer = LuceneIndexerConsumer.analyzer();
		try (Directory directory = FSDirectory.open(new File(indexFolder, repository).toPath())) {
			// A repository that was never indexed counts as searched with no results: true with an
			// empty key list.
			if (!DirectoryReader.indexExists(directory)) {
				logger.warn("The repository " + repository + " has no search index yet");
				return true;
			}
			try (DirectoryReader reader = DirectoryReader.open(directory)) {
				IndexSearcher searcher = new IndexSearcher(reader);
				Query query = dataForms ? dataFormQuery(surveyParams, analyzer) : contentQuery(reader, analyzer);
				primaryKeys = run(searcher, query);
			}
		}
		catch (IOException e) {
			throw new CVSystemException("Unable to search the index of the repository " + repository, e);
		}
		return true;
	}

	private NSArray<String> run(IndexSearcher searcher, Query query) throws IOException {
		// When every match is wanted (ids only, or find and replace, where the body filter drops
		// hits after the search), the limit is the index size and no sort is used.
		boolean all = !needResults || searchType == 2;
		// Lucene needs a positive hit count, hence at least 1 even for an empty index.
		int limit = all ? Math.max(1, searcher.getIndexReader().maxDoc()) : Math.max(1, maxRecords);
		TopDocs top;
		SortField sortField = all ? null : sortField();
		if (sortField != null) {
			// Ties on the chosen field fall back to relevance.
			top = searcher.search(query, limit, new Sort(sortField, SortField.FIELD_SCORE));
		}
		else {
			top = searcher.search(query, limit);
		}
		// A blank search string gives no pattern, so type 2 then keeps every candidate.
		Pattern findPattern = searchType == 2 ? findPattern(string("searchstring")) : null;
		NSMutableArray<String> keys = new NSMutableArray<String>();
		for (ScoreDoc hit : top.scoreDocs) {
			org.apache.lucene.document.Document document = searcher.storedFields().document(hit.doc);
			if (findPattern != null) {
				String body = document.get(BODY);
				if (body == null || !findPattern.matcher(body).find()) {
					continue;
				}
			}
			String recordID = document.get(RECORDID);
			// Several index documents can carry the same record id; only its first, best ranked
			// hit is kept, and documents without an id are skipped.
			if (recordID != null && !keys.containsObject(recordID)) {
				keys.addObject(recordID);
			}
		}
		return keys;
	}

	/** The pattern the text of a document must contain for global find and replace. */
	private Pattern findPattern(String text) {
		if (text == null) {
			return null;
		}
		// The text is matched literally: "a.b" finds only "a.b", not "axb".
		String pattern = Pattern.quote(text);
		if (matchWholeWordsOnly) {
			// \b is a boundary between word and non-word characters, so "cat" does not match
			// inside "concat".
			pattern = "\\b" + pattern + "\\b";
		}
		// UNICODE_CASE makes case-insensitive matching cover non-ASCII letters too.
		return caseSensitive ? Pattern.compile(pattern) : Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	}

	private SortField sortField() {
		// Any direction other than "ascending", including null, sorts in reverse (descending).
		boolean reverse = !"ascending".equalsIgnoreCase(direction);
		if (sortBy.equals(DISPLAY_START_DATE) || sortBy.equals(DISPLAY_END_DATE) || sortBy.equals(DATE_ADDED) || sortBy.equals(DATE_MODIFIED)
				|| sortBy.equals(VERSION)) {
			// Date and version fields are sorted as longs.
			SortField field = new SortField(sortBy, SortField.Type.LONG, reverse);
			// Documents without the value sort last either way: Long.MIN_VALUE at the end of a
			// descending list, Long.MAX_VALUE at the end of an ascending one.
			field.setMissingValue(reverse ? Long.MIN_VALUE : Long.MAX_VALUE);
			return field;
		}
		if (sortBy.equals(DOC_ID) || sortBy.equals(MASTER_IDENTIFIERS) || sortBy.equals(AUTHOR_NAME) || sortBy.equals(WORKFLOW_STEP)) {
			// Text fields are sorted on their separate SORT_PREFIX field.
			return new SortField(SORT_PREFIX + sortBy, SortField.Type.STRING, reverse);
		}
		// Any other sortBy, including empty, leaves results in relevance order.
		return null;
	}

	private static void must(BooleanQuery.Builder query, Query clause) {
		query.add(clause, BooleanClause.Occur.MUST);
	}

	private static Query term(String field, String value) {
		return new TermQuery(new Term(field, value));
	}

	/**
	 * E.g. locale "en+fr" requires the LOCALE field to hold en or fr.
	 */
	private void keywordCriterion(BooleanQuery.Builder query, String name, String field) {
		String value = string(name);
		if (value != null) {
			must(query, LuceneQuery.anyOf(field, split(value)));
		}
	}

	private Query dataFormQuery(NSMutableDictionary surveyParams, Analyzer analyzer) {
		BooleanQuery.Builder query = new BooleanQuery.Builder();
		must(query, term(TYPE, DATAFORM));
		keywordCriterion(query, "surveyRefKey", SURVEY_REF_KEY);
		keywordCriterion(query, "domain", DOMAIN);
		keywordCriterion(query, "locale", LOCALE);
		// Answers are parsed with exact set, so their words are not widened to prefixes.
		query.add(valuesQuery(surveyParams, SURVEY_PARAM_PREFIX, analyzer, true), BooleanClause.Occur.MUST);
		return query.build();
	}

	/** The attribute (or answer) values: each a query on its own field, all or any of them as the match type says. */
	private Query valuesQuery(NSMutableDictionary values, String prefix, Analyzer analyzer, boolean exact) {
		BooleanQuery.Builder query = new BooleanQuery.Builder();
		// A boolean query of only SHOULD clauses matches documents that match at least one; one
		// with no clauses at all, when every value is blank, matches nothing.
		BooleanClause.Occur occur = matchType == 3 ? BooleanClause.Occur.SHOULD : BooleanClause.Occur.MUST;
		for (Object key : values.allKeys()) {
			Object value = values.objectForKey(key);
			if (value == null || String.valueOf(value).trim().length() == 0) {
				continue;
			}
			// Attribute xpaths are turned into field names by xpathField; answer keys are simply
			// appended to the prefix.
			String field = prefix.equals(XPATH_PREFIX) ? LuceneIndexerConsumer.xpathField(String.valueOf(key)) : prefix + key;
			// Words within one value are OR-ed (allWords false); only attribute values go through
			// dayPhrase.
			query.add(LuceneQuery.parse(field, prefix.equals(XPATH_PREFIX) ? dayPhrase(String.valueOf(value)) : String.valueOf(value), analyzer, false, exact), occur);
		}
		return query.build();
	}

	/**
	 * A date of the find page's date fields (NSTimestamp.toString(), escaped) as the phrase of its day
	 * in the date format of the searched locale, in which the documents hold it; other text as it is.
	 */
	private String dayPhrase(String text) {
		try {
			// Removing backslashes undoes the query escaping; text not in Timestamp's yyyy-mm-dd
			// hh:mm:ss[.f] form throws IllegalArgumentException and is returned unchanged.
			NSTimestamp day = new NSTimestamp(java.sql.Timestamp.valueOf(text.replace("\\", "")));
			if (!(criteria.get("domainObject") instanceof Site)) {
				return text;
			}
			Locale locale = Locale.localeForLocaleCode(((Site) criteria.get("domainObject")).editingContext(), string("locale"));
			// Quoted, so the parser searches the formatted day as one phrase.
			return "\"" + DateTimeUtils.formatDate(day, locale.dateFormat()) + "\"";
		}
		catch (IllegalArgumentException e) {
			return text;
		}
		catch (CVException e) {
			logger.warn("The date " + text + " is searched as text", e);
			return text;
		}
	}

	private Query contentQuery(DirectoryReader reader, Analyzer analyzer) throws IOException {
		BooleanQuery.Builder query = new BooleanQuery.Builder();
		// Each search is limited to either the live or the staging records.
		must(query, term(TYPE, publishedRecordsOnly ? LIVE : STAGING));
		keywordCriterion(query, "channels", CHANNELS);
		keywordCriterion(query, "domain", DOMAIN);
		keywordCriterion(query, "locale", LOCALE);
		keywordCriterion(query, "workFlowStep", WORKFLOW_STEP);
		keywordCriterion(query, "isPublishedKey", PUBLISHED);
		keywordCriterion(query, "isLockedKey", LOCKED);
		String caseNumber = string("casenumber");
		if (caseNumber != null) {
			// an unknown case number finds nothing
			must(query, term(CASE_NUMBER, caseNumber));
		}
		// These criteria share their names with the index fields, so each name is both the
		// criteria key and the field.
		for (String name : Arrays.asList(OWNER_NAME, AUTHOR_NAME, ORIGINAL_AUTHOR_NAME)) {
			String value = string(name);
			if (value != null) {
				// Names match word by word, every word required, with * and ? as wildcards.
				must(query, LuceneQuery.words(name, value));
			}
		}
		if (criteria.get("workTeam") instanceof WorkTeam) {
			must(query, term(WORK_TEAM, ((WorkTeam) criteria.get("workTeam")).guid()));
		}
		NSMutableArray destinationLocales = (NSMutableArray) criteria.get("destinationLocale");
		if (destinationLocales != null) {
			must(query, LuceneQuery.anyOf(DESTINATION_LOCALE, localeCodes(destinationLocales)));
		}
		String views = string("viewsParams");
		if (views != null) {
			List<String> ids = split(views);
			// ALL is added so documents marked for every view also match.
			ids.add(ALL);
			must(query, LuceneQuery.anyOf(VIEWS, ids));
		}
		if (viewCriteria != null) {
			List<String> ids = new ArrayList<String>();
			for (Site site : viewCriteria) {
				ids.add(site.objectID());
			}
			ids.add(ALL);
			must(query, LuceneQuery.anyOf(VIEWS, ids));
		}
		String categories = string("categoryParams");
		if (categories != null) {
			boolean matchAll = "true".equalsIgnoreCase(string("matchAllCategories"));
			// Categories must all be present only when matchAllCategories is the string "true";
			// otherwise one is enough.
			must(query, matchAll ? LuceneQuery.allOf(CATEGORIES, split(categories)) : LuceneQuery.anyOf(CATEGORIES, split(categories)));
		}
		NSMutableArray groups = (NSMutableArray) criteria.get("securitytags");
		// Group restriction applies only when checkSecurity is on and groups were given; ALL lets
		// unrestricted documents through.
		if (checkSecurity && groups != null) {
			List<String> ids = new ArrayList<String>();
			for (Object group : groups) {
				ids.add(((Tag) group).guid());
			}
			ids.add(ALL);
			must(query, LuceneQuery.anyOf(SECURITY_TAGS, ids));
		}
		if (criteria.get("displayStartdate") instanceof NSTimestamp) {
			// Inclusive bounds: display start on or after the given time; the end criterion below
			// is on or before its time.
			must(query, LongPoint.newRangeQuery(DISPLAY_START_DATE, ((NSTimestamp) criteria.get("displayStartdate")).getTime(), Long.MAX_VALUE));
		}
		if (criteria.get("displayEnddate") instanceof NSTimestamp) {
			must(query, LongPoint.newRangeQuery(DISPLAY_END_DATE, Long.MIN_VALUE, ((NSTimestamp) criteria.get("displayEnddate")).getTime()));
		}

		if (searchType == 1) {
			NSMutableDictionary attributes = (NSMutableDictionary) criteria.get("xpathparms");
			if (attributes != null) {
				// Exact unless parametric_exact_match was added as Boolean false; absent or any
				// other value means exact.
				boolean exact = !Boolean.FALSE.equals(criteria.get("parametric_exact_match"));
				must(query, valuesQuery(attributes, XPATH_PREFIX, analyzer, exact));
			}
		}
		else if (searchType == 0) {
			// Blank search text gives a match-all clause; several words must all occur, matched
			// exactly.
			must(query, LuceneQuery.parse(TEXT, string("searchstring"), analyzer, true, true));
		}
		// search type 2 (global find and replace): the text is matched on the stored body of each candidate

		if (relatedContentText != null) {
			// Builds a query from the terms of the given version's plain text; minimum frequencies
			// of 1 let even a short text yield terms.
			MoreLikeThis likeThis = new MoreLikeThis(reader);
			likeThis.setAnalyzer(analyzer);
			likeThis.setFieldNames(new String[] { TEXT });
			likeThis.setMinTermFreq(1);
			likeThis.setMinDocFreq(1);
			String text = LuceneIndexerConsumer.plainText(relatedContentText.xml());
			must(query, likeThis.like(TEXT, new StringReader(text)));
			if (relatedContentText.content() != null) {
				// Keeps the related content itself out of its own results.
				query.add(term(CONTENTID, relatedContentText.content().guid()), BooleanClause.Occur.MUST_NOT);
			}
		}
		BooleanQuery built = query.build();
		return built.clauses().isEmpty() ? new MatchAllDocsQuery() : built;
	}

	private static List<String> localeCodes(NSMutableArray locales) {
		List<String> codes = new ArrayList<String>();
		for (Object locale : locales) {
			codes.add(((Locale) locale).localeCode());
		}
		return codes;
	}
}
