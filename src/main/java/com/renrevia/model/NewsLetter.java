package com.renrevia.model;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVSystemException;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;
import java.io.InputStream;
import java.net.URL;

/**
 * A newsletter or channel alert of a repository: its bodies are fetched from two URLs (text and HTML) when it is
 * sent, and it goes to the users subscribed through a newsletter form (survey) of the repository.
 */
public class NewsLetter extends AbstractResourceOwner {

	public static String eoEntityName() {
		return "NewsLetter";
	}

	protected String resourcesKey() {
		return "resources";
	}

	protected AbstractLocaleResource newResource() {
		return new NewsLetterResource();
	}

	protected String[] joinedRelationshipKeys() {
		return new String[] { "surveys", "contentChannels" };
	}

	public String subject() {
		return (String) storedValueForKey("subject");
	}

	public String fromEmail() {
		return (String) storedValueForKey("fromEmail");
	}

	public String textUrl() {
		return (String) storedValueForKey("textUrl");
	}

	public String htmlUrl() {
		return (String) storedValueForKey("htmlUrl");
	}

	public NSTimestamp dateLastSent() {
		return (NSTimestamp) storedValueForKey("dateLastSent");
	}

	public void setDateLastSent(NSTimestamp value) {
		takeStoredValueForKey(value, "dateLastSent");
	}

	private static String read(String url) throws CVSystemException {
		try {
			InputStream in = new URL(url.trim()).openStream();
			try {
				return new String(in.readAllBytes(), "UTF-8");
			} finally {
				in.close();
			}
		} catch (java.io.IOException e) {
			throw new CVSystemException("Unable to read the newsletter body at " + url + ": " + e.getMessage());
		}
	}

	/** The plain-text body: the page at the text URL. */
	public String resolvePlainTextMessage() throws CVSystemException {
		return read(textUrl());
	}

	/** The HTML body: the page at the HTML URL. */
	public String resolveHtmlMessage() throws CVSystemException {
		return read(htmlUrl());
	}

	private static NSArray fetchAssigned(EOEditingContext ec, Locale locale, NSArray sites, boolean channelAlerts) throws CVDatabaseException {
		return fetchAssigned(ec, locale, sites, channelAlerts, true);
	}

	private static NSArray fetchAssigned(EOEditingContext ec, Locale locale, NSArray sites, boolean channelAlerts, boolean sorted) throws CVDatabaseException {
		try {
			NSMutableArray or = new NSMutableArray();
			for (int i = 0; sites != null && i < sites.count(); i++)
				or.addObject(equalsQualifier("ownerSite", sites.objectAtIndex(i)));
			NSMutableArray letters = new NSMutableArray(fetchWithQualifier(ec, eoEntityName(),
					and(new EOOrQualifier(or), equalsQualifier("channelAlert", channelAlerts ? yes() : no()))));
			if (sorted)
				DiscussionBoard.sortByName(letters, locale);
			return letters;
		} catch (RuntimeException e) {
			throw new CVDatabaseException("Unable to fetch newsletters", e);
		}
	}

	/** The newsletters (not channel alerts) of the repositories; sorted: by name in the locale. */
	public static NSArray newsLettersAssignedToSitesInLocale(EOEditingContext ec, Locale locale, NSArray sites, boolean sorted) throws CVDatabaseException {
		return fetchAssigned(ec, locale, sites, false, sorted);
	}

	public static NSArray channelAlertsAssignedToSitesInLocale(EOEditingContext ec, Locale locale, NSArray sites, boolean sorted) throws CVDatabaseException {
		return fetchAssigned(ec, locale, sites, true, sorted);
	}


	/** The newsletters (or channel alerts) of the repositories linked to the survey (form); all of them when not linkedOnly. */
	public static NSArray newsLettersAssignedToSurveyAndSitesInLocale(EOEditingContext ec, Locale locale, NSArray sites, Survey survey, boolean linkedOnly,
			boolean channelAlerts) throws CVDatabaseException {
		NSArray letters = fetchAssigned(ec, locale, sites, channelAlerts);
		if (!linkedOnly)
			return letters;
		NSMutableArray result = new NSMutableArray();
		for (int i = 0; i < letters.count(); i++) {
			NSArray surveys = (NSArray) ((NewsLetter) letters.objectAtIndex(i)).storedValueForKey("surveys");
			if (surveys != null && surveys.containsObject(survey))
				result.addObject(letters.objectAtIndex(i));
		}
		return result;
	}

	/** The newsletter (or, with channelAlerts, channel alert) of the repository with the reference key, or null. */
	public static NewsLetter newsLetterForRefKey(EOEditingContext ec, Site site, String referenceKey, boolean channelAlerts) throws CVDatabaseException {
		try {
			NSArray found = fetchWithQualifier(ec, eoEntityName(), and(equalsQualifier("ownerSite", site), equalsQualifier("referenceKey", referenceKey),
					equalsQualifier("channelAlert", channelAlerts ? yes() : no())), 1);
			return found.count() > 0 ? (NewsLetter) found.objectAtIndex(0) : null;
		} catch (RuntimeException e) {
			throw new CVDatabaseException("Unable to fetch the newsletter " + referenceKey, e);
		}
	}
}
