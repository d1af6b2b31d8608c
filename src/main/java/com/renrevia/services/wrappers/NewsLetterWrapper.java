package com.renrevia.services.wrappers;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.Locale;
import com.renrevia.model.NewsLetter;
import com.renrevia.model.Site;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

/**
 * Wraps a newsletter or channel alert while NewsLetterEdit creates or edits it: its name,
 * reference key, subject, sender, the addresses of its text and HTML message, its site and, for a
 * channel alert, the channels it reports on.
 */
public class NewsLetterWrapper extends EOBaseWrapper {

	private static final long serialVersionUID = 1L;

	private NewsLetter newsLetter;
	private final Locale locale;
	private final Site site;
	private String displayName = null;
	private String referenceKey = null;
	private String subject = null;
	private String fromEmail = null;
	private String textUrl = null;
	private String htmlUrl = null;
	private boolean isChannelAlert = false;
	private NSArray selectedSites = null;
	private NSArray selectedChannels = null;
	private NSArray availableSites = null;
	private NSArray availableChannels = null;

	/** Wraps the newsletter (null for a new one) edited in the locale, in the site. */
	public NewsLetterWrapper(NewsLetter newsLetter, Locale locale, Site site) {
		this.newsLetter = newsLetter;
		this.locale = locale;
		this.site = site;
		if (newsLetter != null) {
			displayName = newsLetter.name(locale);
			referenceKey = (String) newsLetter.valueForKey("referenceKey");
			subject = newsLetter.subject();
			fromEmail = newsLetter.fromEmail();
			textUrl = newsLetter.textUrl();
			htmlUrl = newsLetter.htmlUrl();
			isChannelAlert = isYes(newsLetter.valueForKey("channelAlert"));
			Site owner = (Site) newsLetter.valueForKey("ownerSite");
			selectedSites = (owner != null) ? new NSArray(owner) : NSArray.EmptyArray;
			selectedChannels = (NSArray) newsLetter.valueForKey("contentChannels");
		} else {
			selectedSites = (site != null) ? new NSArray(site) : NSArray.EmptyArray;
		}
	}

	public NewsLetter newsLetter() {
		return newsLetter;
	}

	public Locale locale() {
		return locale;
	}

	public String displayName() {
		return displayName;
	}

	public void setDisplayName(String value) {
		displayName = value;
	}

	public String referenceKey() {
		return referenceKey;
	}

	public void setReferenceKey(String value) {
		referenceKey = value;
	}

	public String subject() {
		return subject;
	}

	public void setSubject(String value) {
		subject = value;
	}

	public String fromEmail() {
		return fromEmail;
	}

	public void setFromEmail(String value) {
		fromEmail = value;
	}

	/** Address of the plain text message. */
	public String textUrl() {
		return textUrl;
	}

	public void setTextUrl(String value) {
		textUrl = value;
	}

	/** Address of the HTML message. */
	public String htmlUrl() {
		return htmlUrl;
	}

	public void setHtmlUrl(String value) {
		htmlUrl = value;
	}

	public boolean isChannelAlert() {
		return isChannelAlert;
	}

	public void setIsChannelAlert(boolean value) {
		isChannelAlert = value;
	}

	/** The site the newsletter belongs to (the first selected). */
	public NSArray selectedSites() {
		return selectedSites;
	}

	public void setSelectedSites(NSArray value) {
		selectedSites = value;
	}

	/** The site the newsletter is stored in: the first selected one, else the site it is edited in. */
	public Site ownerSite() {
		return (selectedSites != null && selectedSites.count() > 0) ? (Site) selectedSites.objectAtIndex(0) : site;
	}

	/** The channels a channel alert reports on. */
	public NSArray selectedChannels() {
		return selectedChannels;
	}

	public void setSelectedChannels(NSArray value) {
		selectedChannels = value;
	}

	/** The sites the page offers. */
	public NSArray availableSites() {
		return availableSites;
	}

	public void setAvailableSites(NSArray value) {
		availableSites = value;
	}

	/** The channels the page offers (channel alerts). */
	public NSArray availableChannels() {
		return availableChannels;
	}

	public void setAvailableChannels(NSArray value) {
		availableChannels = value;
	}

	/** Writes the newsletter into the editing context; a new one is inserted. The caller commits. */
	public void doSave(EOEditingContext ec) throws CVDatabaseException {
		try {
			if (newsLetter == null) {
				newsLetter = new NewsLetter();
				ec.insertObject(newsLetter);
			}
			newsLetter.takeValueForKey(ownerSite(), "ownerSite");
			newsLetter.setDisplayName(locale, trimmed(displayName));
			newsLetter.takeValueForKey(trimmed(referenceKey), "referenceKey");
			newsLetter.takeValueForKey(trimmed(subject), "subject");
			newsLetter.takeValueForKey(trimmed(fromEmail), "fromEmail");
			newsLetter.takeValueForKey(trimmed(textUrl), "textUrl");
			newsLetter.takeValueForKey(trimmed(htmlUrl), "htmlUrl");
			newsLetter.takeValueForKey(isChannelAlert ? AbstractEO.yes() : AbstractEO.no(), "channelAlert");
			syncToMany(newsLetter, "contentChannels", isChannelAlert ? selectedChannels : NSArray.EmptyArray);
		} catch (Throwable e) {
			CVDatabaseException exception = new CVDatabaseException(e);
			exception.appendLogInfo("NewsLetterWrapper.doSave() unable to save newsletter " + referenceKey);
			throw exception;
		}
	}
}
