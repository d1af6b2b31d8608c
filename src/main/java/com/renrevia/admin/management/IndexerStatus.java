/*
 * Shows the search indexer's state on an admin page. The constructor gets a status key, then
 * `generateStatus` waits a second, fetches a status XML string from `LuceneIndexerConsumer` for
 * that key and parses it. The request being processed fills `jobID`, `jobType` and
 * `jobQueuedTime`, and each `queuedRequest` element becomes an `IndexingRequest` in `requests`.
 * `setWODisplayGroup` then pages `requests` for display. The `queuedJob*` accessors read whichever
 * request is held in `queuedRequest`, and they throw `NullPointerException` while it is null.
 */
package com.renrevia.admin.management;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.foundation.utilities.DatabaseContextDelegate;
import com.renrevia.foundation.xml.DOMHelper;
import com.renrevia.services.search.LuceneIndexerConsumer;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import org.apache.log4j.Logger;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IndexerStatus extends AdminHoverListPage {
	public static Logger logger = Logger.getLogger(IndexerStatus.class);

	public NSMutableArray requests = new NSMutableArray();

	public String jobID = null;

	public String jobType = null;

	public NSTimestamp jobQueuedTime = null;

	public int batchIndex = 1;

	public IndexingRequest queuedRequest = null;

	/**
	 * Key passed to `getIndexerStatus`; set only in the constructor.
	 */
	private String statusKey = null;

	/**
	 * Job-type codes matched against the method text of the status XML; any other code maps to an
	 * empty label.
	 */
	public static final int INDEX_RECORD = 1;

	public static final int DELETE_INDEXES_FOR_LOCALIZED_GUIDS = 2;

	public static final int DELETE_INDEXES_FOR_CONTENT_GUIDS = 3;

	public static final int CREATE_INDEX_FOR_SURVEY_RESULT_RECORD = 4;

	public static final int CREATE_INDEX_FOR_REPOSITORY = 5;

	public static final int CREATE_INDEX_FOR_CHANNEL = 6;

	public static final int CREATE_INDEX_FOR_SURVEY = 7;

	public static final int DELETE_INDEXES_FOR_GUIDS = 8;

	public static final int CREATE_INDEXES_FOR_ARRAY = 9;

	public NSMutableArray cacheArray = new NSMutableArray();

	public WORequest lastRequest = null;

	public IndexerStatus(WOContext context) {
		super(context);

		try {
			statusKey = DatabaseContextDelegate.newPrimaryKey();
		} catch (Throwable e) {
			logger.error(e, e);
			// If no new primary key can be made, the page's hash code stands in as the key so the
			// status fetch still runs.
			statusKey = String.valueOf(hashCode());
		}

		// Must run before `setWODisplayGroup`, which only loads objects when `requests` is already
		// non-empty.
		generateStatus();

		setWODisplayGroup();
	}

	public void setWODisplayGroup() {
		// Take the 'requests' and put them into a WODisplayGroup so that we
		// can use it within WORepetitions.

		if (dataDisplayGroup == null) {
			dataDisplayGroup = new WODisplayGroup();

		}

		dataDisplayGroup.setNumberOfObjectsPerBatch(20);

		// With no requests, neither the object array nor the batch index is set, so the group
		// keeps whatever it held before.
		if ((requests != null) && (requests.count() > 0)) {
			dataDisplayGroup.setObjectArray(requests);
			dataDisplayGroup.setCurrentBatchIndex(batchIndex);
		}

	}

	public void generateStatus() {
		// Wait until the indexer consumer can process the request and create a
		// response.

		try {
			// Fixed one-second pause; an interrupt only shortens it and is ignored, and the status
			// is fetched anyway.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		} // end of catch

		String xml = LuceneIndexerConsumer.getIndexerStatus(statusKey);

		// Null or blank XML leaves `jobID` null, so `isIdle` reports true, and `requests` stays
		// empty.
		if (xml != null && xml.trim().length() > 0) {
			try {
				Document doc = DOMHelper.stringToDocument(xml, false);

				jobID = DOMHelper
						.textForElement(
								"//indexerStatus/requestBeingProcessed/requestNumber",
								doc);
				jobType = getJobTypeFromString(DOMHelper.textForElement(
						"//indexerStatus/requestBeingProcessed/method", doc));
				jobQueuedTime = parseTimeStamp(DOMHelper.textForElement(
						"//indexerStatus/requestBeingProcessed/timeQueued",
						doc));

				// Get all the queued requests and add them to the requests
				// array
				NodeList nodes = doc.getElementsByTagName("queuedRequest");
				// If a `queuedRequest` lacks a `method`, `requestNumber` or `timeQueued` child,
				// `item(0)` is null and `getCharacterDataFromElement` throws. The catch below then
				// ends the loop, keeping only the requests added before it.
				for (int i = 0; i < nodes.getLength(); i++) {
					Element element = (Element) nodes.item(i);
					NodeList method = element.getElementsByTagName("method");
					Element methodString = (Element) method.item(0);
					NodeList requestNumber = element
							.getElementsByTagName("requestNumber");
					Element requestNumberString = (Element) requestNumber
							.item(0);
					NodeList timeQueued = element
							.getElementsByTagName("timeQueued");
					Element timeQueuedString = (Element) timeQueued.item(0);

					IndexingRequest queuedRequest = new IndexingRequest(
							getCharacterDataFromElement(methodString),
							getCharacterDataFromElement(requestNumberString),
							parseTimeStamp(getCharacterDataFromElement(timeQueuedString)));

					requests.addObject(queuedRequest);
				}

			} // end of try
			catch (Throwable e) {
				logger.error(e, e);
			} // end of catch

		} // end of if

	} // end of generateStatus

	/**
	 * A null or non-numeric code fails to parse and becomes -1, giving "". For example, "6" gives
	 * the channel label, while "12" or "abc" give "". Codes 2, 3 and 8 share the deleting label.
	 */
	private String getJobTypeFromString(String jobType) {
		int type = -1;
		String result = null;
		try {
			type = Integer.parseInt(jobType);
		} // end of try
		catch (Exception e) {
			type = -1;
		} // end of catch

		switch (type) {
		case IndexerStatus.INDEX_RECORD:
			result = getLocalizedResource("INDEXERSTATUS_INDEXINGRECORD");
			break;
		case IndexerStatus.DELETE_INDEXES_FOR_LOCALIZED_GUIDS:
			result = getLocalizedResource("INDEXERSTATUS_DELETING_OLD_INDEXES");
			break;
		case IndexerStatus.DELETE_INDEXES_FOR_CONTENT_GUIDS:
			result = getLocalizedResource("INDEXERSTATUS_DELETING_OLD_INDEXES");
			break;
		case IndexerStatus.CREATE_INDEX_FOR_SURVEY_RESULT_RECORD:
			result = getLocalizedResource("INDEXERSTATUS_INDEXING_SURVEY_RESULTS");
			break;
		case IndexerStatus.CREATE_INDEX_FOR_REPOSITORY:
			result = getLocalizedResource("INDEXERSTATUS_INDEXING_REPOSITORY");
			break;
		case IndexerStatus.CREATE_INDEX_FOR_CHANNEL:
			result = getLocalizedResource("INDEXERSTATUS_INDEXING_CHANNEL");
			break;
		case IndexerStatus.CREATE_INDEX_FOR_SURVEY:
			result = getLocalizedResource("INDEXERSTATUS_INDEXING_SURVEY");
			break;
		case IndexerStatus.DELETE_INDEXES_FOR_GUIDS:
			result = getLocalizedResource("INDEXERSTATUS_DELETING_OLD_INDEXES");
			break;
		case IndexerStatus.CREATE_INDEXES_FOR_ARRAY:
			result = getLocalizedResource("INDEXERSTATUS_INDEXING_BATCH_REQUEST");
			break;
		default:
			result = "";
			break;
		} // end of switch

		return result;
	} // end of getJobTypeFromString

	/**
	 * Only the first child is read, and only if it is character data such as text or CDATA. An
	 * element with no children, or whose first child is an element, yields "". Text split over
	 * several nodes returns just its first part.
	 */
	public static String getCharacterDataFromElement(Element e) {
		Node child = e.getFirstChild();
		if (child instanceof CharacterData) {
			CharacterData cd = (CharacterData) child;
			return cd.getData();
		} // end of if
		return "";
	}

	// This method will create the NSTimestamp object if the date can be parsed,
	// otherwise return the current time; a null timestamp gives null
	private NSTimestamp parseTimeStamp(String timeStamp) {
		NSTimestamp result = null;

		if (timeStamp != null) {
			try {
				// The text is taken as milliseconds since the epoch, so "0" is the epoch itself
				// and "60000" is one minute after it.
				result = new NSTimestamp(Long.parseLong(timeStamp));
			} catch (Exception e) {
				result = new NSTimestamp();
			}
		}

		return result;
	}

	public String queuedJobID() {
		// `queuedRequest` is not filled by this class, so it must be set before these accessors
		// are called.
		return queuedRequest.requestNumber;
	} // end of queuedJobID

	public String queuedJobType() {
		return getJobTypeFromString(queuedRequest.method);
	} // end of queuedJobType

	public NSTimestamp queuedJobQueuedTime() {
		return queuedRequest.timeQueued;
	} // end of queuedJobQueuedTime

	public WOComponent doneAction() {
		return pageWithName("SearchIndex");
	} // end of doneAction

	/**
	 * Idle is judged only by `jobID` being null, as after a missing or blank status string.
	 */
	public boolean isIdle() {
		return (this.jobID == null);
	} // end of isIdle

	/**
	 * One queued entry from the status XML; the page's accessors read its private fields directly,
	 * and the defaults are always overwritten by the constructor.
	 */
	private class IndexingRequest {
		private String method = "-1";
		private String requestNumber = "0";
		private NSTimestamp timeQueued = null;

		public IndexingRequest(String method, String requestNumber,
				NSTimestamp timeQueued) {
			super();
			this.method = method;
			this.requestNumber = requestNumber;
			this.timeQueued = timeQueued;
		}
	}

}
