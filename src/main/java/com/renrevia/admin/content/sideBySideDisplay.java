/*
 * A WebObjects admin page that shows a content item's current revision beside an older revision
 * with the same content and locale. The caller supplies the current wrapper with useWrapper, the
 * older ContentText with setOlderContentText and a return page with setPreviousPage, then calls
 * doScan so that cloned copies of both DOM documents are token-scanned for display. The has and
 * list methods fill per-side caches of views, categories and user groups on first use: older
 * values come from a ContentTextXmlParser and current values from the wrapper. processForm sends
 * each form action to one of three handlers.
 */
package com.renrevia.admin.content;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.ContentText;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.model.Tag;
import com.renrevia.model.XMLSchemaAttribute;
import com.renrevia.services.application.TokenScanner;
import com.renrevia.services.wrappers.ContentTextXmlParser;
import com.renrevia.services.wrappers.ContentWrapper;
import com.renrevia.services.wrappers.EOBaseWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import org.w3c.dom.Document;

public class sideBySideDisplay extends AdminBasePage implements INavigationForm {
	public Document newDocument = null;
	public Document oldDocument = null;
	/**
	 * Filled by doScan with token-scanned deep copies, or with the unscanned originals if scanning
	 * fails.
	 */
	public Document clonedNewDocument = null;
	public Document clonedOldDocument = null;
	public Document newMetaDocument = null;
	public Document oldMetaDocument = null;
	public ContentWrapper contentWrapper;
	/**
	 * Created up front so setOlderContentText and the older-side getters have a wrapper to use
	 * even before a revision is chosen.
	 */
	public ContentWrapper oldContentWrapper = new ContentWrapper();
	private WOComponent previousPage = null;

	public ContentText iteratorForRevision = null;

	/**
	 * The revision picked on the form; revisionChanged and compareChanges pass it on to the page
	 * they build.
	 */
	public ContentText requestedRevision = null;
	public NSArray oldViews = null;
	public NSArray views = null;
	public NSArray oldCats = null;
	public NSArray cats = null;

	public NSArray oldUserGroups = null;
	public NSArray userGroups = null;

	public Site oldView = null;
	public Site view = null;
	public Tag tag = null;
	
	public sideBySideDisplay(WOContext context) {
		super(context);
	}

	/**
	 * Only a ContentWrapper is stored; any other wrapper type leaves contentWrapper and
	 * newDocument as they were, and exceptions are logged, not thrown.
	 */
	public void useWrapper(EOBaseWrapper value) {
		try {
			if (value instanceof ContentWrapper) {
				contentWrapper = (ContentWrapper) value;
				newDocument = contentWrapper.document();
			}
		} catch (Exception e) {
			ExceptionLogWriter.logException(e, "sideBySideDisplay.useWrapper() value=" + value);
		}
	}

	/**
	 * A null value leaves oldDocument null, so a later doScan fails on the clone and falls back to
	 * null scanned documents.
	 */
	public void setOlderContentText(ContentText value) {
		try {
			if (value != null) {
				oldContentWrapper.setContentText(value);
				oldDocument = oldContentWrapper.document();
			}
		} catch (Exception e) {
			logger.error(e,e);
		}
	}

	  /**
	   * Returns null when the wrapper has no schema owner or the lookup of the "RESPONSE" root
	   * attribute throws.
	   */
	  public XMLSchemaAttribute rootSA(){
	    XMLSchemaAttribute rootSA = null;
	    try {
	    	if(contentWrapper.schemaOwner() != null )
	    	  rootSA = XMLSchemaAttribute.rootAttributeForSchemaTypeAndOwner(super.defaultEditingContext() ,"RESPONSE", contentWrapper.schemaOwner());
	    } catch(Exception e) {
	      ExceptionLogWriter.logException(e,"sideBySideDisplay.rootSA()");
	    }
	    return rootSA;
	  }

	public void setPreviousPage(WOComponent component) {
		previousPage = component;
	}

	/**
	 * Builds "major.minor" from the current text, e.g. major 2 and minor 10 give "2.10";
	 * revisionList matches history entries against this string.
	 */
	public String getCurrentVersion() {
		String currentVersion = contentWrapper.contentText().majorVersion().intValue() + "." + contentWrapper.contentText().minorVersion().intValue();
		return currentVersion;
	}
	public String getLocaleForCurrentCT() {
		String localeName = "";
		try {
			localeName = contentWrapper.contentText().locale().localeDesc();
		} catch (Exception e) {
			localeName = "";
		}
		return localeName;
	}

	public String getLocaleForOlderCT() {
		String localeName = "";
		try {
			localeName = oldContentWrapper.contentText().locale().localeDesc();
		} catch (Exception e) {
			localeName = "";
		}
		return localeName;
	}

	/**
	 * Formats the revision being iterated the same way, or returns an empty string when there is
	 * none.
	 */
	public String getRevisionName() {
		String revisionName = "";
		ContentText ct = iteratorForRevision;
		if (ct != null) {
			revisionName = ct.majorVersion().intValue() + "." + ct.minorVersion().intValue();
		}
		return revisionName;
	}

	/**
	 * Works on a mutable copy of the history and removes every entry whose version string equals
	 * the current one; null or empty history is returned unchanged.
	 */
	public NSArray revisionList() {
		// History without the current version
		NSArray contentHistory = getContentHistory();
		NSMutableArray temp;
		if (contentHistory != null && contentHistory.count() >= 1) {
			temp = new NSMutableArray(contentHistory);
			String curVersion = getCurrentVersion();
			String version;
			
			for (int i = 0; i < temp.count(); i++) {
				version = ((ContentText)temp.objectAtIndex(i)).majorVersion().intValue() +"."+((ContentText)temp.objectAtIndex(i)).minorVersion().intValue();
				if (curVersion.equalsIgnoreCase(version))
					temp.removeObjectAtIndex(i--);
			}
			contentHistory = temp;
		}
		return contentHistory;
	}
	
	/**
	 * Fetches every ContentText with the same content guid and locale guid as the current text,
	 * then sorts newest first by major version, minor version and date added.
	 */
	public NSArray getContentHistory() {
		NSArray history = null;

		NSMutableArray args = new NSMutableArray();
		try {
			args.addObject(AbstractEO.equalsQualifier(ContentText.contentIDNonClassKey(), contentWrapper.contentText().content().guid()));
			args.addObject(AbstractEO.equalsQualifier(ContentText.localeIDKey(), contentWrapper.contentText().locale().guid()));
			EOAndQualifier qualifierToUse = new EOAndQualifier(args);
			history = AbstractEO.fetchWithQualifier(defaultEditingContext(), ContentText.eoEntityName(), qualifierToUse);
			if (history == null)
				return history;

			Object[] order_list = new Object[] {
				EOSortOrdering.sortOrderingWithKey(ContentText.majorVersionKey(), EOSortOrdering.CompareCaseInsensitiveDescending), 
				EOSortOrdering.sortOrderingWithKey("minorVersion", EOSortOrdering.CompareCaseInsensitiveDescending),
				EOSortOrdering.sortOrderingWithKey("dateAdded", EOSortOrdering.CompareCaseInsensitiveDescending) };
			return EOSortOrdering.sortedArrayUsingKeyOrderArray(history, new NSArray(order_list));
		} catch (Exception e) {
			logger.error(e,e);
		}
		// Reached only after an exception, returning null if the fetch failed or the unsorted rows
		// if sorting failed.
		return history;

	}

	/**
	 * Builds a new page instead of changing this one, so the lazy caches start empty for the newly
	 * chosen revision. Both documents must be set before doScan, which clones them. If a step
	 * throws, the page built so far, or null, is returned.
	 */
	public WOComponent revisionChanged() {
		WOComponent nextPage = null;
		try {
			nextPage = pageWithName("sideBySideDisplay");
			((sideBySideDisplay) nextPage).useWrapper(contentWrapper);
			((sideBySideDisplay) nextPage).setOlderContentText(requestedRevision);
			((sideBySideDisplay) nextPage).setPreviousPage(previousPage);
			((sideBySideDisplay) nextPage).requestedRevision = requestedRevision;
			((sideBySideDisplay) nextPage).doScan();
		} catch (Exception e) {
			logger.error(e,e);
		}
		return nextPage;
	}

	public WOComponent cancelAction() {
		return previousPage;
	}

	/**
	 * Parses the older text's views once; an empty result is cached, but a null result leaves
	 * oldViews null, so parsing is tried again on the next call.
	 */
	public boolean oldHasViews() {
		if (oldViews == null) {
			ContentText older = oldContentWrapper.contentText();
			ContentTextXmlParser parser = getXmlParser(older);
			if (parser != null) {
				try {
					oldViews = parser.getViews();
				} catch (Exception e) {
					logger.error(e,e);
				}
			}
		}
		return oldViews != null && oldViews.count() > 0;
	}

	/**
	 * Uses the older wrapper's locale for the view currently bound to oldView.
	 */
	public String oldViewName() {
		return oldView.displayName(oldContentWrapper.locale());
	}

	/**
	 * Caches the older categories in oldCats so later calls skip the parser.
	 */
	public boolean oldHasCats() {
		if (oldCats == null)
			oldCats = oldCategories();
		return oldCats != null && oldCats.count() > 0;
	}

	public NSArray oldCategories() {
		NSArray results = oldCats;
		if(results == null)
			results = getTags(true, false, true);
		return results;
	}

	/**
	 * Like oldHasCats, but for user groups.
	 */
	public boolean oldHasUserGroups() {
		if (oldUserGroups == null) {
			oldUserGroups = oldUserGroups();
		}
		return oldUserGroups != null && oldUserGroups.count() > 0;
	}

	public NSArray oldUserGroups() {
		NSArray results = oldUserGroups;
		if(results == null)
			results = getTags(false, true, true);
		return results;
	}

	public boolean hasViews() {
		if (views == null) {
			views = getSites();
		}
		return views != null && views.count() > 0;
	}

	public String viewName() {
		return view.displayName(contentWrapper.locale());
	}

	/**
	 * Returns an empty array when there is no wrapper; otherwise returns the wrapper's sites in
	 * their own order, in a mutable copy when there are any, and the wrapper's own result when it
	 * is null or empty.
	 */
	public NSArray getSites() {
		NSArray ret = new NSArray();
		if (contentWrapper != null) {
			ret = contentWrapper.sites();
			if (ret != null && ret.count() > 0) {
				NSMutableArray nsm = new NSMutableArray(ret);
				int x = nsm.count();
				Site site;
				while (x > 0) {
					site = (Site)contentWrapper.sites().objectAtIndex(--x);
				}
				ret = nsm;
			}
		}

		return ret;
	}

	/**
	 * Caches the current side's category tags in cats on first call.
	 */
	public boolean hasCats() {
		if (cats == null)
			cats = categories();
		return cats != null && cats.count() > 0;
	}

	public NSArray categories() {
		NSArray results = cats;
		if(results == null)
			results = getTags(true, false, false);
		return results;
	}

	public boolean hasUserGroups() {
		if (userGroups == null)
			userGroups = userGroups();
		return userGroups != null && userGroups.count() > 0;
	}

	public NSArray userGroups() {
		NSArray results = userGroups;
		if(results == null)
			results = getTags(false, true, false);
		return results;
	}

	/**
	 * Categories win when both flags are set, and null comes back when neither is. The older side
	 * reads from the parser and the current side from the wrapper, but the parser is always built
	 * first, so if it cannot be created both sides get null.
	 */
	public NSArray getTags(boolean getCategories, boolean getUserGroups, boolean olderRequested) {
		ContentWrapper cWrapper = contentWrapper;
		ContentText older = oldContentWrapper.contentText();
		NSArray currentTags = null;
		ContentTextXmlParser parser = getXmlParser(older);
		if (parser != null) {
			try {
				if (getCategories) {
					if (olderRequested) {
						currentTags = parser.getCategories();
					} else {
						currentTags = cWrapper.selectedCategoryTags();
					}
				} else if (getUserGroups) {
					if (olderRequested) {
						currentTags = parser.getUserGroups();
					} else {
						currentTags = fetchUserGroups();
					}
				}
			} catch (Exception e) {
				logger.error(e,e);
			}
		}
		return currentTags;
	}

	/**
	 * Uses the current text's locale, falling back to the session's active locale when there is no
	 * wrapper, text or locale.
	 */
	public String tagName() {
		Locale contentLocale = null;
		if (contentWrapper != null && contentWrapper.contentText() != null) {
			contentLocale = contentWrapper.contentText().locale();
		}
		if (contentLocale == null) {
			contentLocale = super.activeLocale();
		}
		return tag.displayName(contentLocale);
	}

	/**
	 * Keeps each selected security tag except the null security tag; returns an empty array when
	 * there is no wrapper or no selection.
	 */
	public NSArray fetchUserGroups() {
		NSMutableArray tmp = new NSMutableArray();

		if (contentWrapper != null && contentWrapper.selectedSecurityTags() != null) {

			for (int i = 0; i < contentWrapper.selectedSecurityTags().count(); i++) {

				if (!((Tag) contentWrapper.selectedSecurityTags().objectAtIndex(i)).isNullSecurityTag()) {
					tmp.addObject(((Tag) contentWrapper.selectedSecurityTags().objectAtIndex(i)));
				}
			}
		}

		return tmp;
	}

	/**
	 * Returns null when construction throws, which the callers treat as no data for that side.
	 */
	public ContentTextXmlParser getXmlParser(ContentText older) {
		ContentTextXmlParser xmlParser = null;
		try {
			xmlParser = new ContentTextXmlParser(defaultEditingContext(), cvSession().stagingConnectionInfo(), older, cvSession().activeSite());
		} catch (Exception e) {
			logger.error(e,e);
		}
		return xmlParser;
	}

	/**
	 * The page returned by compareVersions replaces the first one and is then cast to
	 * ContentReview, so that call is expected to return a ContentReview. On an exception the page
	 * built so far, or null, is returned.
	 */
	public WOComponent compareChanges() {
		WOComponent nextPage = null;

		try {
			nextPage = pageWithName("ContentReview");
			((ContentReview) nextPage).useWrapper(contentWrapper);
			nextPage = ((ContentReview) nextPage).compareVersions(requestedRevision);
			((ContentReview) nextPage).setRetPage(previousPage);
			((ContentReview) nextPage).requestedRevision = requestedRevision;

		} catch (Exception e) {
			logger.error(e,e);
		}

		return nextPage;
	}

	/**
	 * Deep clones keep token scanning from changing the wrappers' own documents; any failure,
	 * including a missing document, sets both clones back to the originals.
	 */
	public void doScan() {
		try {
			clonedNewDocument = (Document) newDocument.cloneNode(true);
			clonedOldDocument = (Document) oldDocument.cloneNode(true);
			TokenScanner tokenScanner = getTokenScanner();
			clonedNewDocument = tokenScanner.scanForTokens(clonedNewDocument);
			clonedOldDocument = tokenScanner.scanForTokens(clonedOldDocument);

		} catch(Exception e) {
			logger.error(e,e);
			clonedNewDocument = newDocument;
			clonedOldDocument = oldDocument;
		}


	}

	/**
	 * Trims the action and compares it in upper case, so " cancelAction " matches; a null or
	 * unknown action returns null.
	 */
	public WOComponent processForm(String actionChoice) {
		WOComponent nextPage = null;

		if (actionChoice != null) {
			if (actionChoice.trim().toUpperCase().equals("REVISIONCHANGED")) {
				nextPage = revisionChanged();
			} else if (actionChoice.trim().toUpperCase().equals("COMPARECHANGES")) {
				nextPage = compareChanges();
			} else if (actionChoice.trim().toUpperCase().equals("CANCELACTION")) {
				nextPage = cancelAction();
			}
		}
		return (nextPage);
	}
}
