/*
 * Public calls capture ids, keys and flags on the caller's thread, wrap them in a Request and add
 * it to a shared queue, starting the daemon consumer thread if none is running. The consumer takes
 * one request at a time and runs its perform method. Requests that use the object model open and
 * lock their own editing context, fetch the objects again, build Lucene documents with
 * contentDocument or indexDataForm, and write them through writer(), which keeps one open
 * IndexWriter per repository key. A failed request rolls back every writer's uncommitted changes.
 * The class monitor guards the status map, the current request and the request counter, and
 * getIndexerStatus reads all three under it from any thread.
 */
package com.renrevia.services.search;

import com.renrevia.foundation.utilities.Application;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.Content;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentLocaleRequest;
import com.renrevia.model.ContentText;
import com.renrevia.model.ContentTextPub;
import com.renrevia.model.EOFactory;
import com.renrevia.model.Site;
import com.renrevia.model.Survey;
import com.renrevia.model.SurveyResults;
import com.renrevia.model.SurveyResultsDetails;
import com.renrevia.model.Tag;
import com.renrevia.model.UserInformation;
import com.renrevia.model.WorkTeam;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.miscellaneous.LimitTokenCountAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Keeps the full text index of each repository (a Lucene index in the folder named by the setting
 * lucene.index.dir, one subfolder per repository reference key) in line with the repository's
 * content. Callers hand in indexing requests; one consumer thread works them off in the order
 * they came, so only that thread writes to the indexes. Each request carries a status key under
 * which getIndexerStatus reports its progress.
 * <p>
 * The index holds three kinds of documents: "staging" (the latest version of a document in a
 * locale, keyed by document and locale), "live" (the published record of a document in a locale,
 * keyed by createDeleteKey) and "dataform" (a submitted data form, keyed by its id).
 */
public class LuceneIndexerConsumer {

	private static final Logger logger = Logger.getLogger(LuceneIndexerConsumer.class);

	/* Request kinds, as the indexer status page names them. */
	static final int INDEX_RECORD = 1;
	/**
	 * This number is reported as the method element of the status XML, and majorStatus gives both
	 * delete kinds the same text key.
	 */
	static final int DELETE_INDEXES_FOR_LOCALIZED_GUIDS = 2;
	static final int DELETE_INDEXES_FOR_CONTENT_GUIDS = 3;
	static final int CREATE_INDEX_FOR_REPOSITORY = 5;
	static final int CREATE_INDEX_FOR_CHANNEL = 6;
	static final int CREATE_INDEX_FOR_SURVEY = 7;

	/* Field names of the index documents. */
	static final String TYPE = "type";
	/**
	 * Every entry has one key, and updateDocument replaces entries by this term: a staging key
	 * starts with S_, a live key has no prefix, and a data form's key is its result guid.
	 */
	static final String KEY = "key";
	static final String RECORDID = "recordid";
	/**
	 * Staging and live entries both carry this field, so deleteIndexesForContentGuids removes both
	 * kinds of a document with one term per guid; data form entries lack it and are untouched.
	 */
	static final String CONTENTID = "contentid";
	/**
	 * createIndexForChannel clears a channel's old entries by this field together with TYPE before
	 * it writes them again.
	 */
	static final String CHANNELID = "channelid";
	static final String CHANNELS = "channels";
	static final String DOMAIN = "domain";
	static final String LOCALE = "locale";
	/**
	 * This field is not stored; it joins the document id, the master identifiers and the plain
	 * body text with newlines, so one query searches all three.
	 */
	static final String TEXT = "text";
	/**
	 * Stored only, never indexed: the body can be read back from a hit but not searched in this
	 * field.
	 */
	static final String BODY = "body";
	static final String OWNER_NAME = "ownerName";
	static final String AUTHOR_NAME = "authorName";
	static final String ORIGINAL_AUTHOR_NAME = "originalAuthorName";
	static final String WORKFLOW_STEP = "workFlowStep";
	static final String WORK_TEAM = "workTeam";
	static final String DESTINATION_LOCALE = "destinationLocale";
	/**
	 * Holds AbstractEO.yes() or AbstractEO.no(); contentDocument always sets yes on live entries.
	 */
	static final String PUBLISHED = "isPublishedKey";
	static final String LOCKED = "isLockedKey";
	static final String CASE_NUMBER = "casenumber";
	static final String VIEWS = "views";
	static final String CATEGORIES = "categories";
	static final String SECURITY_TAGS = "securitytags";
	/**
	 * Each date field is written twice, as a LongPoint for range queries and as numeric doc values
	 * for sorting, both in milliseconds.
	 */
	static final String DISPLAY_START_DATE = "displayStartDate";
	static final String DISPLAY_END_DATE = "displayEndDate";
	static final String DATE_ADDED = "dateAdded";
	static final String DATE_MODIFIED = "dateModified";
	/**
	 * Numeric doc values only, major * 100000 + minor; see contentDocument for the arithmetic.
	 */
	static final String VERSION = "version";
	static final String DOC_ID = "contentdocid";
	static final String MASTER_IDENTIFIERS = "indexMasterIdentifiers";
	static final String SURVEY_REF_KEY = "surveyRefKey";
	static final String SURVEY_ID = "surveyid";
	/** Prefix of the fields holding the text of one element of the document XML, by its path. */
	static final String XPATH_PREFIX = "xp:";
	/** Prefix of the fields holding a data form answer, by question and answer. */
	static final String SURVEY_PARAM_PREFIX = "sp:";
	/** Prefix of the doc values fields that results are sorted by. */
	static final String SORT_PREFIX = "s_";
	/** Value of the views and security tag fields of a document that is not limited to any. */
	static final String ALL = "_ALL_";

	/**
	 * The three values of the TYPE field; delete queries pair a type with a second term so that
	 * only one kind of entry is removed.
	 */
	static final String STAGING = "staging";
	static final String LIVE = "live";
	static final String DATAFORM = "dataform";

	/**
	 * Unbounded; callers never block when they add to it, and the consumer blocks in take until
	 * something arrives.
	 */
	private static final LinkedBlockingQueue<Request> queue = new LinkedBlockingQueue<Request>();
	/**
	 * Keyed by the caller's status key; an entry is added at enqueue time and removed the first
	 * time getIndexerStatus reports it done.
	 */
	private static final Map<String, Status> statuses = new HashMap<String, Status>();
	/**
	 * One writer per repository reference key, opened lazily and kept open between requests; only
	 * the consumer thread reaches it, so the map itself is not locked.
	 */
	private static final Map<String, IndexWriter> writers = new HashMap<String, IndexWriter>();
	/**
	 * Incremented under the class lock in the Request constructor, so request numbers start at 1
	 * and are unique.
	 */
	private static int requestCount = 0;
	/**
	 * The request whose perform is running, or null between requests; read by getIndexerStatus.
	 */
	private static Request current = null;
	/**
	 * Replaced by enqueue whenever it is null or no longer alive.
	 */
	private static Thread consumer = null;

	/**
	 * Every member is static, so no instance is ever made.
	 */
	private LuceneIndexerConsumer() {
	}

	/** One indexing request waiting in the queue or being worked on. */
	private abstract static class Request {
		final int method;
		/**
		 * Position of the request in the order of creation; it appears as requestNumber in the
		 * status XML.
		 */
		final int number;
		/**
		 * Milliseconds since the epoch, taken when the request is built, just before enqueue.
		 */
		final long timeQueued = System.currentTimeMillis();
		/**
		 * Null for record and delete requests; those get a throwaway Status in consume that nobody
		 * reads.
		 */
		final String statusKey;

		Request(int method, String statusKey) {
			this.method = method;
			this.statusKey = statusKey;
			// Requests are built on callers' threads, and ++ is not atomic, so the counter is
			// updated under the same lock as the rest of the shared state.
			synchronized (LuceneIndexerConsumer.class) {
				number = ++requestCount;
			}
		}

		/**
		 * Runs on the consumer thread only; any exception it throws is caught, logged and followed
		 * by a rollback in consume.
		 */
		abstract void perform(Status status) throws Exception;
	}

	/** The progress of a request, as getIndexerStatus reports it. */
	private static class Status {
		/**
		 * Set by consume when perform ends, whether it succeeded or failed.
		 */
		boolean done = false;
		String majorStatus = "";
		String minorStatus = "INDEXERSTATUS_INDEXINGRECORD";
		int currentCount = 0;
		/**
		 * Stays -1 until the request calls setTotal; getIndexerStatus treats a total of zero or
		 * less as "no progress known".
		 */
		int totalCount = -1;
	}

	/** The analyzer of the text fields; it reads at most full.text.max.index.terms words of a field. */
	static Analyzer analyzer() {
		// The limit falls back to 10000 when the setting is missing, blank or not an integer; "
		// 500 " is trimmed and gives 500, while "5k" logs a warning and keeps 10000.
		int maxTerms = 10000;
		String setting = Application.getProperty("full.text.max.index.terms");
		if (setting != null && setting.trim().length() > 0) {
			try {
				maxTerms = Integer.parseInt(setting.trim());
			}
			catch (NumberFormatException e) {
				logger.warn("full.text.max.index.terms is not a number: " + setting);
			}
		}
		// Tokens past the limit in a field are dropped, not indexed; a new analyzer is built each
		// time writer() opens a writer, so a changed setting applies from the next open.
		return new LimitTokenCountAnalyzer(new StandardAnalyzer(), maxTerms);
	}

	/** The index folder of the repository with the reference key. */
	static File indexDirectory(String repositoryReferenceKey) {
		// With lucene.index.dir unset or blank, the indexes live in the index folder under
		// IM_HOME; either way the repository key is the last folder name.
		String folder = Application.getProperty("lucene.index.dir");
		if (folder == null || folder.trim().length() == 0) {
			folder = new File(Application.getProperty("IM_HOME"), "index").getPath();
		}
		return new File(folder, repositoryReferenceKey);
	}

	/** The reference key of the repository (top-level site) of the site. */
	static String repositoryKey(Site site) {
		// A null site gives a null key; any other site is mapped to the reference key of its root,
		// so every site of a repository shares one index.
		return site == null ? null : site.rootParent().referenceKey();
	}

	private static void enqueue(Request request) {
		// The status is registered before the request reaches the queue, so a caller polling right
		// after enqueue finds it instead of an immediate "done"; a reused status key replaces the
		// older status.
		synchronized (LuceneIndexerConsumer.class) {
			if (request.statusKey != null) {
				Status status = new Status();
				status.majorStatus = majorStatus(request.method);
				statuses.put(request.statusKey, status);
			}
			// An interrupted consumer returns from consume and dies, so a later enqueue starts a
			// fresh thread; the daemon flag keeps this thread from holding the JVM open.
			if (consumer == null || !consumer.isAlive()) {
				consumer = new Thread(new Runnable() {
					public void run() {
						consume();
					}
				}, "LuceneIndexerConsumer");
				consumer.setDaemon(true);
				consumer.start();
			}
		}
		// Added outside the lock; the queue is thread-safe on its own, and the consumer waits in
		// take until this request arrives.
		queue.add(request);
	}

	/** The UI text key that names the kind of request. */
	private static String majorStatus(int method) {
		// Anything not listed, the two delete kinds, falls to the default deleting text key.
		switch (method) {
		case CREATE_INDEX_FOR_REPOSITORY:
			return "INDEXERSTATUS_INDEXING_REPOSITORY";
		case CREATE_INDEX_FOR_CHANNEL:
			return "INDEXERSTATUS_INDEXING_CHANNEL";
		case CREATE_INDEX_FOR_SURVEY:
			return "INDEXERSTATUS_INDEXING_SURVEY";
		case INDEX_RECORD:
			return "INDEXERSTATUS_INDEXINGRECORD";
		default:
			return "INDEXERSTATUS_DELETING_OLD_INDEXES";
		}
	}

	private static void consume() {
		while (true) {
			Request request;
			try {
				// Blocks until a request is available; an interrupt here ends the loop and the
				// thread.
				request = queue.take();
			}
			catch (InterruptedException e) {
				return;
			}
			Status status;
			synchronized (LuceneIndexerConsumer.class) {
				current = request;
				// A request without a key, or whose status has already been removed, still gets a
				// Status object so perform can call setTotal and step on it.
				status = request.statusKey == null ? new Status() : statuses.get(request.statusKey);
				if (status == null) {
					status = new Status();
				}
			}
			try {
				// Requests run strictly one after another, in queue order, on this thread.
				request.perform(status);
			}
			catch (Throwable e) {
				logger.error("Indexing request " + request.number + " (kind " + request.method + ") failed", e);
				// Without this, a half-written index (for example after deleteAll in a repository
				// rebuild) would be committed by the next request's commit or commitAll.
				rollbackAll();
			}
			finally {
				synchronized (LuceneIndexerConsumer.class) {
					// Done is reported even when perform failed; the failure shows only in the
					// log.
					status.done = true;
					current = null;
				}
			}
		}
	}

	/** Drops the uncommitted changes of every open writer; writer() opens it again when needed. */
	private static void rollbackAll() {
		// Lucene's rollback also closes the writer, so writer() sees isOpen() false next time and
		// opens a new one from the last commit.
		for (IndexWriter writer : writers.values()) {
			if (writer.isOpen()) {
				try {
					writer.rollback();
				}
				catch (IOException e) {
					logger.error("The uncommitted index changes could not be dropped", e);
				}
			}
		}
	}

	private static IndexWriter writer(String repositoryReferenceKey) throws IOException {
		// Reuses the open writer of the repository; a closed one, such as after rollbackAll, is
		// replaced.
		IndexWriter writer = writers.get(repositoryReferenceKey);
		if (writer == null || !writer.isOpen()) {
			File folder = indexDirectory(repositoryReferenceKey);
			// Creates the folder on first use of a repository so FSDirectory.open has a place to
			// write.
			folder.mkdirs();
			Directory directory = FSDirectory.open(folder.toPath());
			IndexWriterConfig config = new IndexWriterConfig(analyzer());
			// CREATE_OR_APPEND keeps an existing index and only creates one when the folder holds
			// none.
			config.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
			writer = new IndexWriter(directory, config);
			writers.put(repositoryReferenceKey, writer);
		}
		return writer;
	}

	/*
	 * The requests
	 */

	/**
	 * Indexes the latest version of the document in the locale of the version (the staging
	 * entry); the entry it had before is replaced.
	 */
	public static void indexContentTextRecord(ContentText contentText) {
		// A null version is ignored and nothing is queued.
		if (contentText == null) {
			return;
		}
		// Only the guid is captured; perform fetches the record again in its own locked editing
		// context on the consumer thread.
		final String guid = contentText.guid();
		enqueue(new Request(INDEX_RECORD, null) {
			void perform(Status status) throws Exception {
				EOEditingContext ec = EOFactory.editingContext();
				EOFactory.lock(ec);
				try {
					ContentText record = ContentText.contentTextForGuid(ec, guid);
					// The record may have been deleted between enqueue and perform; then nothing
					// is written.
					if (record != null) {
						indexStaging(record);
						// commitAll is used because indexStaging chooses the writer from the
						// record's own repository, which this request does not know in advance.
						commitAll();
					}
				}
				finally {
					EOFactory.unlock(ec);
				}
			}
		});
	}

	/** Indexes the published record of a document in a locale (the live entry). */
	public static void indexISearchableRecord(ContentTextPub contentTextPub) {
		if (contentTextPub == null) {
			return;
		}
		final String guid = contentTextPub.guid();
		enqueue(new Request(INDEX_RECORD, null) {
			void perform(Status status) throws Exception {
				EOEditingContext ec = EOFactory.editingContext();
				EOFactory.lock(ec);
				try {
					// Fetched by primary key in the consumer's own context; a missing record
					// leaves the index unchanged.
					ContentTextPub record = (ContentTextPub) AbstractEO.objectForID(ec, ContentTextPub.eoEntityName(), guid);
					if (record != null) {
						indexLive(record);
						commitAll();
					}
				}
				finally {
					EOFactory.unlock(ec);
				}
			}
		});
	}

	/** The key of the live entry of the document in the locale of the version. */
	public static String createDeleteKey(ContentText contentText) {
		// For content guid C1 and locale guid L1 this gives C1_L1, and with no locale C1_; the
		// matching staging key is S_C1_L1.
		return liveKey(contentText.content(), contentText.locale());
	}

	private static String liveKey(Content content, com.renrevia.model.Locale locale) {
		return content.guid() + "_" + (locale == null ? "" : locale.guid());
	}

	private static String stagingKey(Content content, com.renrevia.model.Locale locale) {
		return "S_" + liveKey(content, locale);
	}

	/** Removes the live entries with the keys (made by createDeleteKey) from the repository's index. */
	public static void deleteIndexesForLocalizedGuids(NSArray keys, Site site, boolean optimize) {
		// The keys are copied into strings now, on the caller's thread, and null elements are
		// skipped; the site is turned into a repository key at this point too.
		final List<String> keyList = strings(keys);
		final String repository = repositoryKey(site);
		final boolean forceMerge = optimize;
		enqueue(new Request(DELETE_INDEXES_FOR_LOCALIZED_GUIDS, null) {
			void perform(Status status) throws Exception {
				IndexWriter writer = writer(repository);
				for (String key : keyList) {
					// Both clauses must match, so only the live entry with the key is removed,
					// never a staging or data form entry.
					BooleanQuery.Builder query = new BooleanQuery.Builder();
					query.add(new TermQuery(new Term(KEY, key)), BooleanClause.Occur.MUST);
					query.add(new TermQuery(new Term(TYPE, LIVE)), BooleanClause.Occur.MUST);
					writer.deleteDocuments(query.build());
				}
				// One commit after all deletions makes them visible together to readers opened
				// afterwards.
				finish(writer, forceMerge);
			}
		});
	}

	/** Removes every entry (staging and live) of the documents with the ids from the repository's index. */
	public static void deleteIndexesForContentGuids(NSArray contentGuids, Site site, boolean optimize) {
		final List<String> guidList = strings(contentGuids);
		final String repository = repositoryKey(site);
		final boolean forceMerge = optimize;
		enqueue(new Request(DELETE_INDEXES_FOR_CONTENT_GUIDS, null) {
			void perform(Status status) throws Exception {
				IndexWriter writer = writer(repository);
				for (String guid : guidList) {
					// A plain term delete removes every entry, staging and live, that names this
					// content id.
					writer.deleteDocuments(new Term(CONTENTID, guid));
				}
				finish(writer, forceMerge);
			}
		});
	}

	private static void finish(IndexWriter writer, boolean forceMerge) throws IOException {
		// forceMerge(1) rewrites the index into a single segment, which can take long on a large
		// index, and it runs before the commit so both take effect together.
		if (forceMerge) {
			writer.forceMerge(1);
		}
		writer.commit();
	}

	public static void createIndexForRepository(Site site, String statusKey) {
		// A null site passes a null id, which perform reports as "No repository" and skips.
		createIndexForRepository(site == null ? null : site.guid(), statusKey);
	}

	/**
	 * Builds the index of the repository anew: the latest version and the published record of
	 * each document in each locale, and the submitted data forms.
	 */
	public static void createIndexForRepository(final String siteID, String statusKey) {
		enqueue(new Request(CREATE_INDEX_FOR_REPOSITORY, statusKey) {
			void perform(Status status) throws Exception {
				EOEditingContext ec = EOFactory.editingContext();
				EOFactory.lock(ec);
				try {
					// Any site of the repository will do, because rootParent is used from here on.
					Site site = Site.forGUID(ec, siteID);
					if (site == null) {
						logger.error("No repository with id " + siteID + " to index");
						return;
					}
					Site repository = site.rootParent();
					// All three fetches match records whose owner site is the root itself; the
					// versions are reduced to one per document and locale before counting.
					NSArray texts = oneVersionEach(AbstractEO.fetchWithQualifier(ec, ContentText.eoEntityName(),
							EOQualifier.qualifierWithQualifierFormat("content.ownerSite = %@", new NSArray(repository))));
					NSArray pubs = AbstractEO.fetchWithQualifier(ec, ContentTextPub.eoEntityName(),
							EOQualifier.qualifierWithQualifierFormat("content.ownerSite = %@", new NSArray(repository)));
					NSArray results = AbstractEO.fetchWithQualifier(ec, SurveyResults.eoEntityName(),
							EOQualifier.qualifierWithQualifierFormat("survey.ownerSite = %@", new NSArray(repository)));
					// The total is known before any writing, so the percentage in getIndexerStatus
					// is correct from the first step.
					setTotal(status, texts.count() + pubs.count() + results.count());
					IndexWriter writer = writer(repository.referenceKey());
					// Everything is deleted and written again, but nothing is committed until the
					// end, so readers keep seeing the old index until then, and a failure rolls
					// back to it.
					writer.deleteAll();
					for (int i = 0; i < texts.count(); i++) {
						indexStaging((ContentText) texts.objectAtIndex(i));
						step(status);
					}
					for (int i = 0; i < pubs.count(); i++) {
						indexLive((ContentTextPub) pubs.objectAtIndex(i));
						step(status);
					}
					for (int i = 0; i < results.count(); i++) {
						indexDataForm((SurveyResults) results.objectAtIndex(i));
						step(status);
					}
					// Only this repository's writer is committed; entries that indexStaging or
					// indexLive routed to another repository's writer stay uncommitted until a
					// later commit.
					writer.commit();
				}
				finally {
					EOFactory.unlock(ec);
				}
			}
		});
	}

	public static void createIndexForChannel(ContentChannel channel, String statusKey, boolean staging, boolean live) {
		createIndexForChannel(channel == null ? null : channel.guid(), statusKey, staging, live);
	}

	/** Builds the staging entries, the live entries or both of the channel's documents anew. */
	public static void createIndexForChannel(final String channelID, String statusKey, final boolean staging, final boolean live) {
		enqueue(new Request(CREATE_INDEX_FOR_CHANNEL, statusKey) {
			void perform(Status status) throws Exception {
				EOEditingContext ec = EOFactory.editingContext();
				EOFactory.lock(ec);
				try {
					ContentChannel channel = (ContentChannel) AbstractEO.objectForID(ec, ContentChannel.eoEntityName(), channelID);
					if (channel == null) {
						logger.error("No channel with id " + channelID + " to index");
						return;
					}
					// A false flag leaves its list empty, so that kind of entry is neither cleared
					// nor written again below.
					NSArray texts = staging ? oneVersionEach(AbstractEO.fetchWithQualifier(ec, ContentText.eoEntityName(),
							EOQualifier.qualifierWithQualifierFormat("contentChannel = %@", new NSArray(channel)))) : NSArray.EmptyArray;
					NSArray pubs = live ? AbstractEO.fetchWithQualifier(ec, ContentTextPub.eoEntityName(),
							EOQualifier.qualifierWithQualifierFormat("content.contentChannel = %@", new NSArray(channel))) : NSArray.EmptyArray;
					setTotal(status, texts.count() + pubs.count());
					// The owner decides which repository's index is written; with no channel site
					// and no records nothing is written, though the status still ends as done.
					Site owner = channelOwner(channel, texts, pubs);
					if (owner == null) {
						return;
					}
					IndexWriter writer = writer(repositoryKey(owner));
					if (staging) {
						// Old entries are cleared by type plus channel id before rewriting, so a
						// document that has left the channel loses its entry of that type.
						writer.deleteDocuments(typeAndTerm(STAGING, CHANNELID, channel.guid()));
					}
					if (live) {
						writer.deleteDocuments(typeAndTerm(LIVE, CHANNELID, channel.guid()));
					}
					for (int i = 0; i < texts.count(); i++) {
						indexStaging((ContentText) texts.objectAtIndex(i));
						step(status);
					}
					for (int i = 0; i < pubs.count(); i++) {
						indexLive((ContentTextPub) pubs.objectAtIndex(i));
						step(status);
					}
					writer.commit();
				}
				finally {
					EOFactory.unlock(ec);
				}
			}
		});
	}

	private static Site channelOwner(ContentChannel channel, NSArray texts, NSArray pubs) {
		// Preference order: the channel's own site, then the repository of the first staging
		// record, then the owner site of the first published record's content; repositoryKey maps
		// any of them to the root.
		if (channel.site() != null) {
			return channel.site();
		}
		if (texts.count() > 0) {
			return repositoryOf((ContentText) texts.objectAtIndex(0));
		}
		if (pubs.count() > 0) {
			return ((ContentTextPub) pubs.objectAtIndex(0)).content().ownerSite();
		}
		return null;
	}

	/** One version of each document in each locale (indexStaging indexes the latest of them). */
	private static NSArray oneVersionEach(NSArray versions) {
		// Keyed like a staging entry, so later versions of the same document and locale overwrite
		// earlier ones in fetch order; which one survives does not matter, because indexStaging
		// looks up the latest version itself. Three versions of C1 in L1 and one in L2 leave two
		// entries, and versions with no content are dropped.
		Map<String, ContentText> each = new HashMap<String, ContentText>();
		for (int i = 0; i < versions.count(); i++) {
			ContentText version = (ContentText) versions.objectAtIndex(i);
			if (version.content() != null) {
				each.put(stagingKey(version.content(), version.locale()), version);
			}
		}
		// The result is in HashMap order, not in fetch order.
		return new NSArray(new ArrayList<ContentText>(each.values()));
	}

	private static org.apache.lucene.search.Query typeAndTerm(String type, String field, String value) {
		// Both clauses are MUST, so only entries of the type that also hold the value in the field
		// match.
		BooleanQuery.Builder query = new BooleanQuery.Builder();
		query.add(new TermQuery(new Term(TYPE, type)), BooleanClause.Occur.MUST);
		query.add(new TermQuery(new Term(field, value)), BooleanClause.Occur.MUST);
		return query.build();
	}

	public static void createIndexForDataForm(Survey survey, String statusKey) {
		// A null data form passes a null id, which perform logs as missing.
		createIndexForDataForm(survey == null ? null : survey.guid(), statusKey);
	}

	/** Builds the entries of the data form's submitted results anew. */
	public static void createIndexForDataForm(final String surveyID, String statusKey) {
		enqueue(new Request(CREATE_INDEX_FOR_SURVEY, statusKey) {
			void perform(Status status) throws Exception {
				EOEditingContext ec = EOFactory.editingContext();
				EOFactory.lock(ec);
				try {
					Survey survey = (Survey) AbstractEO.objectForID(ec, Survey.eoEntityName(), surveyID);
					if (survey == null) {
						logger.error("No data form with id " + surveyID + " to index");
						return;
					}
					NSArray<SurveyResults> results = SurveyResults.surveyResultsForSurvey(ec, survey);
					setTotal(status, results.count());
					// The writer follows the data form's owner site; indexDataForm picks its
					// writer separately, falling back to the result's site.
					IndexWriter writer = writer(repositoryKey(survey.ownerSite()));
					// Clears only data form entries of this data form before its results are
					// written again.
					writer.deleteDocuments(typeAndTerm(DATAFORM, SURVEY_ID, survey.guid()));
					for (int i = 0; i < results.count(); i++) {
						indexDataForm(results.objectAtIndex(i));
						step(status);
					}
					writer.commit();
				}
				finally {
					EOFactory.unlock(ec);
				}
			}
		});
	}

	private static void setTotal(Status status, int total) {
		// Updated under the class lock because getIndexerStatus reads these counts from other
		// threads; the count restarts at zero.
		synchronized (LuceneIndexerConsumer.class) {
			status.totalCount = total;
			status.currentCount = 0;
		}
	}

	private static void step(Status status) {
		synchronized (LuceneIndexerConsumer.class) {
			status.currentCount++;
		}
	}

	private static void commitAll() throws IOException {
		for (IndexWriter writer : writers.values()) {
			// Writers without pending changes are skipped, so a request that wrote nothing leaves
			// every index untouched.
			if (writer.isOpen() && writer.hasUncommittedChanges()) {
				writer.commit();
			}
		}
	}

	/**
	 * The status of the indexer as XML (root indexerStatus): whether the request with the status
	 * key is done, its major and minor status (UI text keys), its counts and progress in percent,
	 * the request being worked on and the requests waiting. A key the indexer does not know
	 * reports done. The status of a finished request is forgotten once it has been reported.
	 */
	public static String getIndexerStatus(String statusKey) {
		StringBuilder xml = new StringBuilder("<indexerStatus>");
		// The whole report is built under the lock, so done, counts and the current request form
		// one consistent snapshot.
		synchronized (LuceneIndexerConsumer.class) {
			Status status = statusKey == null ? null : statuses.get(statusKey);
			// An unknown or null key, including one already reported done and removed, reads as
			// done with no further elements.
			boolean done = status == null || status.done;
			element(xml, "done", String.valueOf(done));
			if (status != null) {
				// With 37 of 200 steps done, 100L * 37 / 200 gives 18; the long product cannot
				// overflow for large counts. With no total set (-1 or 0) progress reads 100 when
				// done and 0 otherwise.
				int progress = status.totalCount > 0 ? (int) (100L * status.currentCount / status.totalCount) : (done ? 100 : 0);
				element(xml, "majorStatus", status.majorStatus);
				element(xml, "minorStatus", status.minorStatus);
				element(xml, "currentCount", String.valueOf(status.currentCount));
				element(xml, "totalCount", String.valueOf(status.totalCount));
				element(xml, "currentProgress", String.valueOf(progress));
				element(xml, "totalProgress", "100");
				if (status.done) {
					// The status is forgotten only after a report that shows it done, so the
					// caller sees the final counts once and then just done=true.
					statuses.remove(statusKey);
				}
			}
			if (current != null) {
				xml.append("<requestBeingProcessed>");
				requestElements(xml, current);
				xml.append("</requestBeingProcessed>");
			}
			// The waiting requests are listed in the order they will run.
			for (Request waiting : queue) {
				xml.append("<queuedRequest>");
				requestElements(xml, waiting);
				xml.append("</queuedRequest>");
			}
		}
		xml.append("</indexerStatus>");
		return xml.toString();
	}

	private static void requestElements(StringBuilder xml, Request request) {
		element(xml, "method", String.valueOf(request.method));
		element(xml, "requestNumber", String.valueOf(request.number));
		// Milliseconds since the epoch, as taken when the request was built.
		element(xml, "timeQueued", String.valueOf(request.timeQueued));
	}

	private static void element(StringBuilder xml, String name, String value) {
		// The value is XML-escaped and a null value gives an empty element; the element names are
		// not escaped, and every caller here passes a fixed name.
		xml.append('<').append(name).append('>').append(StringEscapeUtils.escapeXml(value == null ? "" : value)).append("</").append(name).append('>');
	}

	/*
	 * Building the index documents
	 */

	private static Site repositoryOf(ContentText contentText) {
		Content content = contentText.content();
		// The content's owner site wins; the version's own site is used only when the content or
		// its owner is missing.
		Site site = content != null && content.ownerSite() != null ? content.ownerSite() : contentText.site();
		return site == null ? null : site.rootParent();
	}

	private static void indexStaging(ContentText contentText) throws Exception {
		// Whatever version is passed, the entry always shows the latest version of its document
		// and locale; the passed version is used only when no latest is found.
		ContentText latest = contentText.latestVersionContentText();
		if (latest == null) {
			latest = contentText;
		}
		Site repository = repositoryOf(latest);
		// Without a repository or a content, the version cannot be keyed or placed, so it is
		// skipped silently.
		if (repository == null || latest.content() == null) {
			return;
		}
		Document document = contentDocument(latest, STAGING, stagingKey(latest.content(), latest.locale()), repository);
		// updateDocument deletes any entry with this key and adds the new one in one step, so a
		// document and locale never has two staging entries.
		writer(repository.referenceKey()).updateDocument(new Term(KEY, stagingKey(latest.content(), latest.locale())), document);
	}

	private static void indexLive(ContentTextPub pub) throws IOException {
		// The live entry is built from the published version, but its key comes from the
		// publication record's content and locale.
		ContentText published = pub.contentText();
		if (published == null || pub.content() == null) {
			return;
		}
		Site repository = repositoryOf(published);
		if (repository == null) {
			return;
		}
		// Same form as createDeleteKey, so deleteIndexesForLocalizedGuids can find the entry
		// again.
		String key = liveKey(pub.content(), pub.locale());
		Document document = contentDocument(published, LIVE, key, repository);
		writer(repository.referenceKey()).updateDocument(new Term(KEY, key), document);
	}

	private static Document contentDocument(ContentText ct, String type, String key, Site repository) {
		Document document = new Document();
		Content content = ct.content();
		keyword(document, TYPE, type);
		keyword(document, KEY, key);
		document.add(new StringField(RECORDID, ct.guid(), Field.Store.YES));
		keyword(document, CONTENTID, content.guid());
		// DOMAIN gets the repository's key and, next, the content owner's key, so a query on
		// either site matches; when both are the same site the term is simply added twice.
		keyword(document, DOMAIN, repository.referenceKey());
		if (content.ownerSite() != null) {
			keyword(document, DOMAIN, content.ownerSite().referenceKey());
		}
		// The version's own channel takes precedence over the content's channel.
		ContentChannel channel = ct.contentChannel() != null ? ct.contentChannel() : content.contentChannel();
		if (channel != null) {
			keyword(document, CHANNELS, channel.referenceKey());
			keyword(document, CHANNELID, channel.guid());
		}
		if (ct.locale() != null) {
			keyword(document, LOCALE, ct.locale().localeCode());
		}
		String body = plainText(ct.xml());
		// For document id KB-1, no identifiers and body "Hi", this gives "KB-1\nHi".
		String all = join(ct.documentID(), ct.indexMasterIdentifiers(), body);
		document.add(new TextField(TEXT, all, Field.Store.NO));
		document.add(new StoredField(BODY, body));
		// xpathFields parses the same XML again, so an element's text is searchable both in TEXT
		// and in its own xp: field.
		xpathFields(document, ct.xml());

		text(document, OWNER_NAME, ct.ownerName());
		text(document, AUTHOR_NAME, ct.userName());
		// Read by key rather than by accessor; without that user, the content's user name is used.
		UserInformation originalAuthor = (UserInformation) content.valueForKey("userInformation");
		text(document, ORIGINAL_AUTHOR_NAME, originalAuthor != null ? originalAuthor.fullName() : content.userName());
		if (ct.workflowStep() != null) {
			keyword(document, WORKFLOW_STEP, ct.workflowStep().guid());
		}
		UserInformation owner = ct.owner();
		NSArray teams = owner == null ? null : (NSArray) owner.valueForKey("workTeams");
		for (int i = 0; teams != null && i < teams.count(); i++) {
			// Each team and each of its parents is added, so a query on a parent team's guid also
			// matches.
			for (WorkTeam team = (WorkTeam) teams.objectAtIndex(i); team != null; team = team.parent()) {
				keyword(document, WORK_TEAM, team.guid());
			}
		}
		NSArray requests = content.activeLocalizedRequests();
		for (int i = 0; i < requests.count(); i++) {
			com.renrevia.model.Locale requested = ((ContentLocaleRequest) requests.objectAtIndex(i)).locale();
			if (requested != null) {
				keyword(document, DESTINATION_LOCALE, requested.localeCode());
			}
		}
		// Live entries are always marked published; staging entries follow the version's own flag.
		keyword(document, PUBLISHED, LIVE.equals(type) || ct.isPublished() ? AbstractEO.yes() : AbstractEO.no());
		keyword(document, LOCKED, ct.isCheckedOut() ? AbstractEO.yes() : AbstractEO.no());
		NSArray caseLinks = (NSArray) content.valueForKey("caseLinks");
		for (int i = 0; caseLinks != null && i < caseLinks.count(); i++) {
			keyword(document, CASE_NUMBER, ((AbstractEO) caseLinks.objectAtIndex(i)).guid());
		}
		NSArray views = ct.views();
		// A version with no views gets ALL, so a query can allow unrestricted entries by that
		// value; otherwise each view and its parents are added by object id.
		if (views == null || views.count() == 0) {
			keyword(document, VIEWS, ALL);
		}
		for (int i = 0; views != null && i < views.count(); i++) {
			for (Site view = (Site) views.objectAtIndex(i); view != null; view = view.parent()) {
				keyword(document, VIEWS, view.objectID());
			}
		}
		NSArray categories = ct.categories();
		for (int i = 0; categories != null && i < categories.count(); i++) {
			// Categories get no ALL value when empty; each category and its parents are added by
			// object id.
			for (Tag tag = (Tag) categories.objectAtIndex(i); tag != null; tag = tag.parent()) {
				keyword(document, CATEGORIES, tag.objectID());
			}
		}
		NSArray groups = ct.userGroups();
		// Like views, an empty list gives ALL; unlike views and categories, tags and their parents
		// are added by guid.
		if (groups == null || groups.count() == 0) {
			keyword(document, SECURITY_TAGS, ALL);
		}
		for (int i = 0; groups != null && i < groups.count(); i++) {
			for (Tag tag = (Tag) groups.objectAtIndex(i); tag != null; tag = tag.parent()) {
				keyword(document, SECURITY_TAGS, tag.guid());
			}
		}
		date(document, DISPLAY_START_DATE, ct.displayStartDate());
		date(document, DISPLAY_END_DATE, ct.displayEndDate());
		date(document, DATE_ADDED, ct.contentRecordDateAdded());
		date(document, DATE_MODIFIED, ct.contentRecordDateModified());
		// Version 3.12 gives 3 * 100000 + 12 = 300012, so sorting by this number orders by major
		// then minor as long as minor stays below 100000; a missing part counts as 0.
		long version = (ct.majorVersion() == null ? 0L : ct.majorVersion().longValue()) * 100000L
				+ (ct.minorVersion() == null ? 0L : ct.minorVersion().longValue());
		document.add(new NumericDocValuesField(VERSION, version));
		// sortValue always adds a value, empty for null, so every entry has each sort field.
		sortValue(document, DOC_ID, ct.documentID());
		sortValue(document, MASTER_IDENTIFIERS, ct.indexMasterIdentifiers());
		sortValue(document, AUTHOR_NAME, ct.userName());
		sortValue(document, WORKFLOW_STEP, ct.workflowStep() == null ? null : ct.workflowStep().referenceKey());
		return document;
	}

	private static void indexDataForm(SurveyResults result) throws IOException {
		Survey survey = result.survey();
		// Results without a data form, or with no owner and no site, are skipped silently.
		if (survey == null) {
			return;
		}
		Site owner = survey.ownerSite();
		if (owner == null) {
			owner = result.site();
		}
		if (owner == null) {
			return;
		}
		Site repository = owner.rootParent();
		Document document = new Document();
		keyword(document, TYPE, DATAFORM);
		keyword(document, KEY, result.guid());
		document.add(new StringField(RECORDID, result.guid(), Field.Store.YES));
		keyword(document, SURVEY_ID, survey.guid());
		keyword(document, SURVEY_REF_KEY, survey.referenceKey());
		keyword(document, DOMAIN, repository.referenceKey());
		if (result.site() != null) {
			keyword(document, DOMAIN, result.site().referenceKey());
		}
		com.renrevia.model.Locale locale = (com.renrevia.model.Locale) result.valueForKey("locale");
		if (locale != null) {
			keyword(document, LOCALE, locale.localeCode());
		}
		NSArray details = result.surveyResultsDetails();
		for (int i = 0; details != null && i < details.count(); i++) {
			SurveyResultsDetails detail = (SurveyResultsDetails) details.objectAtIndex(i);
			if (detail.question() == null || detail.answer() == null) {
				continue;
			}
			// Field name from question and answer guids without dashes: question ab-cd and answer
			// ef-01 give sp:abcd_ef01.
			String field = SURVEY_PARAM_PREFIX + detail.question().guid().replace("-", "") + "_" + detail.answer().guid().replace("-", "");
			Integer number = detail.answer().numberValue();
			// Short text, long text and the answer's number, each included only when present,
			// joined with newlines; an answer with none of them gives an empty field.
			String value = join(detail.userAnswerText(), detail.userAnswerTextLong(), number == null ? null : String.valueOf(number));
			document.add(new TextField(field, value, Field.Store.NO));
		}
		// Keyed by the result guid, so writing a result again replaces its old entry.
		writer(repository.referenceKey()).updateDocument(new Term(KEY, result.guid()), document);
	}

	private static void keyword(Document document, String field, String value) {
		// A null value adds no field; values are indexed as one exact term and not stored.
		if (value != null) {
			document.add(new StringField(field, value, Field.Store.NO));
		}
	}

	private static void text(Document document, String field, String value) {
		// Analyzed into words, so partial-name queries match; not stored.
		if (value != null) {
			document.add(new TextField(field, value, Field.Store.NO));
		}
	}

	private static void date(Document document, String field, NSTimestamp value) {
		if (value != null) {
			// The same millisecond value goes to a point field for range queries and to doc values
			// for sorting.
			document.add(new LongPoint(field, value.getTime()));
			document.add(new NumericDocValuesField(field, value.getTime()));
		}
	}

	private static void sortValue(Document document, String field, String value) {
		// Lower-cased so sorting ignores case; stored under s_ plus the field name, apart from any
		// search field of the same name.
		document.add(new SortedDocValuesField(SORT_PREFIX + field, new BytesRef(value == null ? "" : value.toLowerCase())));
	}

	private static String join(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			// Null and empty parts are skipped so no blank lines appear: join("A", null, "", "B")
			// gives "A\nB", and all-empty input gives "".
			if (part != null && part.length() > 0) {
				if (sb.length() > 0) {
					sb.append('\n');
				}
				sb.append(part);
			}
		}
		return sb.toString();
	}

	private static List<String> strings(NSArray values) {
		List<String> result = new ArrayList<String>();
		// A null array gives an empty list; each non-null element becomes its String.valueOf form.
		for (int i = 0; values != null && i < values.count(); i++) {
			if (values.objectAtIndex(i) != null) {
				result.add(String.valueOf(values.objectAtIndex(i)));
			}
		}
		return result;
	}

	/**
	 * The readable text of the document XML: the markup (also HTML held escaped inside the XML)
	 * removed and entities resolved.
	 */
	static String plainText(String xml) {
		// A null document gives an empty string, so callers can index the result without checks.
		if (xml == null) {
			return "";
		}
		String text = xml;
		// Two passes: the first strips the XML markup and turns entities into characters, which
		// can expose escaped HTML, and the second strips that. "<p>&lt;b&gt;Hi&lt;/b&gt;</p>"
		// becomes "<b>Hi</b>" after the first pass and "Hi" after the second.
		for (int i = 0; i < 2; i++) {
			// CDATA wrappers are removed but their contents kept, so text inside them is indexed.
			text = text.replaceAll("(?s)<!\\[CDATA\\[(.*?)\\]\\]>", "$1");
			// Tags become a space, not nothing, so words on either side of a tag do not run
			// together.
			text = text.replaceAll("(?s)<[^>]*>", " ");
			text = StringEscapeUtils.unescapeHtml(text);
		}
		// Runs of spaces and tabs shrink to one space and each line break loses its surrounding
		// blanks, so line breaks survive for the body text.
		return text.replaceAll("[ \\t\\x0B\\f\\r]+", " ").replaceAll("\\s*\\n\\s*", "\n").trim();
	}

	/** Adds a text field for each element of the document XML, named by the element's path. */
	private static void xpathFields(Document document, String xml) {
		// Blank or null XML gives no xp: fields.
		if (xml == null || xml.trim().length() == 0) {
			return;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// A document with a DOCTYPE is rejected here; like any parse failure it is logged
			// below, and the entry is still written without xp: fields.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			org.w3c.dom.Document dom = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			Map<String, StringBuilder> values = new HashMap<String, StringBuilder>();
			// Paths start at the root element.
			collect(dom.getDocumentElement(), "", values);
			for (Map.Entry<String, StringBuilder> entry : values.entrySet()) {
				// Each path's collected text goes through plainText, so escaped HTML inside an
				// element is stripped as in the body.
				document.add(new TextField(XPATH_PREFIX + entry.getKey(), plainText(entry.getValue().toString()), Field.Store.NO));
			}
		}
		catch (Exception e) {
			logger.warn("The document XML could not be read for the attribute search", e);
		}
	}

	private static void collect(Element element, String parentPath, Map<String, StringBuilder> values) {
		// Tag names are lower-cased, so <Doc><Title> gives /doc/title, the same form xpathField
		// produces.
		String path = parentPath + "/" + element.getTagName().toLowerCase();
		StringBuilder own = new StringBuilder();
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				// Children are visited before the element's own text is stored; a child's text
				// goes to the child's path only, never to its parent's.
				collect((Element) child, path, values);
			}
			else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				own.append(child.getNodeValue());
			}
		}
		// Whitespace-only text is skipped, so elements that hold only child elements get no field.
		if (own.toString().trim().length() > 0) {
			StringBuilder value = values.get(path);
			if (value == null) {
				values.put(path, value = new StringBuilder());
			}
			// Repeated elements share one path: two Title elements with A and B give "A\nB\n"
			// under /doc/title.
			value.append(own).append('\n');
		}
	}

	/** The form of an attribute's xpath that names its index field. */
	static String xpathField(String xpath) {
		// A null xpath gives "xp:/"; surrounding blanks are trimmed and the path is lower-cased to
		// match collect.
		String path = xpath == null ? "" : xpath.trim().toLowerCase();
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		// Leading slashes are removed and exactly one put back, so "Doc/Title", "/Doc/Title" and
		// "//doc/title" all give "xp:/doc/title".
		return XPATH_PREFIX + "/" + path;
	}
}
