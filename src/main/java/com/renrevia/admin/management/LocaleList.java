/*
 * Builds the locale list page by loading the inactive and active locales, sorting each by code and
 * then description, and offering per-row values for display. editLocale and addLocale open
 * LocaleDetail with its mode and locale already set.
 */
package com.renrevia.admin.management;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.model.Locale;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;

/**
 * This class contains the list information related to the locale. It provides the list of
 * active & inactive locales.
 * 
 */
public class LocaleList extends AdminHoverListPage implements INavigationForm {

	/**
	 * Holds the inactive locales only; locale is its current row.
	 */
	protected NSArray localeList;

	protected Locale locale;

	/**
	 * Current row of activeLocales; groupName and isGroupDefault read it, so it must be set before
	 * they are called.
	 */
	protected Locale activeLocale;

	protected NSArray activeLocales;

	public LocaleList(WOContext context) {
		super(context);
		this.localeList = Locale.inactiveLocales(defaultEditingContext());
		this.activeLocales = Locale.activeLocales(defaultEditingContext());

		EOSortOrdering sort1 = null;
		EOSortOrdering sort2 = null;

		if (this.localeList != null) {
			sort1 = EOSortOrdering.sortOrderingWithKey("localeCode",
					EOSortOrdering.CompareAscending);
			sort2 = EOSortOrdering.sortOrderingWithKey("localeDesc",
					EOSortOrdering.CompareAscending);
			// Sorted by code ascending, with description breaking ties between equal codes.
			localeList = EOSortOrdering.sortedArrayUsingKeyOrderArray(this.localeList, new NSArray(
					new java.lang.Object[] { sort1, sort2 }));
		}

		if (this.activeLocales != null) {
			sort1 = EOSortOrdering.sortOrderingWithKey("localeCode",
					EOSortOrdering.CompareAscending);
			sort2 = EOSortOrdering.sortOrderingWithKey("localeDesc",
					EOSortOrdering.CompareAscending);
			activeLocales = EOSortOrdering.sortedArrayUsingKeyOrderArray(this.activeLocales,
					new NSArray(new java.lang.Object[] { sort1, sort2 }));
		}
	}

	/**
	 * Returns the code up to its first "_", or else its first "-", but only when that separator
	 * comes after position 1. For example, "en_US" gives "en" and "zh-Hans" gives "zh", while
	 * "x_y" stays whole and a null code gives null.
	 */
	public String groupName() {
		String groupName = activeLocale.localeCode();
		if (groupName != null && groupName.indexOf("_") > 1) {
			groupName = groupName.substring(0, groupName.indexOf("_"));
		} else if (groupName != null && groupName.indexOf("-") > 1) {
			groupName = groupName.substring(0, groupName.indexOf("-"));
		}
		return groupName;
	}

	public String isGroupDefault() {
		String result = "";
		// The text is localized, so the page shows yes or no in the session's language.
		if (this.activeLocale.isGroupDefault()) {
			result = this.getLocalizedResource("SITEWIDE_YES");
		} else {
			result = this.getLocalizedResource("SITEWIDE_NO");
		}
		return result;
	}

	public Locale getLocale() {
		return this.locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public NSArray getLocaleList() {
		return this.localeList;
	}

	public void setLocaleList(NSArray localeList) {
		this.localeList = localeList;
	}

	/**
	 * Opens the detail page in edit mode for the chosen row, trying an inactive row first and then
	 * an active one; returns null when neither is set.
	 */
	public WOComponent editLocale() {
		WOComponent nextPage = null;

		nextPage = pageWithName("LocaleDetail");
		if (this.locale != null) {
			((LocaleDetail) nextPage).setMode(LocaleDetail.EDIT);
			((LocaleDetail) nextPage).setLocale(this.locale);
		} else if (this.activeLocale != null) {
			((LocaleDetail) nextPage).setMode(LocaleDetail.EDIT);
			((LocaleDetail) nextPage).setLocale(this.activeLocale);
		} else {
			nextPage = null;
		}
		return nextPage;
	}

	public Locale getActiveLocale() {
		return activeLocale;
	}

	public void setActiveLocale(Locale activeLocale) {
		this.activeLocale = activeLocale;
	}

	public NSArray getActiveLocales() {
		return activeLocales;
	}

	public void setActiveLocales(NSArray activeLocales) {
		this.activeLocales = activeLocales;
	}

	/**
	 * Opens a blank detail page in add mode; setLocale(null) fills in the default encoding and
	 * formats.
	 */
	public WOComponent addLocale() {
		WOComponent nextPage = null;

		nextPage = pageWithName("LocaleDetail");
		((LocaleDetail) nextPage).setMode(LocaleDetail.ADD);
		((LocaleDetail) nextPage).setLocale(null);
		return nextPage;
	}

	/**
	 * Only the "addLocale" action is handled; any other or null action gives null.
	 */
	public WOComponent processForm(String actionChoice) {
		WOComponent nextPage = null;
		if ((actionChoice != null)) {
			if (actionChoice.equals("addLocale")) {
				nextPage = addLocale();
			}
		}

		return nextPage;
	}
}
