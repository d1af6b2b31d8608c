/*
 * Fills, on request, a list of label and value rows describing a repository: getInfo lists its
 * keys, locales, views and content channels, and getTokens lists its replacement tokens in one
 * locale. The repository is chosen by setSiterefkey, and for tokens the locale by setLocale,
 * before either action runs. Each action clears the rows and works inside a lock on the EOFactory
 * action editing context, released in finally. An empty key, an unknown repository or locale, and
 * any exception are reported through errorText instead of being thrown.
 */
package com.renrevia.services.components;

import org.apache.log4j.Logger;

import com.renrevia.model.ContentChannel;
import com.renrevia.model.EOFactory;
import com.renrevia.model.Locale;
import com.renrevia.model.ReplacementTokens;
import com.renrevia.model.Site;
import com.webobjects.appserver.WOContext;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

/**
 * Shows, for an administrator, what a repository holds (getInfo) or its replacement tokens in a
 * locale (getTokens), as a list of label and value rows.
 */
public class RepositoryInfo extends BasePage {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(RepositoryInfo.class);

	private String siterefkey = null;
	private String localeCode = null;

	public String title = "";
	/** The rows shown: NSDictionary with "label" and "value". */
	public NSMutableArray rows = new NSMutableArray();
	public NSMutableDictionary row = null;
	public String errorText = null;

	public RepositoryInfo(WOContext context) {
		super(context);
	}

	public void setSiterefkey(String value) {
		// The key is trimmed and upper-cased before any lookup: " abc " becomes "ABC"; a key of
		// only spaces becomes empty and is rejected by site().
		siterefkey = value == null ? null : value.trim().toUpperCase();
	}

	public void setLocale(String value) {
		// The locale code is only trimmed, its case kept as given.
		localeCode = value == null ? null : value.trim();
	}

	private void addRow(String label, Object value) {
		NSMutableDictionary entry = new NSMutableDictionary();
		entry.setObjectForKey(label, "label");
		entry.setObjectForKey(value == null ? "" : value.toString(), "value");
		rows.addObject(entry);
	}

	private Site site(EOEditingContext ec) throws Exception {
		// Returns null with errorText set when the key is missing or no repository matches; both
		// callers then return at once, leaving the rows empty.
		if (siterefkey == null || siterefkey.length() == 0) {
			errorText = "No repository given (parameter site).";
			return null;
		}
		Site site = Site.parentSiteWithRefKey(ec, siterefkey);
		if (site == null) {
			errorText = "No repository " + siterefkey + ".";
		}
		return site;
	}

	/** Fills the rows with what the repository holds. */
	public void getInfo() {
		rows.removeAllObjects();
		// The title is set before the lookup so the page names the repository asked for even when
		// it is not found.
		title = "Repository " + (siterefkey == null ? "" : siterefkey);
		EOEditingContext ec = EOFactory.actionEditingContext();
		// The lock covers every read; the finally below releases it also on the early return and
		// on failure.
		EOFactory.lock(ec);
		try {
			Site site = site(ec);
			if (site == null) {
				return;
			}
			// The names of the repository, its views and its content channels are all taken in the
			// default locale; a null default locale gives an empty "Default locale" row.
			Locale locale = site.defaultLocale();
			addRow("Reference key", site.referenceKey());
			addRow("GUID", site.guid());
			addRow("Name", site.displayName(locale));
			addRow("Default locale", locale == null ? "" : locale.localeCode());
			NSArray locales = site.availableLocales();
			for (int i = 0; locales != null && i < locales.count(); i++) {
				addRow("Locale", ((Locale) locales.objectAtIndex(i)).localeCode());
			}
			NSArray children = site.allChildren();
			// A count row comes before one row per view, and a null list counts as 0; channels
			// below follow the same pattern.
			addRow("Views", children == null ? 0 : children.count());
			for (int i = 0; children != null && i < children.count(); i++) {
				Site child = (Site) children.objectAtIndex(i);
				addRow("View", child.referenceKey() + " - " + child.displayName(locale));
			}
			NSArray channels = site.contentChannelList();
			addRow("Content channels", channels == null ? 0 : channels.count());
			for (int i = 0; channels != null && i < channels.count(); i++) {
				ContentChannel channel = (ContentChannel) channels.objectAtIndex(i);
				addRow("Content channel", channel.referenceKey() + " - " + channel.name(locale));
			}
		}
		catch (Exception e) {
			logger.error("Unable to describe repository " + siterefkey, e);
			errorText = e.toString();
		}
		finally {
			EOFactory.unlock(ec);
		}
	}

	/** Fills the rows with the repository's replacement tokens and their text in the locale. */
	public void getTokens() {
		rows.removeAllObjects();
		title = "Tokens of repository " + (siterefkey == null ? "" : siterefkey) + " in " + (localeCode == null ? "" : localeCode);
		EOEditingContext ec = EOFactory.actionEditingContext();
		EOFactory.lock(ec);
		try {
			Site site = site(ec);
			if (site == null) {
				return;
			}
			// An empty or missing locale code falls back to the repository's default locale;
			// otherwise the code is looked up, and when neither gives a locale, errorText names
			// the code and no rows are added.
			Locale locale = localeCode == null || localeCode.length() == 0 ? site.defaultLocale() : Locale.localeForLocaleCode(ec, localeCode);
			if (locale == null) {
				errorText = "No locale " + localeCode + ".";
				return;
			}
			// Tokens are fetched by siteID equal to the repository's GUID; each becomes a row
			// labelled with its name, valued with its text in the chosen locale.
			NSArray tokens = EOUtilities.objectsMatchingKeyAndValue(ec, ReplacementTokens.eoEntityName(), "siteID", site.guid());
			for (int i = 0; tokens != null && i < tokens.count(); i++) {
				ReplacementTokens token = (ReplacementTokens) tokens.objectAtIndex(i);
				addRow(token.tokenName(), token.replacementText(locale));
			}
		}
		catch (Exception e) {
			logger.error("Unable to list the tokens of repository " + siterefkey, e);
			errorText = e.toString();
		}
		finally {
			EOFactory.unlock(ec);
		}
	}
}
