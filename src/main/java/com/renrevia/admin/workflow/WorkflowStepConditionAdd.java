/*
 * Admin page that creates a new workflow condition for a workflow step, or edits an existing one.
 * The caller first sets the step with useWorkflowStep and, when editing, passes the condition to
 * useWorkflowCondition, which copies the condition's name, locales, locale option, views and teams
 * into the page's fields. Category, team and user-group choices are made through cached
 * ParentChildSelector subcomponents that share the page's selection arrays. saveAction validates
 * with isValid, inserts or updates the condition, saves the editing context and returns the
 * condition list. On failure it reverts and shows a Message page; processForm routes a named
 * action to save or cancel.
 */
package com.renrevia.admin.workflow;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.admin.design.ParentChildSelector;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.Locale;
import com.renrevia.model.Tag;
import com.renrevia.model.WorkTeam;
import com.renrevia.model.WorkflowCondition;
import com.renrevia.model.WorkflowStep;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.Message;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Hashtable;

public class WorkflowStepConditionAdd extends AdminBasePage implements INavigationForm
{
	/**
	 * Set by isValid when the name is empty or belongs to another condition of the same step, and
	 * also whenever fail4Name is true.
	 */
	public boolean conditionNameError;
	
	/**
	 * True only when the name passed validation but no category, user group, locale, locale
	 * option, view or team was chosen.
	 */
	public boolean nothingSelectedError = false;

	protected String conditionName;

	protected NSArray stepList;

	/**
	 * Holds either a WorkflowStep to advance to or the localized site-wide publish label string;
	 * saveAction picks its branch by the runtime type.
	 */
	protected Object stepItem;
	
	public WorkflowStep workflowStep;

	public NSArray _tags;
	
	public NSArray _workTeams = null;
	
	/**
	 * These arrays are handed to the selector subcomponents as their selected objects, and
	 * saveAction reads them when storing the condition.
	 */
	public NSMutableArray selectedTeams = new NSMutableArray();
	
	public NSMutableArray selectedCategories = new NSMutableArray();
	
	public NSMutableArray selectedSecurityTags = new NSMutableArray();

	public NSMutableArray selectedViews = new NSMutableArray();
	public com.renrevia.model.Site viewItem;
	
	/**
	 * Caches display names keyed by tag, so tagName looks each tag's name up only once.
	 */
	private Hashtable _nameTable = null;
	
	public NSArray _securityTags;
	public Tag aSecurityTag = null;
	
	public WorkflowCondition workflowCondition;
	
	public boolean editing = false;

    public String errorMessage;

	public NSArray locales = null;
	public NSMutableArray selectedLocales = new NSMutableArray();
	public Locale localeItem = null;
	
	// Locale Option can be: NONE, MASTER, or TRANSLATED
	public static final String NONE = "WC_NONE";
	public static final String MASTER_DOC = "WC_MASTER_DOC";
	public static final String TRANSLATED_DOC = "WC_TRANSLATED_DOC";
	
	/**
	 * localeOptionItem is the item of the option list being rendered; selectedLocaleOption is the
	 * chosen one, and null is treated the same as NONE.
	 */
	public String localeOptionItem = null;
	public String selectedLocaleOption = null;
	private NSMutableArray _localeOptions = null;
	
	/**
	 * When true, isValid reports a name error whatever the name check found.
	 */
	public boolean fail4Name;
	
	private ParentChildSelector teamPage = null;
	private ParentChildSelector catPage = null;
	
	/**
	 * Default used when the config lookup in the constructor fails; it is passed as the size limit
	 * when the security tags are fetched.
	 */
	private int MAX_COUNT = 100;

	/**
	 * Each choice maps to a pair of yes/no flags stored on the condition, conditionContains then
	 * evaluateAll; for example NOT_CONTAIN_ANY stores no and no. Each constant's name also serves
	 * as its label resource key.
	 */
	public enum ConditionStatements {
		WORKFLOWSTEPCONDITIONADD_CONTAIN_ALL(AbstractEO.yes(), AbstractEO.yes()),
		WORKFLOWSTEPCONDITIONADD_CONTAIN_ANY(AbstractEO.yes(), AbstractEO.no()),
		WORKFLOWSTEPCONDITIONADD_NOT_CONTAIN_ALL(AbstractEO.no(), AbstractEO.yes()),
		WORKFLOWSTEPCONDITIONADD_NOT_CONTAIN_ANY(AbstractEO.no(), AbstractEO.no()); 
		
		private String conditionContains = null;
		private String evaluateAll = null;
		
		ConditionStatements(String newConditionContains, String newEvaluateAll) {
			conditionContains = newConditionContains;
			evaluateAll = newEvaluateAll;
		}

		public String conditionContains() {
			return conditionContains;
		}

		public String evaluateAll() {
			return evaluateAll;
		}
	};
	
	/**
	 * saveAction and getLocalizedConditionStatementName read this without a null check, so it must
	 * hold a value before either one runs.
	 */
	private ConditionStatements conditionStatement;
	
	//=============================================================
	// CONSTRUCTOR
	//=============================================================
	public WorkflowStepConditionAdd (WOContext context)
	{
		super(context);
		_nameTable = new Hashtable();
		locales = super.activeSite().availableLocales();
		
		try {
			// If the parameter cannot be read as an int, the error is logged and MAX_COUNT stays
			// at 100.
			this.MAX_COUNT = cvSession().getConfigParameterAsInt("SELECT_LIST_MAX_COUNT");
		} catch (CVException cve) {
			logger.error("Config parameter SELECT_LIST_MAX_COUNT not set properly");
		}
	}
	
	/**
	 * Built on first call and reused, always in the order NONE, MASTER_DOC, TRANSLATED_DOC.
	 */
	public NSArray localeOptions() {
		if(_localeOptions == null) {
			_localeOptions = new NSMutableArray();
			_localeOptions.addObject(NONE);
			_localeOptions.addObject(MASTER_DOC);
			_localeOptions.addObject(TRANSLATED_DOC);
		}
		return _localeOptions;
	}
	
	public String localeOptionName() {
		return super.getLocalizedResource(localeOptionItem);
	}

	/**
	 * The master flag is checked first, so a condition with both flags set reports MASTER_DOC.
	 */
	public String figureSelectedLocaleOption() {
		String result = NONE;
		if(workflowCondition.isMasterDocument()) {
			result = MASTER_DOC;
		} else if(workflowCondition.isTranslatedDocument()) {
			result = TRANSLATED_DOC;
		}
		return result;
	}
	
	/**
	 * Null or NONE clears both flags. MASTER_DOC and TRANSLATED_DOC each set exactly one. Any
	 * other string leaves the flags as they were.
	 */
	public void storeLocaleOption(WorkflowCondition wc) {
		if(selectedLocaleOption == null || selectedLocaleOption.equals(NONE)) {
			wc.setIsMasterDocument(false);
			wc.setIsTranslatedDocument(false);
		} else if(selectedLocaleOption.equals(MASTER_DOC)) {
			wc.setIsMasterDocument(true);
			wc.setIsTranslatedDocument(false);
		} else if(selectedLocaleOption.equals(TRANSLATED_DOC)) {
			wc.setIsMasterDocument(false);
			wc.setIsTranslatedDocument(true);
		}
	}
	
	public void useWorkflowStep(WorkflowStep wfs) {
		workflowStep = wfs;
	}

	/** The name of the step in the active locale. */
	public String workflowStepName() {
		return workflowStep.name(activeLocale());
	}

	/**
	 * Edit entry point. It sets editing even for a null argument. Locales are copied only when
	 * present, while views and teams are always copied. Categories and user groups are read from
	 * the condition later, in categoryComponent and getSelectedSecurityTags.
	 */
	public void useWorkflowCondition(WorkflowCondition wc) {
		this.editing = true;
		this.workflowCondition = wc;
		if(this.workflowCondition != null) {		
			this.conditionName = workflowCondition.conditionName();
			if(workflowCondition.locales() != null) {
				this.selectedLocales = new NSMutableArray(workflowCondition.locales());			
			}
			this.selectedLocaleOption = figureSelectedLocaleOption();
			this.selectedViews = new NSMutableArray(workflowCondition.views());
			this.selectedTeams = new NSMutableArray(workflowCondition.workTeams());
		}
	}

	public String getConditionName() {
		return conditionName;
	}
	public void setConditionName(String newConditionName) {
		conditionName = newConditionName;
	}

	/**
	 * While a condition is set, every call replaces the field with a fresh copy of the condition's
	 * user groups.
	 */
	public NSArray getSelectedSecurityTags()
	{
		if (workflowCondition != null)
		{
			selectedSecurityTags = new NSMutableArray(workflowCondition.userGroups());
		}
		return selectedSecurityTags;
	}

	/**
	 * Starts from the step after the current one but adds only the steps that follow it. For a
	 * chain A, B, C, D with A as the current step, the list is C, D and then the publish label.
	 * The label always comes last.
	 */
	public NSArray getStepList()
	{
		NSMutableArray nsm = new NSMutableArray();
		WorkflowStep temp = workflowStep.nextWorkflowStep();
		
		if(temp != null) {
			while ((temp.nextWorkflowStep()) != null)
			{
				nsm.addObject(temp.nextWorkflowStep());
				temp = temp.nextWorkflowStep();
			}
		}
		nsm.addObject(getLocalizedResource("SITE_WIDE_PUBLISH_LABEL"));
		stepList = nsm;
		return stepList;
	}
	
	
	/**
	 * The result is cached. On a database error the error is logged and the field stays null, so
	 * the next call tries the fetch again.
	 */
	public NSArray parentTags()
	{
		if (_tags == null)
		{
			try
			{
				_tags = Tag.parentSubjectTagsForSite(super.defaultEditingContext(), super.activeLocale(), activeSite());
			}
			catch (CVDatabaseException e)
			{
				super.logException(e);
			}
		}
		
		return _tags;
	}
	
	/**
	 * Built once. It receives whatever selectedTeams array exists at the first call, so
	 * useWorkflowCondition has to run before the page is rendered, or the selector holds an older
	 * array.
	 */
	public WOComponent teamSelectorComponent() {
		if(teamPage == null) {
			teamPage = (ParentChildSelector) this.pageWithName("ParentChildSelector");
			teamPage.setTagtype(3);
			teamPage.setClassNameToUse("WorkTeam");
			teamPage.setAllowedObjects(workTeams());
			teamPage.setParents(workTeams());
			teamPage.setSelectedObjects(selectedTeams);
			teamPage.setAvailableObjectsLabel("USERINFO_TEAMSSELECTOBJECTS_LABEL");
			teamPage.setSelectedObjectsLabel("USERINFO_TEAMSSELECTEDOBJECTS_LABEL");
		}
		return teamPage;
	}

	public NSArray workTeams() {
		if(this._workTeams == null) {
			_workTeams = WorkTeam.fetchTeamsForRepository(this.defaultEditingContext(), this.activeSite());
		}
		return _workTeams;
	}

	/**
	 * Built once. When editing, it first replaces selectedCategories with a copy of the
	 * condition's categories, and that copy becomes the selector's selection.
	 */
	public WOComponent categoryComponent() {
		if (catPage == null)
		{
			catPage = (ParentChildSelector) this.pageWithName("ParentChildSelector");
			catPage.setAdminComponent(true);
			catPage.setAllowedObjects(parentTags());
			catPage.setClassNameToUse("Tag");
			catPage.setParents(parentTags());
			if (workflowCondition != null)
			{
				selectedCategories = new NSMutableArray(workflowCondition.categories());
			}
			catPage.setSelectedObjects(selectedCategories);
			catPage.setAvailableObjectsLabel("CONTENTATTRIBUTE_SELECTTAGOBJECTS_LABEL");
			catPage.setSelectedObjectsLabel("CONTENTATTRIBUTE_SELECTEDTAGOBJECTS_LABEL");
		}
		return catPage;
	}

	/**
	 * Reads aSecurityTag as set by the page's repetition. If the lookup throws, the error is
	 * logged and null is returned without caching, so the next call retries.
	 */
	public String tagName()
	{
		String tagName = (String) _nameTable.get(aSecurityTag);
		if (tagName == null)
		{
			try
			{
				tagName = aSecurityTag.displayName(super.activeLocale());
				_nameTable.put(aSecurityTag,tagName);
			}
			catch (Throwable exception)
			{
                ExceptionLogWriter.logException(exception, "ContentAttributes.tagName()  Problem fetching TagResource name for this tag " + aSecurityTag, cvSession().defaultEditingContext());
			}
		}
		return tagName;
	}
	
	public void setStepList(NSArray newStepList) {
		this.stepList = newStepList;
	}
	
	/**
	 * While a condition is set, each read overwrites stepItem from the condition, whatever
	 * setStepItem stored: the publish label when jumpToPublish is yes, otherwise the condition's
	 * advanceStep.
	 */
	public Object getStepItem() {
		if(this.workflowCondition != null) {
			if(this.workflowCondition.jumpToPublish()!= null && this.workflowCondition.jumpToPublish().equals(AbstractEO.yes())) {
				stepItem = getLocalizedResource("SITE_WIDE_PUBLISH_LABEL");
			} else {
				stepItem = this.workflowCondition.advanceStep();
			}
		}
		return stepItem;
	}
	
	public void setStepItem(Object newStepItem) {
		this.stepItem = newStepItem;
	}
	
	/**
	 * Returns an empty string when stepItem is null or is neither a step nor a string.
	 */
	public String stepItemDisplayString() {
		String ret = "";
		if(this.stepItem != null && this.stepItem instanceof WorkflowStep)
		{
			ret = ((WorkflowStep)this.stepItem).name(this.cvSession().defaultEditingContext(), this.activeLocale());
		} else if(this.stepItem != null && this.stepItem instanceof String) {
			ret = (String)this.stepItem;
		}
		return ret;
	}
	
	/**
	 * Return the allowed security tags for this repository
	 */
	public NSArray securityTags()
	{
		if (_securityTags == null)
		{
			try
			{
				_securityTags = Tag.parentSecurityTagsForSite(cvSession().defaultEditingContext(), super.activeLocale(), ((CVSession)session()).activeSite(), this.MAX_COUNT);
			}
			catch (Exception e)
			{
				logger.error(e, e);
			}
		}
		return _securityTags;

	}
	
	/**
	 * Removes from the condition under key each item of existingArray that is missing from
	 * newArray, or every item when newArray is null or empty, walking from the last index down.
	 * For example existing a, b, c with new b removes c and then a and keeps b. Additions are left
	 * to saveAction.
	 */
	public void adjustSelectionsInObject(NSArray existingArray, NSMutableArray newArray, String key) {

		WorkflowCondition wc = workflowCondition;

		if (existingArray != null) {
			if (newArray == null || newArray.count() == 0) {
				int localeIndex = existingArray.count();
				while (localeIndex > 0) {
					AbstractEO locale = (AbstractEO) existingArray.objectAtIndex(--localeIndex);
					wc.removeObjectFromBothSidesOfRelationshipWithKey(locale, key);
				}
			} else {
				NSMutableArray selectedItems = new NSMutableArray(newArray);
				int localeIndex = existingArray.count();
				while (localeIndex > 0) {
					AbstractEO locale = (AbstractEO) existingArray.objectAtIndex(--localeIndex);
					if (!selectedItems.containsObject(locale)) {
						wc.removeObjectFromBothSidesOfRelationshipWithKey(locale, key);
					} else {
						selectedItems.removeObject(locale);
					}
				}
			}
		}
	}
	
	// ===========================================================
	// Validation
	// ===========================================================
	
	public boolean isValid() {
		// Both flags are reset on each call, so the result reflects only the current input.
		conditionNameError = false;
		nothingSelectedError = false;
		
		if(conditionName == null || conditionName.equals("")) {
			conditionNameError = true;
			errorMessage = getLocalizedResource("WORKFLOWSTEPCONDITION_NAMEERROR");
		} else {
			try{
				WorkflowCondition cond = WorkflowCondition.workflowConditionWithName(cvSession().defaultEditingContext(), this.workflowStep, conditionName);
				// A match counts as a duplicate only when it is a different condition from the one
				// being edited. On a database error the error is logged and the name is taken as
				// valid.
				conditionNameError = cond != null && !cond.equals(workflowCondition);
				if (conditionNameError) {
					errorMessage = super.getLocalizedResource("WORKFLOWSTEP_DUPLICATENAMEFOUND_ERROR");
					}
			}
			catch(CVDatabaseException e){
				logger.error(e, e);
			}
		}
		
		// This check runs only when the name is fine, so a name error keeps its own message in
		// errorMessage.
		if ( 	!conditionNameError &&
				selectedCategories.count() == 0 && 
				selectedSecurityTags.count() == 0 &&
				selectedLocales.count() == 0 &&
				(selectedLocaleOption == null || selectedLocaleOption.equals(NONE)) &&
				selectedViews.count() == 0 &&
				selectedTeams.count() == 0) {
			
			nothingSelectedError = true;
			errorMessage = super.getLocalizedResource("WORKFLOWCONDITION_NOSELECTION");
		}
		
		if(fail4Name) {
			conditionNameError = true;
		}
		
		return !nothingSelectedError && !conditionNameError;
	}
	
	//=============================================================
	// ACTIONS
	//=============================================================
	public WOComponent saveAction() {
		WOComponent ret = null;
		EOEditingContext ec = super.defaultEditingContext();
		
		// Without a target step nothing is validated or saved and the same page stays.
		if(this.stepItem == null) {
			return null;
		}

		try {
			if (isValid()) {
				WorkflowCondition wc = null;
				//Get new condition or retrieve existing one
				if (!editing) {
					wc = new WorkflowCondition();
					workflowCondition = wc;
					ec.insertObject(wc);
				} else {
					wc = workflowCondition;
					// For an existing condition, deselected items are dropped first. The loops
					// below then add every selected item, including ones already linked.
					adjustSelectionsInObject(wc.categories(), selectedCategories, WorkflowCondition.categoriesKey());
					adjustSelectionsInObject(wc.userGroups(), selectedSecurityTags, WorkflowCondition.userGroupsKey());
					adjustSelectionsInObject(wc.locales(), selectedLocales, WorkflowCondition.localesKey());
				}
				int i = selectedCategories.count();
				while(i > 0) {
					Tag tag = (Tag) selectedCategories.objectAtIndex(--i);
					wc.addObjectToBothSidesOfRelationshipWithKey(tag, WorkflowCondition.categoriesKey());
				}
				int securityTagIndex = selectedSecurityTags.count();
				while(securityTagIndex > 0) {
					Tag tag = (Tag) selectedSecurityTags.objectAtIndex(--securityTagIndex);
					wc.addObjectToBothSidesOfRelationshipWithKey(tag, WorkflowCondition.userGroupsKey());
				}
				int localeIndex = selectedLocales.count();
				while(localeIndex > 0) {
					Locale locale = (Locale) selectedLocales.objectAtIndex(--localeIndex);
					wc.addObjectToBothSidesOfRelationshipWithKey(locale, WorkflowCondition.localesKey());
				}
				
				// The chosen statement becomes the two yes/no flags defined in the enum.
				wc.setConditionContains(conditionStatement.conditionContains());
				wc.setEvaluateAll(conditionStatement.evaluateAll());
				
				wc.addObjectToBothSidesOfRelationshipWithKey(workflowStep, "workflowStep");
				// A step target sets advanceStep and clears jumpToPublish. Otherwise any
				// advanceStep is removed, and a label string sets jumpToPublish to yes.
				if(stepItem instanceof WorkflowStep) {
					wc.addObjectToBothSidesOfRelationshipWithKey((WorkflowStep)stepItem, "advanceStep");					
					wc.setJumpToPublish(AbstractEO.no());
				} else {
					if(wc.advanceStep() != null) {
						wc.removeObjectFromBothSidesOfRelationshipWithKey(wc.advanceStep(), "advanceStep");
					}
					if(stepItem instanceof String) {
						wc.setJumpToPublish(AbstractEO.yes());
					}
				}
				wc.setConditionName(conditionName);
				// Runs after the condition was linked to the step, so a new condition's count
				// includes itself.
				wc.setSortOrder(nextSequenceNumberForWorkflowCondition());
				wc.setViews(selectedViews);
				wc.setWorkTeams(selectedTeams);
				storeLocaleOption(wc);
				// Any exception in the block, including one from this save, goes to the catch
				// below.
				ec.saveChanges();
				ret = this.pageWithName("WorkflowStepConditionList");
				((WorkflowStepConditionList)ret).useWorkflowStep(workflowStep);
			} else {
				if(logger.isDebugEnabled()) {
					logger.debug("Was not valid");
				}
			}
		} catch (Exception e) {
				// Builds a Message page with a link back to the step's condition list, logs the
				// failure, and reverts the editing context to drop the unsaved insert and
				// relationship changes.
				ret = this.pageWithName("Message");
				((Message) ret).useTitle(((CVSession)this.session()).getLocalizedResource("WORKFLOWSTEPCONDITION_SAVE_ERROR"));
				((Message) ret).useMessage(((CVSession)this.session()).getLocalizedResource("WORKFLOWSTEPCONDITION_SAVE_ERROR_MESSAGE"));
				WorkflowStepConditionList backPage = (WorkflowStepConditionList)this.pageWithName("WorkflowStepConditionList");
				backPage.useWorkflowStep(workflowStep);
				((Message) ret).useHyperlinkData(this.getLocalizedResource("WORKFLOWSTEPCONDITION_BACK_MESSAGE"), backPage);
				logger.error(e, e);
				logger.error("Could not save Condition - workflowCondition = " + workflowCondition);
				ec.revert();
		}
		return ret;
	}
	
	public WOComponent cancelAction() {
		WorkflowStepConditionList ret = (WorkflowStepConditionList)this.pageWithName("WorkflowStepConditionList");
		ret.useWorkflowStep(workflowStep);
		return ret;
	}
	
	
	

	//=============================================================
	// UTILITY METHODS
	//=============================================================

	public WOComponent processForm(String actionChoice) {
		WOComponent ret = null;
		if(actionChoice != null) {
			if(actionChoice.equals("saveAction")) {
				ret = saveAction();
			} else if(actionChoice.equals("cancelAction")) {
				ret = cancelAction();
			}
		}
		return ret;
	}

	/**
	 * A new condition gets the count of the step's conditions, itself included, for example 3 when
	 * the step already has two, or 1 when there is no list. An existing condition keeps its sort order.
	 */
	private Number nextSequenceNumberForWorkflowCondition() {
		Number nextSequenceNumber = null;
		if (!this.editing) {
			if(this.workflowStep.workflowConditions() != null) {
				nextSequenceNumber = new Integer(this.workflowStep.workflowConditions().count());
			} else {
				nextSequenceNumber = new Integer(1);
			}
		} else {
			nextSequenceNumber = this.workflowCondition.sortOrder();
		}
		return nextSequenceNumber;
	}


	public boolean canEditWorkflow() {
		return super.canModifyWorkflow();
	}
	
	public NSArray availableViews() {
		return activeSite().allSitesInFamily();
	}
	
	ParentChildSelector userGroupsPage = null;

	/**
	 * Built once. The available user groups are the security tags, limited by MAX_COUNT, and the
	 * selection is the array returned by getSelectedSecurityTags, cast to a mutable array.
	 */
	public WOComponent usergroupsComponent()
	{
		if (userGroupsPage == null)
		{
			userGroupsPage = (ParentChildSelector) this.pageWithName("ParentChildSelector");
			userGroupsPage.setTagtype(1);
			userGroupsPage.setAllowedObjects(securityTags());
			userGroupsPage.setAdminComponent(true);
			userGroupsPage.setClassNameToUse("Tag");
			userGroupsPage.setParents(securityTags());
			userGroupsPage.setAvailableObjectsLabel("LISTUSERGROUP_SECTION_TITLE");
			userGroupsPage.setSelectedObjectsLabel("SELECTED_USER_GROUPS");
			userGroupsPage.setSelectedObjects((NSMutableArray) getSelectedSecurityTags());
		}
		return userGroupsPage;
	}
	
	public NSArray<ConditionStatements> conditionStatementsList() {
		return new NSArray<ConditionStatements>(ConditionStatements.values());
	}
	
	
	/**
	 * While a condition is set, its two flags pick the statement, the reverse of the enum mapping,
	 * and overwrite any value set through the setter. For example conditionContains no with
	 * evaluateAll yes gives NOT_CONTAIN_ALL.
	 */
	public ConditionStatements getConditionStatement() {
		if(this.workflowCondition != null) {
			if (workflowCondition.conditionContains().equals(AbstractEO.yes())) {
				if (workflowCondition.evaluateAll().equals(AbstractEO.yes())) {
					conditionStatement = ConditionStatements.WORKFLOWSTEPCONDITIONADD_CONTAIN_ALL;
				}
				else {
					conditionStatement = ConditionStatements.WORKFLOWSTEPCONDITIONADD_CONTAIN_ANY;
				}
			}
			else
			{
				if (workflowCondition.evaluateAll().equals(AbstractEO.yes()))
				{
					conditionStatement = ConditionStatements.WORKFLOWSTEPCONDITIONADD_NOT_CONTAIN_ALL;
				} else {
					conditionStatement = ConditionStatements.WORKFLOWSTEPCONDITIONADD_NOT_CONTAIN_ANY;
				}
			}		
		}
		return this.conditionStatement;
	}
	
	public void setConditionStatement(ConditionStatements conditionStatement) {
		this.conditionStatement = conditionStatement;
	}

	/**
	 * The enum constant's name is used as the resource key for its label.
	 */
	public String getLocalizedConditionStatementName() {
		return getLocalizedResource(conditionStatement.name());
	}
}
