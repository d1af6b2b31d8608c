package com.renrevia.services.wrappers;

import com.renrevia.foundation.database.DataBaseTypes;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.NewsLetter;
import com.renrevia.model.Privilege;
import com.renrevia.model.SecurityRole;
import com.renrevia.model.Site;
import com.renrevia.model.Survey;
import com.renrevia.model.SurveyPrivilege;
import com.renrevia.model.SurveyQuestion;
import com.renrevia.model.UserInformation;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

/**
 * Wraps a survey template (survey, user form, rating, newsletter or channel alert form) while the
 * survey pages create, edit, review and publish it: its name, reference key, type, owner, site,
 * privileges, newsletters, and the wrappers of its questions.
 */
public class SurveyWrapper extends EOBaseWrapper {

	private static final long serialVersionUID = 1L;

	/** Marks the email question a newsletter or channel alert form gets. */
	public static final String EMAIL_QUESTION_INDICATOR = "EMAIL";

	private Survey survey;
	private final Locale locale;
	private String surveyName = null;
	private String referenceKey = null;
	private LookupCode surveyType = null;
	private UserInformation user = null;
	private Site ownerSite = null;
	private NSArray assignedSites = null;
	private NSArray allowedSitesForUser = null;
	private NSArray allowedNewsLetters = null;
	private NSArray selectedNewsLetters = null;
	private boolean canEdit = false;
	private boolean canDelete = false;
	private boolean isSurvey = false;
	private boolean isUserForm = false;
	private boolean isRating = false;
	private boolean isNewsLetterForm = false;
	private boolean isChannelAlertForm = false;
	private boolean isPublished = false;
	private String newsLetterEmailQuestionLabel = null;
	private NSArray newPrivileges = null;
	private NSMutableDictionary rolePrivilegeDictionary = null;
	private NSMutableDictionary questionWrappers = new NSMutableDictionary();

	/** Wraps the survey (null for a new one) for pages shown in the locale. */
	public SurveyWrapper(Survey survey, Locale locale) {
		this.survey = survey;
		this.locale = locale;
		if (survey != null) {
			surveyName = survey.name(locale);
			referenceKey = survey.referenceKey();
			surveyType = survey.surveyType();
			user = (UserInformation) survey.valueForKey("user");
			ownerSite = survey.ownerSite();
			assignedSites = (ownerSite != null) ? new NSArray(ownerSite) : NSArray.EmptyArray;
			isPublished = isYes(survey.valueForKey("published"));
			String type = (surveyType != null) ? surveyType.systemValue() : null;
			isSurvey = "SURVEY".equals(type);
			isUserForm = "USERFORM".equals(type);
			isRating = survey.isRating();
			isNewsLetterForm = survey.isNewsLetterForm();
			isChannelAlertForm = survey.isChannelAlertForm();
		}
	}

	public Survey survey() {
		return survey;
	}

	public boolean isNewSurvey() {
		return survey == null;
	}

	public Locale locale() {
		return locale;
	}

	public String surveyName() {
		return surveyName;
	}

	public void setSurveyName(String value) {
		surveyName = value;
	}

	public String referenceKey() {
		return referenceKey;
	}

	public void setReferenceKey(String value) {
		referenceKey = value;
	}

	public LookupCode surveyType() {
		return surveyType;
	}

	public void setSurveyType(LookupCode value) {
		surveyType = value;
		// a new template takes its kind from the type it is made with
		String type = (survey == null && value != null) ? value.systemValue() : null;
		if (type != null) {
			isSurvey = "SURVEY".equals(type);
			isUserForm = "USERFORM".equals(type);
			isRating = "RATING".equals(type);
			isNewsLetterForm = "NEWSLETTERFORM".equals(type);
			isChannelAlertForm = "CHANNELALERTFORM".equals(type);
		}
	}

	/** The user who made (and last saved) the template. */
	public UserInformation user() {
		return user;
	}

	public void setUser(UserInformation value) {
		user = value;
	}

	public void setOwnerSite(Site value) {
		ownerSite = value;
	}

	/** The site the template is stored in: the first assigned one, else its owner site. */
	public Site ownerSite() {
		return (assignedSites != null && assignedSites.count() > 0) ? (Site) assignedSites.objectAtIndex(0) : ownerSite;
	}

	/** The sites the template is offered in. */
	public NSArray assignedSites() {
		return assignedSites;
	}

	public void setAssignedSites(NSArray value) {
		assignedSites = value;
	}

	public NSArray allowedSitesForUser() {
		return allowedSitesForUser;
	}

	public void setAllowedSitesForUser(NSArray value) {
		allowedSitesForUser = value;
		// a new template is offered in the user's only view
		if (survey == null && assignedSites == null && value != null && value.count() == 1) {
			assignedSites = value;
		}
	}

	/** The newsletters that may be linked to the template (those of its sites). */
	public void setAllowedNewsLetters(NSArray value) {
		allowedNewsLetters = value;
	}

	/** The newsletters linked to the template: as chosen, or else those of the allowed ones that have it. */
	public NSArray selectedNewsLetters() {
		if (selectedNewsLetters == null) {
			NSMutableArray linked = new NSMutableArray();
			for (int i = 0; survey != null && allowedNewsLetters != null && i < allowedNewsLetters.count(); i++) {
				NewsLetter newsLetter = (NewsLetter) allowedNewsLetters.objectAtIndex(i);
				NSArray surveys = (NSArray) newsLetter.valueForKey("surveys");
				if (surveys != null && surveys.containsObject(survey)) {
					linked.addObject(newsLetter);
				}
			}
			selectedNewsLetters = linked;
		}
		return selectedNewsLetters;
	}

	public void setSelectedNewsLetters(NSArray value) {
		selectedNewsLetters = value;
	}

	public boolean canEdit() {
		return canEdit;
	}

	public void setCanEdit(boolean value) {
		canEdit = value;
	}

	public boolean canDelete() {
		return canDelete;
	}

	public void setCanDelete(boolean value) {
		canDelete = value;
	}

	public boolean isSurvey() {
		return isSurvey;
	}

	public void setIsSurvey(boolean value) {
		isSurvey = value;
	}

	public boolean isUserForm() {
		return isUserForm;
	}

	public void setIsUserForm(boolean value) {
		isUserForm = value;
	}

	public boolean isRating() {
		return isRating;
	}

	public void setIsRating(boolean value) {
		isRating = value;
	}

	public boolean isNewsLetterForm() {
		return isNewsLetterForm;
	}

	public void setIsNewsLetterForm(boolean value) {
		isNewsLetterForm = value;
	}

	public boolean isChannelAlertForm() {
		return isChannelAlertForm;
	}

	public void setIsChannelAlertForm(boolean value) {
		isChannelAlertForm = value;
	}

	public boolean isPublished() {
		return isPublished;
	}

	public void setIsPublished(boolean value) {
		isPublished = value;
	}

	/** When the template is first shown (the default start date when it is open). */
	public NSTimestamp displayStartDate() {
		return survey == null ? null : survey.displayStartDate();
	}

	/** When the template is last shown (the default end date when it is open). */
	public NSTimestamp displayEndDate() {
		return survey == null ? null : survey.displayEndDate();
	}

	/** Label of the email question a new newsletter or channel alert form gets. */
	public void setNewsLetterEmailQuestionLabel(String value) {
		newsLetterEmailQuestionLabel = value;
	}

	// Privileges

	/** The privileges a new template will have, one per privilege of the product; built once. */
	public NSArray newSurveyPrivileges(EOEditingContext ec) throws CVDatabaseException {
		if (newPrivileges == null) {
			try {
				NSArray all = AbstractEO.fetchWithQualifier(ec, Privilege.eoEntityName(), null);
				NSMutableArray created = new NSMutableArray();
				for (int i = 0; all != null && i < all.count(); i++) {
					SurveyPrivilege privilege = new SurveyPrivilege();
					privilege.takeValueForKey(all.objectAtIndex(i), "privilege");
					created.addObject(privilege);
				}
				newPrivileges = created;
			} catch (Throwable e) {
				CVDatabaseException exception = new CVDatabaseException(e);
				exception.appendLogInfo("SurveyWrapper.newSurveyPrivileges() unable to fetch the privileges");
				throw exception;
			}
		}
		return newPrivileges;
	}

	/** The roles (keys) and the privileges (NSMutableArray values) each gets. */
	public void setRolePrivilegeDictionary(NSMutableDictionary value) {
		rolePrivilegeDictionary = value;
	}

	/** Forgets the new privileges and the role choices once they are saved. */
	public void resetPrivilegeValues() {
		newPrivileges = null;
		rolePrivilegeDictionary = null;
	}

	// Questions

	/** The wrapper of a question of the template (one per question). */
	public SurveyQuestionWrapper wrapperForQuestion(SurveyQuestion question) {
		SurveyQuestionWrapper wrapper = (SurveyQuestionWrapper) questionWrappers.objectForKey(question);
		if (wrapper == null) {
			wrapper = new SurveyQuestionWrapper(question, this, locale);
			questionWrappers.setObjectForKey(wrapper, question);
		}
		return wrapper;
	}

	public void removeFromQuestions(SurveyQuestionWrapper wrapper) {
		if (wrapper != null && wrapper.question() != null) {
			questionWrappers.removeObjectForKey(wrapper.question());
		}
	}

	/** Takes the question out of the template's questions. */
	public void removeQuestionFromTable(SurveyQuestion question) {
		if (survey != null && question != null) {
			survey.removeObjectFromBothSidesOfRelationshipWithKey(question, "surveyQuestionList");
		}
	}

	/** Numbers the template's questions 1..n in their current order. */
	public void reorderQuestions() {
		if (survey == null) {
			return;
		}
		NSArray questions = survey.sortedQuestions();
		for (int i = 0; questions != null && i < questions.count(); i++) {
			SurveyQuestion question = (SurveyQuestion) questions.objectAtIndex(i);
			question.setSortOrder(Integer.valueOf(i + 1));
			SurveyQuestionWrapper wrapper = (SurveyQuestionWrapper) questionWrappers.objectForKey(question);
			if (wrapper != null) {
				wrapper.setSortOrder(i + 1);
			}
		}
	}

	// Saving

	/**
	 * Writes the template into the editing context: a new one is inserted with its privileges (each
	 * given to the roles chosen for it) and, for newsletter and channel alert forms, its email
	 * question. The caller commits.
	 */
	public void doSave(EOEditingContext ec, Locale aLocale) throws CVDatabaseException {
		try {
			boolean creating = (survey == null);
			if (creating) {
				survey = new Survey();
				ec.insertObject(survey);
				survey.setPublished(AbstractEO.no());
				survey.setDisplayStartDate(DataBaseTypes.defaultStartDateTimestamp());
				survey.setDisplayEndDate(DataBaseTypes.defaultEndDateTimestamp());
			}
			survey.takeValueForKey(ownerSite(), "ownerSite");
			survey.takeValueForKey(surveyType, "surveyType");
			survey.takeValueForKey(user, "user");
			survey.setDisplayName(aLocale, trimmed(surveyName));
			survey.setReferenceKey(trimmed(referenceKey));
			if (newPrivileges != null) {
				savePrivileges(ec);
			}
			if (creating && (isNewsLetterForm || isChannelAlertForm)) {
				SurveyQuestion email = new SurveyQuestion();
				ec.insertObject(email);
				email.addObjectToBothSidesOfRelationshipWithKey(survey, "survey");
				email.setDisplayName(aLocale, newsLetterEmailQuestionLabel != null ? newsLetterEmailQuestionLabel : EMAIL_QUESTION_INDICATOR);
				email.setReferenceKey(EMAIL_QUESTION_INDICATOR);
				email.takeValueForKey(EMAIL_QUESTION_INDICATOR, "specialTypeIndicator");
				email.takeValueForKey(LookupCode.textFieldCodeForSurvey(ec), "questionType");
				email.setIsRequired(true);
				email.setSortOrder(Integer.valueOf(1));
			}
		} catch (Throwable e) {
			CVDatabaseException exception = new CVDatabaseException(e);
			exception.appendLogInfo("SurveyWrapper.doSave() unable to save survey " + surveyName);
			throw exception;
		}
	}

	private void savePrivileges(EOEditingContext ec) {
		for (int i = 0; i < newPrivileges.count(); i++) {
			SurveyPrivilege privilege = (SurveyPrivilege) newPrivileges.objectAtIndex(i);
			if (privilege.editingContext() == null) {
				ec.insertObject(privilege);
			}
			privilege.addObjectToBothSidesOfRelationshipWithKey(survey, "survey");
		}
		if (rolePrivilegeDictionary == null) {
			return;
		}
		NSArray roles = rolePrivilegeDictionary.allKeys();
		for (int i = 0; i < roles.count(); i++) {
			SecurityRole role = (SecurityRole) roles.objectAtIndex(i);
			NSArray given = (NSArray) rolePrivilegeDictionary.objectForKey(role);
			for (int j = 0; given != null && j < given.count(); j++) {
				SurveyPrivilege privilege = (SurveyPrivilege) given.objectAtIndex(j);
				if (role.surveyPrivileges() == null || !role.surveyPrivileges().containsObject(privilege)) {
					role.addObjectToBothSidesOfRelationshipWithKey(privilege, "surveyPrivileges");
				}
			}
		}
	}

	/** Links the template to exactly the selected newsletters among the allowed ones. The caller commits. */
	public void doSaveNewsLetters(EOEditingContext ec) {
		NSArray selected = selectedNewsLetters();
		for (int i = 0; survey != null && allowedNewsLetters != null && i < allowedNewsLetters.count(); i++) {
			NewsLetter newsLetter = (NewsLetter) allowedNewsLetters.objectAtIndex(i);
			NSArray surveys = (NSArray) newsLetter.valueForKey("surveys");
			boolean linked = surveys != null && surveys.containsObject(survey);
			if (selected.containsObject(newsLetter) && !linked) {
				newsLetter.addObjectToBothSidesOfRelationshipWithKey(survey, "surveys");
			} else if (!selected.containsObject(newsLetter) && linked) {
				newsLetter.removeObjectFromBothSidesOfRelationshipWithKey(survey, "surveys");
			}
		}
	}
}
