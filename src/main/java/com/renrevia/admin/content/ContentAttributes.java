/*
 * Backs the admin form where a content item's attributes are edited: sites, categories, required
 * categories, user groups, priority, display and event dates, and metadata. The page template
 * binds the public fields and calls the getters, and most channel rules come from contentWrapper's
 * schema owner. Category data flows from allowedTags() through the required-category split into
 * ParentChildSelector subcomponents. There is one general selector, one per required category
 * index and one for user groups. contentWrapper and sitesAllowed must be set before the lazy
 * getters first run, because their results are kept in fields that nothing in this class clears.
 */
package com.renrevia.admin.content;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.admin.design.ParentChildSelector;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.Tag;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.SiteTreeNodeData;
import com.renrevia.services.wrappers.ContentWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSComparator;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSSet;
import com.webobjects.foundation.NSTimestamp;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.w3c.dom.Document;

/**
 * Form for changing content attributes
 */
public class ContentAttributes extends AdminBasePage {
	/**
	 * Config param
	 */
	private final static String CONTENT_CLICK_TO_EDIT_CATEGORIES = "CONTENT_CLICK_TO_EDIT_CATEGORIES";
	/**
	 * Starts at 100 and is replaced by the SELECT_LIST_MAX_COUNT config value in the constructor;
	 * securityTags() passes it to the user-group query.
	 */
	private int MAX_COUNT  = 100;

	/**
	 * Constructor
	 */
	public ContentAttributes(WOContext ctx) {
		super(ctx);
		// The name cache is created here because its field initializer leaves it null, and
		// tagName() reads it on every call.
		_nameTable = new Hashtable();

		try {
			// If the parameter is missing or malformed, the error is only logged and the default
			// of 100 stays in force.
			MAX_COUNT = cvSession().getConfigParameterAsInt("SELECT_LIST_MAX_COUNT");
		} catch (CVException cve) {
			logger.error("Config parameter SELECT_LIST_MAX_COUNT not set properly");
		}
	}

	/**
	 * Map with error messages containing categories that were required but not selected
	 */
	public HashMap requiredTagsErrorMap = null;

	/**
	 * Site security
	 */
	public NSArray sitesAllowed = null;
	/**
	 * showSiteTree() may replace or extend this selection as a side effect of being asked whether
	 * to show the tree.
	 */
	public NSArray selectedSites = null;
	public com.renrevia.model.Site aView = null;
	public boolean siteSelectionError ;

	/*
	 * User Group security
	 */
	public boolean userGroupError = false;

	/*
	 * Categorization
	 */
	public NSArray<Tag> selectedContentTags = null;

	/**
	 * Required Categories
	 */
	public NSArray<Tag> requiredTags = null;
	/**
	 * Set by the template while it repeats over requiredTags; requiredCategoryComponent,
	 * categoryRequiredError, selectedRequiredCategoryName and filterSelectedCatsInNextRequiredCat
	 * all read the current value.
	 */
	public Tag aRequiredTag = null;
	public boolean tagSelectionError;

	/**
	 * Iteration
	 */
	public Tag nextCategory;

	/*
	 * Locale
	 */

	/**
	 * Selected locale
	 */

	private Locale selectedLocale = null;

	public Locale getSelectedLocale() {
		return selectedLocale;
	}

	public void setSelectedLocale(Locale selectedLocale) {
		this.selectedLocale = selectedLocale;
	}

	/**
	 * Required Tags Array
	 */
	private NSMutableArray _requiredAllowedTags = null;

	/**
	 * Security tags
	 */
	public NSArray internalSelectedSecurityTags = new NSMutableArray();

	/**
	 * Hashtable cache for security Tag names
	 */
	private Hashtable _nameTable = null;
	/**
	 * Set by the template while it repeats over security tags; tagName() and securityTagName()
	 * read it.
	 */
	public Tag aSecurityTag = null;
	private NSArray _securityTags = null;
	private LookupCode _securityLookupCode = null;
	/**
	 * Single-group choice, returned by getSelectedSecurityTags() only when the channel restricts
	 * user group selection.
	 */
	public Tag selectedSecurityTag = null;

	/*
	 * Display Date
	 */
	public NSTimestamp displayStartDate = null;
	public NSTimestamp displayEndDate = null;
	public NSTimestamp displayReviewDate = null;
	public NSTimestamp eventStartDate = null;
	public NSTimestamp eventEndDate = null;
	public NSTimestamp eventReviewDate = null;

	/*
	 * Errors for dates
	 */
	public boolean eventStartDateError;
	public boolean eventEndDateError;
	public boolean eventEndDateProblem;
	public boolean eventReviewDateError;
	public boolean startDateError;
	public boolean endDateError;
	public boolean endDateProblem;
	public boolean reviewDateError;

	/*
	 * Priority
	 */
	public LookupCode selectedPriorityLookupCode = null;
	public LookupCode aPriorityLookupCode = null;

	/**
	 * Parent categories
	 */
	private NSArray _parentSubjectTags = null;

	/**
	 * Content Wrapper
	 */
	public ContentWrapper contentWrapper = null;

	/**
	 * Category stuff
	 */
	private NSArray _allowedTags = null;
	private NSArray _allowedTagsWithoutRequiredCategories = null;

	/**
	 * Metadata
	 */
	public org.w3c.dom.Document metaDoc = null;
	public boolean showMetaSchema =  true;
	public boolean showContentProperties  =  true;

	/**
	 * Category Component cache key is category guid and value is the list of tags available
	 */
	public static HashMap allowedObjectsMap = new HashMap();

	/**
	 * Helper functionality for computing the required to be allowed tags
	 */
	private HashMap<String, NSArray<Tag>> _requiredAllowedChildren = new HashMap<String, NSArray<Tag>>();;

	/**
	 * Set alongside aRequiredTag during the repetition; it keys the cached required-category
	 * selectors and names the script that loads each one.
	 */
	public int requiredCategoryIndex = 0;


	public String metaDataSectionName () {
		// Uses the channel's metadata section name for the active locale and falls back to the
		// sitewide resource when that name is null or only whitespace.
		String result = contentWrapper.schemaOwner().metaSection(super.activeLocale());
		if (result == null || result.trim().equals("")) {
			result = super.getLocalizedResource("SITEWIDE_METADATA_SECTION");
		}
		return result;
	}
	/**
	 * allowedTags
	 */
	public NSArray allowedTags() {
		// Fetched once for the channel and the allowed sites; a database failure is logged and
		// leaves the field null, so the next call tries the fetch again.
		if (_allowedTags == null) {
			try {
				_allowedTags = Tag.allowedTagsForAllowedViews(super.defaultEditingContext(), contentWrapper.schemaOwner(),sitesAllowed());
			} catch(CVDatabaseException e) {
				e.appendLogInfo("ContentAttributes.allowedTags(). Failed to fetch allowed Tags");
				ExceptionHandler.logException(e);
			}
		}
		return _allowedTags;
	}

	/**
	 * RequiredAllowedTags :
	 * Required or mandatory top level categories allowed for given channel.
	 */
	private NSArray requiredAllowedTags() {

		// The empty array is assigned before any checks, so an empty result is cached too and is
		// not recomputed on later calls.
		if(_requiredAllowedTags == null) {
			_requiredAllowedTags = new  NSMutableArray();
			NSArray allowedTags = allowedTags();
			// If allowed tags is null or empty no point to do all of this stuff
			if(allowedTags != null && allowedTags.count() > 0) {
				NSArray requiredCategories = contentWrapper.schemaOwner().requiredCategories();
				if (requiredCategories != null) {
					Tag requiredCategory;
					NSArray required;
					// Appends the allowed children of each required category in order; for
					// example, required A with children [a1, a2] and required B with [b1] give
					// [a1, a2, b1].
					for (Iterator it = requiredCategories.iterator();  it.hasNext();) {
						requiredCategory = (Tag) it.next();
						required = requiredAllowedChildren(requiredCategory);
						if(required != null) { //avoid null elements
							_requiredAllowedTags.addAll(required);
						}
					}
				}
			}
		}
		return _requiredAllowedTags;
	}



	private NSArray<Tag> requiredAllowedChildren(Tag requiredBranch) {
		NSArray allowedTags = allowedTags();
		// Children are cached per required category guid, so repeated calls from
		// requiredAllowedTags and requiredCategoryComponent filter each branch only once.
		NSArray<Tag> requiredAllowedChildren = _requiredAllowedChildren.get(requiredBranch.guid());

		// With no allowed tags nothing is cached and null is returned, which callers treat as no
		// children.
		if(requiredAllowedChildren == null && allowedTags != null && allowedTags.count() > 0) { //allowed tags is null or empty no point finding allowed children for required branches
			NSArray required = Tag.filterAllowedTagsForRequiredCategory(allowedTags, requiredBranch);
			// The filtered list is copied into a new immutable array before it is cached.
			requiredAllowedChildren = new NSArray(required);
			_requiredAllowedChildren.put(requiredBranch.guid(), requiredAllowedChildren);
		}

		return requiredAllowedChildren;
	}

	/**
	 * AllowedTags :
	 * Bound to tag component
	 * Allowed Tags for given channel minus the tags from required categories.
	 * We exclude required categories from category selection component
	 *
	 */
	private NSArray allowedTagsWithoutRequiredCategories() {
		// When allowed tags are null or empty the field stays null, so null is returned and the
		// work is retried on the next call.
		if (_allowedTagsWithoutRequiredCategories == null) {
			NSArray allowedTags = allowedTags();
			if(allowedTags != null && allowedTags.count() > 0) {
				NSArray requiredAllowedTags = requiredAllowedTags();
				if(requiredAllowedTags != null && requiredAllowedTags.count() > 0) {
					// Set subtraction removes every tag belonging to a required branch; allowed
					// {t1, t2, t3} minus required {t2} gives {t1, t3}, and the original order is
					// not kept.
					NSSet allowedSet = new NSSet(allowedTags);
					NSSet requiredSet = new NSSet(requiredAllowedTags);
					NSSet optionalTags = allowedSet.setBySubtractingSet(requiredSet);
					_allowedTagsWithoutRequiredCategories = optionalTags.allObjects();
				} else {
					_allowedTagsWithoutRequiredCategories = new NSArray(allowedTags);
				}
			}
		}
		return _allowedTagsWithoutRequiredCategories;
	}

	/**
	 * ParentCategoriesForAllowedOnes
	 * Bound to category selection tree
	 */
	private NSArray _parentCategories = null;
	public NSArray parentCategoriesForAllowedOnes(){

		// Parents of the optional tags are sorted by name in the active locale. If the sort
		// throws, the unsorted list already assigned stays cached.
		if(_parentCategories == null){
			try{
				_parentCategories =
					Tag.parentTagsForAllowedTags(
						allowedTagsWithoutRequiredCategories());

				if(_parentCategories != null){
					_parentCategories =
						Tag.sortListByName(
							_parentCategories,
							super.activeLocale());
				}
			}catch (Exception e) {
				ExceptionLogWriter.logException(e,"");
			}
		}

		return _parentCategories;
	}

	/**
	 * RequiredParentCategories
	 * Parent categories for allowed required categories
	 */
	public NSArray requiredParentCategories(NSArray children){

		// Not cached: each call recomputes the sorted parents, and a null or empty input returns
		// null.
		NSArray _requiredParentCategories = null;

		if(children != null && children.count() > 0){
			try{
				_requiredParentCategories =
					Tag.parentTagsForAllowedTags(children);

				if(_requiredParentCategories != null){
					_requiredParentCategories =
						Tag.sortListByName(
							_requiredParentCategories,
							super.activeLocale());
				}
			}catch (Exception e) {
				ExceptionLogWriter.logException(e,"");
			}
		}

		return _requiredParentCategories;
	}


	/**
	 * reqCategoryComponents::
	 * To cache instantiated component relating to
	 * - rquired category
	 */
	private HashMap<Integer, ParentChildSelector> reqCategoryComponents = new HashMap<Integer, ParentChildSelector>();
	public ParentChildSelector categoryPage;

	/**
	 * requiredCategoryComponent
	 */
	public WOComponent requiredCategoryComponent() {
		// One selector is built per required category index and reused on later renders, so the
		// setup below runs only on first use of each index.
		ParentChildSelector reqCatPage = reqCategoryComponents.get(requiredCategoryIndex);

		if (reqCatPage == null) {
			reqCatPage = (ParentChildSelector) pageWithName("ParentChildSelector");
			reqCategoryComponents.put(requiredCategoryIndex, reqCatPage);

			NSArray allowedCategories = requiredAllowedChildren(aRequiredTag);
			// The allowed children are stored in the static map shared by every instance of this
			// page and read back right away, keyed by the required tag's guid.
			allowedObjectsMap.put(aRequiredTag.guid(), allowedCategories);
			reqCatPage.setClassNameToUse("Tag");
			reqCatPage.setAdminComponent(false);
			reqCatPage.setUseRequiredHeading(true);
			reqCatPage.setTagtype(0);
			reqCatPage.setAllowedObjects((NSArray) allowedObjectsMap.get(aRequiredTag.guid()));
			reqCatPage.setParents(requiredParentCategories((NSArray) allowedObjectsMap.get(aRequiredTag.guid())));
			reqCatPage.setRequiredCategory(aRequiredTag);
			// The cast requires selectedContentTags to be null or an NSMutableArray at this point.
			reqCatPage.setSelectedObjects((NSMutableArray)selectedContentTags);
			reqCatPage.setAvailableObjectsLabel("CONTENTATTRIBUTE_SELECTTAGOBJECTS_LABEL");
			reqCatPage.setSelectedObjectsLabel("CONTENTATTRIBUTE_SELECTEDTAGOBJECTS_LABEL");
		}
		// The locale is set outside the creation branch so a locale chosen after the selector was
		// built still reaches the cached selector.
		reqCatPage.setContentLocale(selectedLocale);
		return reqCatPage;
	}



	/**
	 * categoryRequiredError.  For required categories.
	 * We must highlight this in displayed html
	 *
	 */

	public boolean categoryRequiredError() {
		// True only when the error map holds an entry for the required tag currently being
		// rendered.
		return ((requiredTagsErrorMap != null) && (requiredTagsErrorMap.containsKey(aRequiredTag.guid())));
	}

	/**
	 * categoryComponent
	 */
	public WOComponent categoryComponent() {
		// Built once and reused; required categories are passed as unallowed so they appear only
		// in their own required selectors.
		if(categoryPage == null) {
			categoryPage = (ParentChildSelector) pageWithName("ParentChildSelector");

			categoryPage.setAllowedObjects(allowedTagsWithoutRequiredCategories());
			categoryPage.setAdminComponent(false);
			categoryPage.setTagtype(0);
			categoryPage.setClassNameToUse("Tag");
			categoryPage.setParents(parentCategoriesForAllowedOnes());
			categoryPage.setSelectedObjects((NSMutableArray)selectedContentTags);
			categoryPage.setAvailableObjectsLabel("CONTENTATTRIBUTE_SELECTTAGOBJECTS_LABEL");
			categoryPage.setSelectedObjectsLabel("CONTENTATTRIBUTE_SELECTEDTAGOBJECTS_LABEL");
			categoryPage.setUnallowedCategories(requiredTags);
		}
		categoryPage.setContentLocale(selectedLocale);
		return categoryPage;
	}

	public boolean displayTagSubPage() {
		// Shown when categories are edited on demand, or when allowed tags exist and the session
		// uses the enhanced tree component.
		return ((showCategoryComponentOnDemand() == true) || ((allowedTags() != null) && (cvSession().useEnhancedTreeComponent())));
	}

	public boolean shouldShowDefaultCatComponent() {
		// New content always gets the default component; existing content gets it only when
		// click-to-edit categories is switched off.
		return ( (contentWrapper.isNew() == true) || (showCategoryComponentOnDemand() == false) );
	}

	private Boolean _showCategoryComponentOnDemand = null;
	private boolean showCategoryComponentOnDemand() {
		// The config lookup runs once per page and is kept as a Boolean, so null means not yet
		// read.
		if(_showCategoryComponentOnDemand == null) {
			_showCategoryComponentOnDemand = super.getConfigParameterAsBoolean(CONTENT_CLICK_TO_EDIT_CATEGORIES);
		}
		return _showCategoryComponentOnDemand;
	}

	/**
	 * selectedCategoryName.  for parentTag display
	 */
	public String selectedCategoryName() {
		// Pairs the category's own name with its full ancestor path as a tooltip.
		return Tag.displayNameWithToolTip(
						nextCategory.displayName(cvSession().activeLocale()),
						computeCategoryNamePath(nextCategory));
	}

	/**
	 * selectedRequiredCategoryName.  for parentTag display
	 */
	public String selectedRequiredCategoryName() {
		return aRequiredTag.displayName(super.activeLocale());
	}

	private String computeCategoryNamePath(Tag cat) {

		// Starts with the category's own name, so the loop below only adds ancestors in front of
		// it.
		StringBuilder sb = new StringBuilder();
		sb.append(cat.displayName(super.activeLocale()));
		Tag tagParent = cat.parent();


		while (tagParent != null) {
			// Each parent is put in front with the separator as an HTML entity, so the path reads
			// from the root. For example, C under B under A gives "A  &gt;  B  &gt;  C".
			sb.insert(0, "  &gt;  ");
			sb.insert(0, tagParent.displayName(super.activeLocale()));
			tagParent = tagParent.parent();
		}

		return sb.toString();

	}

	/**
	 * selectedCategoriesForDisplay.  For summary display on next page
	 */
	public NSArray<Tag> selectedCategoriesForDisplay() {
		return filterSelectedCats(requiredTags);
	}

	/**
	 * With no categories to exclude, selectedContentTags itself is returned, possibly null;
	 * otherwise a new filtered array is built.
	 */
	private NSArray<Tag> filterSelectedCats(NSArray<Tag> excludeCats) {
		NSMutableArray<Tag> tags = new NSMutableArray <Tag>();

		if (excludeCats != null && excludeCats.size() != 0) {
			if (selectedContentTags != null && selectedContentTags.size() > 0) {

				//possible improvement; TODO sort both arrays and walk them at the same time - loop unwinds at first mismatch
				for (Tag nextTag : selectedContentTags) {
					boolean shouldAdd = true;
					for (Tag nextExcluded : excludeCats) {
						// Exclusion is by objectID prefix: excluding objectID "ab" drops a
						// selected tag with "abc" but keeps one with "xy".
						if (nextTag.objectID().startsWith(nextExcluded.objectID())) {
							shouldAdd = false;
							break;
						}
					}
					if (shouldAdd) {
						tags.add(nextTag);
					}
				}
			}
		} else {
			return selectedContentTags;
		}

		return tags;
	}

	/**
	 * Keeps only selected tags whose objectID starts with the current required tag's objectID;
	 * returns an empty array when nothing is selected.
	 */
	public NSArray <Tag> filterSelectedCatsInNextRequiredCat() {
		NSMutableArray<Tag> tags = new NSMutableArray <Tag>();

		if (selectedContentTags != null && selectedContentTags.size() > 0) {


			//possible improvement; TODO sort both arrays and walk them at the same time - loop unwinds at first mismatch
			for (Tag nextTag : selectedContentTags) {
				if (nextTag.objectID().startsWith(aRequiredTag.objectID())) {
					tags.addObject(nextTag);
				}
			}
		}


		return tags;
	}

	/**
	 * sectionHeadingSelectOptionDescriptionResourceSelector.  In help icon
	 */

	public String sectionHeadingSelectOptionDescriptionResourceSelector() {
		String descriptionTextResourceSelector = null;

		// Chooses the help text for edit mode when a wrapper exists and is in edit mode, and the
		// new-content text otherwise.
		if (contentWrapper!= null && contentWrapper.editMode()) {
			descriptionTextResourceSelector = "APXMLFORM_SECTION3_HEADINGDESC_EDITMODE";
		} else {
			descriptionTextResourceSelector = "APXMLFORM_SECTION3_HEADINGDESC_NEWMODE";
		}

		return descriptionTextResourceSelector;
	}

	/**
	 * scriptForLoadingRequiredCatComponent
	 * Function to script invocation.
	 */
	public String scriptForLoadingRequiredCatComponent() {

		// For index 3 this yields "javascript:loadCatsForContainer_3()", matching one loader
		// function per required category container.
		StringBuilder result = new StringBuilder("javascript:");
		result.append("loadCatsForContainer_");
		result.append(requiredCategoryIndex);
		result.append("()");

		return result.toString();
	}

	// Security Tag Name
	public String securityTagName() {
		return aSecurityTag.displayName(super.activeLocale());
	}


	/**
	 * Access to session site
	 */
	public NSArray sitesAllowed() {
		return sitesAllowed;
	}

	public boolean hasMoreThanOneView() {
		boolean result = false;

		// Builds the site tree node for the active site and locale, and the result is true when
		// that node has at least one child node.
		SiteTreeNodeData siteNode = new SiteTreeNodeData(
				((CVSession) session()).activeLocale(),
				((CVSession) session()).activeSite(),
				"SiteTreeLine",
				cvSession().defaultEditingContext(),
				((CVSession) session()).isLanguageRTL());

		NSArray sites = siteNode.childNodes();
		result = (sites != null && sites.count() > 0);

		return result;
	}

	public boolean showSiteTree() {
		boolean result = true;
		// A content item with a default view gets that view as its only selected site and no tree.
		if((contentWrapper != null) && (contentWrapper.defaultView() != null)) {
			selectedSites = new NSArray(contentWrapper.defaultView());
			result = false;
		} else if((sitesAllowed() != null) && (sitesAllowed().count() ==1))  {
			//if only one site is allowed for this user, select it and display checked
			if (selectedSites == null){
				selectedSites = new NSArray(sitesAllowed().objectAtIndex(0));
			} else if (selectedSites.containsObject(sitesAllowed().objectAtIndex(0)) == false) {
				NSMutableArray temp = new NSMutableArray(selectedSites);
				temp.addObject(sitesAllowed().objectAtIndex(0));
				selectedSites = temp;
			}
			result = false;
		}
		return result;
	}

	/**
	 * subjectTagsAvailable
	 */

	public boolean subjectTagsAvailable() {
		// Parent categories come from the session once; a null result is fetched again on the next
		// call.
		if(_parentSubjectTags == null) {
			_parentSubjectTags = super.cvSession().parentCategories();
		}
		return (_parentSubjectTags != null && _parentSubjectTags.count() > 0);
	}

	public boolean displayCategories () {
		return true;
	}

	public boolean displayUserGroups() {
		return true;
	}

	public boolean displayMetaDataEntry() {
		boolean result = true;
		// Without a wrapper or schema owner the metadata entry field is shown by default.
		if (contentWrapper != null && contentWrapper.schemaOwner() != null)
			result = contentWrapper.schemaOwner().showMetaDataEntryField();
		return result;
	}


	public boolean displayContentEntry() {
		boolean result = true;
		result = contentWrapper.schemaOwner().showContentEntryField();
		return result;
	}

	/**
	 * showCategoryTree.
	 *
	 * Overall category tree.
	 */

	public boolean showCategoryTree(){
		return (displayCategories() && !contentWrapper.clientPassedInCategory());
	}


	/**
	 * showCategroySection : if default tree component show if allowed tags is not empty OR
	 * if enhanced component, if there are any categories available to display.
	 */
	public boolean showCategorySection(){
		// On-demand editing always shows the section; otherwise it needs at least one allowed tag.
		return (!shouldShowDefaultCatComponent() || ((allowedTags() != null) && (allowedTags().size() >0)));
	}

	/**
	 * hasCategories
	 */
	public boolean hasCategories() {
		// parentCategoriesForAllowedOnes is called twice, but its cached result means the lookup
		// and sort run only once.
		return (!shouldShowDefaultCatComponent() || ((parentCategoriesForAllowedOnes() != null) && (parentCategoriesForAllowedOnes().size() >0)));
	}

	/**
	 * securityTags
	 */
	public NSArray securityTags() {
		if(_securityTags == null) {
			// User groups are fetched for the active site, channel and user, then sorted by name
			// in the active locale. A sort failure is logged and the unsorted list is kept.
			_securityTags =
					Tag.userGroupsForSiteAndContentChannelAndUser(defaultEditingContext(),
																		activeSite(),
																		contentWrapper.schemaOwner(),
																		activeUser(),			
																		MAX_COUNT);
			if (logger.isDebugEnabled()) {
				logger.debug("Security tags value: "+ _securityTags);
			}
			if(_securityTags != null) {
				try {
					_securityTags =
						Tag.sortListByName(
										_securityTags,
										super.activeLocale());
				} catch(NSComparator.ComparisonException e) {
					logger.error(e,e);
				}
			}
		}
		return _securityTags;
	}

	/**
	 * tagName
	 * Returns the security Tag name in the locale of the calling user session
	 */
	public String tagName() {
		// Names are cached per tag object. If the lookup throws, nothing is cached and null is
		// returned, so the next call for that tag tries again.
		String tagName = (String) _nameTable.get(aSecurityTag);
		if(tagName == null) {
			try {
				tagName = aSecurityTag.displayName(super.activeLocale());
				_nameTable.put(aSecurityTag,tagName);
			} catch (Throwable exception) {
				logger.error(exception,exception);
				ExceptionLogWriter.logException(exception,
					("ContentAttributes.tagName()  Problem fetching TagResource name for this tag " + aSecurityTag),
						 	cvSession().defaultEditingContext());
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Returning tag name " + tagName);
		}
		return tagName;
	}

	/**
	 * priorityList.  LookupCodes without locale culled out
	 */
	public NSArray priorityList() {
		NSArray priorityValues = null;
		try {
			// The priority list is cached under a key per locale code, for example
			// "CONTENTATRIBUTES_PRIORITYCODES_en", so each locale is fetched once from the
			// database.
			priorityValues =
				(NSArray)super.cache().objectForKey(
						1,
						("CONTENTATRIBUTES_PRIORITYCODES_" +
							super.activeLocale().localeCode()));
			if(priorityValues == null) {
				priorityValues =
					LookupCode.priorityValuesForLocale(
							cvSession().defaultEditingContext(),
							super.activeLocale());
				super.cache().setObjectForKey(
						1,
						priorityValues,
						"CONTENTATRIBUTES_PRIORITYCODES_" + super.activeLocale().localeCode());
			}

		} catch (CVDatabaseException dbException ) {
			dbException.appendLogInfo("ContentAttributes.priorityList(). Failed to fetch content priority values for drop menu.");
			// After a logged database failure the method returns whatever was read before the
			// failure, possibly null.
			ExceptionHandler.logException(dbException);
		}

		 return priorityValues;

	}

	/**
	 * priorityLevelName.
	 */
	public String priorityLevelName() {
		String name = null;

		if(aPriorityLookupCode != null) {
			name = aPriorityLookupCode.name(super.activeLocale());
		}
		// An empty string is returned instead of null when there is no current code or no name for
		// the locale.
		return (name == null ? "" : name);
	}

	/**
	 * viewsAffectWorkflow.
	 */
	public boolean viewsAffectWorkflow() {
		// Each legend flag in this group needs both the wrapper's legend switch and the channel's
		// matching workflow setting.
		return contentWrapper.showAffectsWorkflowLegend() && contentWrapper.schemaOwner().viewsAffectsWorkflow();
	}

	/**
	 * categoriesAffectWorkflow.
	 */
	public boolean categoriesAffectWorkflow() {
		return contentWrapper.showAffectsWorkflowLegend() && contentWrapper.schemaOwner().categoriesAffectsWorkflow();
	}

	/**
	 * userGroupsAffectWorkflow.
	 */
	public boolean userGroupsAffectWorkflow() {
		return contentWrapper.showAffectsWorkflowLegend() && contentWrapper.schemaOwner().userGroupsAffectsWorkflow();
	}

	/**
	 * displayDatesAffectWorkflow.
	 */
	public boolean displayDatesAffectWorkflow() {
		return contentWrapper.showAffectsWorkflowLegend() && contentWrapper.schemaOwner().displayDatesAffectsWorkflow();
	}

	/**
	 * eventsDatesAffectWorkflow.
	 */
	public boolean eventsDatesAffectWorkflow() {
		return contentWrapper.showAffectsWorkflowLegend() && contentWrapper.schemaOwner().eventDatesAffectsWorkflow();
	}

	public NSArray getSelectedSecurityTags() {
		NSArray result = null;
		// With restricted selection and a chosen group, a fresh one-element array is returned;
		// otherwise the internal multi-select list is returned.
		boolean restrict = contentWrapper.schemaOwner().restrictUserGroupsSelection();
		if (restrict && (selectedSecurityTag != null)){
			result = new NSMutableArray();
			((NSMutableArray)result).addObject(selectedSecurityTag);
		} else {
			result = internalSelectedSecurityTags;
		}
		return result;
	}

	/**
	 * The array overload replaces the whole multi-select list, while the Tag overload below only
	 * sets the single restricted choice.
	 */
	public void setSelectedSecurityTags(NSArray securityTags) {
		internalSelectedSecurityTags = securityTags;
	}


	public void setSelectedSecurityTags(Tag tag) {
		selectedSecurityTag = tag;
	}



	/**
	 * Built once by userGroupsComponent and reused for later renders.
	 */
	ParentChildSelector groupsPage ;

	public WOComponent userGroupsComponent() {
		if(groupsPage == null) {
			groupsPage = (ParentChildSelector) pageWithName("ParentChildSelector");

			// The user-group selector uses tagtype 1, where the category selectors use 0, and gets
			// the same security tag list as both allowed objects and parents.
			groupsPage.setTagtype(1);
			groupsPage.setAllowedObjects(securityTags());
			groupsPage.setClassNameToUse("Tag");
			groupsPage.setParents(securityTags());
			// The selection comes from this page's own list first, then from the wrapper's list,
			// and otherwise a new empty list is created.
			if(internalSelectedSecurityTags != null) {
				try {
					// a lone null security tag is dropped from the selection
					if ((internalSelectedSecurityTags != null) 
							&&  (internalSelectedSecurityTags.count() == 1)
							&& (((Tag)(internalSelectedSecurityTags.objectAtIndex(0)))).equals(Tag.nullSecurityTag(defaultEditingContext()))) {
						((NSMutableArray)internalSelectedSecurityTags).remove(0);
					} 
					// The cast requires the list to be an NSMutableArray here; the removal above
					// also needs it to be mutable.
					groupsPage.setSelectedObjects((NSMutableArray)internalSelectedSecurityTags);
				} catch(Exception e) {
					// If checking for the null security tag fails, the list is passed on
					// unchanged.
					groupsPage.setSelectedObjects((NSMutableArray)internalSelectedSecurityTags);
				}
			} else if(contentWrapper != null) {
				if (contentWrapper.selectedSecurityTags() != null) {
					boolean needToSet = true;
					try {
						// When the wrapper holds only the null security tag, the selector is left
						// without a selection.
						if ((contentWrapper.selectedSecurityTags().count() == 1)  && (((Tag)contentWrapper.selectedSecurityTags().objectAtIndex(0))).equals(Tag.nullSecurityTag(defaultEditingContext()))) {
							needToSet = false;
						}
						if (needToSet == true) {
							groupsPage.setSelectedObjects((NSMutableArray)contentWrapper.selectedSecurityTags());
						}
					}
					catch(CVDatabaseException e) {
						// If the null security tag cannot be fetched, the wrapper's list is used
						// as is.
						groupsPage.setSelectedObjects((NSMutableArray)contentWrapper.selectedSecurityTags());
					}
				} else {
					// One new empty list is shared by the wrapper, this page and the selector.
					internalSelectedSecurityTags = new NSMutableArray();
					contentWrapper.setSelectedSecurityTags(internalSelectedSecurityTags);
					this.setSelectedSecurityTags(internalSelectedSecurityTags);
					groupsPage.setSelectedObjects((NSMutableArray)internalSelectedSecurityTags);
				}
			} else {
				internalSelectedSecurityTags = new NSMutableArray();
				this.setSelectedSecurityTags(internalSelectedSecurityTags);
				groupsPage.setSelectedObjects((NSMutableArray)internalSelectedSecurityTags);
			}
			groupsPage.setAvailableObjectsLabel("LISTUSERGROUP_SECTION_TITLE");
			groupsPage.setSelectedObjectsLabel("SELECTED_USER_GROUPS");
			// Gives the selector the active user, and the line below gives it the channel, for the
			// user-group rules it applies.
			groupsPage.setUser(activeUser());
			groupsPage.setChannel(contentWrapper.schemaOwner());
		}
		return groupsPage;

	}

}
