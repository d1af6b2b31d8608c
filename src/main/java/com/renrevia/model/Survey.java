/*
 * Wraps a survey template record with accessors and the queries that find templates by site, type,
 * name, reference key and user privilege. Its localized names live in SurveyResource rows, which
 * the inherited resource handling reaches through resourcesKey and newResource. Site and type
 * queries go through fetchByName, which fetches, sorts by localized name and turns a runtime
 * failure into a CVDatabaseException. Privilege checks go through userHasPrivilege, which walks
 * the user's security roles and their survey privileges, looking for one on this same survey with
 * a matching system value.
 */
package com.renrevia.model;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

/**
 * A survey template of a repository: a survey, user form, rating, newsletter form or channel alert form (its type,
 * a SURVEY_TYPE lookup code), with its questions, results and the privileges roles can have on it.
 */
public class Survey extends AbstractResourceOwner {

	public static String eoEntityName() {
		return "Survey";
	}

	protected String resourcesKey() {
		return "resources";
	}

	/**
	 * Creates the per-locale name row used for this entity; questions and answers return their own
	 * resource classes.
	 */
	protected AbstractLocaleResource newResource() {
		return new SurveyResource();
	}

	/**
	 * Tells the base class which relationships a survey owns: its names, questions, privileges and
	 * results.
	 */
	protected String[] ownedRelationshipKeys() {
		return new String[] { resourcesKey(), "surveyQuestionList", "surveyPrivileges", "results" };
	}

	public String referenceKey() {
		return (String) storedValueForKey("referenceKey");
	}

	public void setReferenceKey(String value) {
		takeStoredValueForKey(value, "referenceKey");
	}

	public Integer ratingType() {
		return (Integer) storedValueForKey("ratingType");
	}

	public void setPublished(String value) {
		takeStoredValueForKey(value, "published");
	}

	public void setAllowMultipleRetakes(String value) {
		takeStoredValueForKey(value, "allowMultipleRetakes");
	}

	public void setEmailContent(String value) {
		takeStoredValueForKey(value, "emailContent");
	}

	public NSTimestamp displayStartDate() {
		return (NSTimestamp) storedValueForKey("displayStartDate");
	}

	public NSTimestamp displayEndDate() {
		return (NSTimestamp) storedValueForKey("displayEndDate");
	}

	public void setDisplayStartDate(NSTimestamp value) {
		takeStoredValueForKey(value, "displayStartDate");
	}

	public void setDisplayEndDate(NSTimestamp value) {
		takeStoredValueForKey(value, "displayEndDate");
	}

	/**
	 * Backed by the reverseRatingOrder key, which is read and written through the inherited yes/no
	 * helpers.
	 */
	public boolean isRatingReverseOrder() {
		return isYes("reverseRatingOrder");
	}

	public void setReverseRatingOrder(boolean value) {
		setYes(value, "reverseRatingOrder");
	}

	public Site ownerSite() {
		return (Site) storedValueForKey("ownerSite");
	}

	public static String ownerSiteKey() {
		return "ownerSite";
	}

	public LookupCode surveyType() {
		return (LookupCode) storedValueForKey("surveyType");
	}

	public static String surveyTypeKey() {
		return "surveyType";
	}

	public static String userKey() {
		return "user";
	}

	public NSArray<SurveyQuestion> surveyQuestionList() {
		return (NSArray<SurveyQuestion>) storedValueForKey("surveyQuestionList");
	}

	public NSArray surveyPrivileges() {
		return (NSArray) storedValueForKey("surveyPrivileges");
	}

	/**
	 * Builds an OR with one equality test per value; a null array gives an OR with no parts.
	 */
	private static EOQualifier in(String key, NSArray values) {
		NSMutableArray or = new NSMutableArray();
		for (int i = 0; values != null && i < values.count(); i++)
			or.addObject(equalsQualifier(key, values.objectAtIndex(i)));
		return new EOOrQualifier(or);
	}

	public void setIsPublished(boolean value) {
		setYes(value, "published");
	}

	public void setRatingType(int value) {
		takeStoredValueForKey(Integer.valueOf(value), "ratingType");
	}

	/**
	 * Compares the type's system value, not its display text; a survey with no type matches
	 * nothing.
	 */
	private boolean hasType(String systemValue) {
		LookupCode type = surveyType();
		return type != null && systemValue.equals(type.systemValue());
	}

	public boolean isRating() {
		return hasType("RATING");
	}

	public boolean isNewsLetterForm() {
		return hasType("NEWSLETTERFORM");
	}

	public boolean isChannelAlertForm() {
		return hasType("CHANNELALERTFORM");
	}

	/** The questions in their sort order. */
	public NSArray sortedQuestions() {
		// Sorts in memory by sortOrder, ascending, without running a new fetch.
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(surveyQuestionList(),
				new NSArray(EOSortOrdering.sortOrderingWithKey("sortOrder", EOSortOrdering.CompareAscending)));
	}

	public boolean hasFileTypeQuestion() {
		NSArray<SurveyQuestion> questions = surveyQuestionList();
		// Stops at the first file question; a null question list gives false.
		for (int i = 0; questions != null && i < questions.count(); i++) {
			if (questions.objectAtIndex(i).isFile())
				return true;
		}
		return false;
	}

	/** The results of the survey, newest first. */
	public NSArray orderedResultArrayByDateAdded() {
		// Runs a fetch in the survey's own editing context rather than reading a relationship,
		// matching the results whose survey is this one.
		return fetchWithQualifierAndSortOrdering(editingContext(), SurveyResults.eoEntityName(), equalsQualifier("survey", this),
				new NSArray(EOSortOrdering.sortOrderingWithKey("dateAdded", EOSortOrdering.CompareDescending)));
	}

	/** True when the user is an administrator, or one of the user's roles has the privilege (by system value) on this survey. */
	private boolean userHasPrivilege(UserInformation user, String privilege) throws CVDatabaseException {
		// Wraps any runtime failure while walking roles and privileges in a checked
		// CVDatabaseException, so callers handle a single exception type.
		try {
			return hasPrivilege(user, privilege);
		} catch (RuntimeException e) {
			throw new CVDatabaseException("Unable to read the survey privileges of a user", e);
		}
	}

	private boolean hasPrivilege(UserInformation user, String privilege) {
		// A null user has no privileges. Superuser, administrator, support and site administrator
		// accounts pass before any role is read.
		if (user == null)
			return false;
		if (user.isSuperUserOrAdminOrSupportOrSiteAdmin())
			return true;
		NSArray roles = user.securityRoles();
		for (int i = 0; roles != null && i < roles.count(); i++) {
			NSArray privileges = (NSArray) ((SecurityRole) roles.objectAtIndex(i)).valueForKey("surveyPrivileges");
			for (int j = 0; privileges != null && j < privileges.count(); j++) {
				SurveyPrivilege surveyPrivilege = (SurveyPrivilege) privileges.objectAtIndex(j);
				// The survey is compared by identity, which holds for the same record fetched into
				// one editing context. A privilege with no Privilege set never matches. Example: a
				// role holding MODIFY on this survey makes userCanModify return true, but
				// userCanView still returns false.
				if (surveyPrivilege.survey() == this && surveyPrivilege.privilege() != null && privilege.equals(surveyPrivilege.privilege().systemValue()))
					return true;
			}
		}
		return false;
	}

	public boolean userCanView(UserInformation user) throws CVDatabaseException {
		return userHasPrivilege(user, "VIEW");
	}

	public boolean userCanModify(UserInformation user) throws CVDatabaseException {
		return userHasPrivilege(user, "MODIFY");
	}

	public boolean userCanDelete(UserInformation user) throws CVDatabaseException {
		return userHasPrivilege(user, "DELETE");
	}

	private static NSMutableArray fetchByName(EOEditingContext ec, EOQualifier qualifier, Locale locale) throws CVDatabaseException {
		try {
			// Copies the fetch result into a mutable array, the type that
			// DiscussionBoard.sortByName takes.
			NSMutableArray surveys = new NSMutableArray(fetchWithQualifier(ec, eoEntityName(), qualifier));
			DiscussionBoard.sortByName(surveys, locale);
			return surveys;
		} catch (RuntimeException e) {
			throw new CVDatabaseException("Unable to fetch surveys", e);
		}
	}

	/** The ratings of the repository, by name in the locale. */
	public static NSArray ratingsForSiteInLocale(EOEditingContext ec, Locale locale, Site site) throws CVDatabaseException {
		// Restricts the fetch to this site and to the rating type code looked up in the same
		// editing context.
		return fetchByName(ec, and(equalsQualifier("ownerSite", site), equalsQualifier("surveyType", LookupCode.ratingCode(ec))), locale);
	}

	/** All survey templates of the repository, by name in the locale. */
	public static NSArray surveysForSiteInLocale(EOEditingContext ec, Locale locale, Site site) throws CVDatabaseException {
		return fetchByName(ec, equalsQualifier("ownerSite", site), locale);
	}

	/** The templates of the repositories with one of the types (SURVEY_TYPE codes); only published ones when publishedOnly. */
	public static NSArray surveysAssignedToSitesInLocaleAndTypes(EOEditingContext ec, Locale locale, NSArray sites, NSMutableArray types, boolean publishedOnly)
			throws CVDatabaseException {
		// Each list becomes an OR, and the ORs are ANDed together. Example: sites {S1, S2} with
		// types {T} match templates of S1 or S2 whose type is T.
		NSMutableArray qualifiers = new NSMutableArray(new Object[] { in("ownerSite", sites), in("surveyType", types) });
		if (publishedOnly)
			qualifiers.addObject(equalsQualifier("published", yes()));
		return fetchByName(ec, new EOAndQualifier(qualifiers), locale);
	}

	public static NSArray surveysAssignedToSitesInLocaleAndType(EOEditingContext ec, Locale locale, NSArray sites, LookupCode type) throws CVDatabaseException {
		// Works like the method above, but with one type and no publish test.
		return fetchByName(ec, and(in("ownerSite", sites), equalsQualifier("surveyType", type)), locale);
	}

	/** The templates of the repository on which the user has the privilege, by name in the locale. */
	public static NSArray sortedSurveysForSiteAndTypesAndUserAndPrivilegeByLocale(EOEditingContext ec, Site site, Locale locale, UserInformation user,
			Privilege privilege) throws CVDatabaseException {
		NSMutableArray result = new NSMutableArray();
		NSArray surveys = surveysForSiteInLocale(ec, locale, site);
		for (int i = 0; i < surveys.count(); i++) {
			Survey survey = (Survey) surveys.objectAtIndex(i);
			// Fetches every template of the site, then filters in memory. A null privilege lets
			// none through, so the result is empty.
			if (privilege != null && survey.userHasPrivilege(user, privilege.systemValue()))
				result.addObject(survey);
		}
		return result;
	}

	/** The template of the repository with this name (in any locale, case-insensitive), or null. */
	public static Survey surveyForName(EOEditingContext ec, Site site, String name) throws CVDatabaseException {
		// Scans every template of the site and every locale name of each, and returns the first
		// match in the fetched order. Example: the name " Feedback " matches a stored name
		// "feedback".
		NSArray surveys = surveysForSiteInLocale(ec, null, site);
		for (int i = 0; i < surveys.count(); i++) {
			Survey survey = (Survey) surveys.objectAtIndex(i);
			NSArray resources = survey.resourceList();
			for (int j = 0; j < resources.count(); j++) {
				String resourceName = ((AbstractLocaleResource) resources.objectAtIndex(j)).name();
				// A null name never matches, so the method then returns null.
				if (resourceName != null && name != null && resourceName.trim().equalsIgnoreCase(name.trim()))
					return survey;
			}
		}
		return null;
	}

	public static Survey surveyForRefKey(EOEditingContext ec, Site site, String referenceKey) throws CVDatabaseException {
		try {
			// Fetch limit of one row; the method returns null when no row matches.
			NSArray found = fetchWithQualifier(ec, eoEntityName(), and(equalsQualifier("ownerSite", site), equalsQualifier("referenceKey", referenceKey)), 1);
			return found.count() > 0 ? (Survey) found.objectAtIndex(0) : null;
		} catch (RuntimeException e) {
			// Puts the reference key into the error message so the failed lookup can be
			// identified.
			throw new CVDatabaseException("Unable to fetch the survey " + referenceKey, e);
		}
	}
}
