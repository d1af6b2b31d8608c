/*
 * A search form for users whose page bindings collect name, email, status, role, tag, site and
 * locale criteria. When the search action runs, searchUser checks the criteria with isValid, turns
 * them into a qualifier through UserInformation.qualifierForUsers and opens a UserList page. That
 * page is given the qualifier, the admin flag, the parent team, the page flow, this page as its
 * return page and a status filter derived from the chosen status codes. Tag, role, category and
 * status lookups are fetched on first use and kept in fields, so later calls reuse them. The tag
 * selector component is handed the same selectedTags array this page passes to the qualifier.
 */
package com.renrevia.admin.user;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.admin.design.ParentChildSelector;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.SecurityRole;
import com.renrevia.model.Tag;
import com.renrevia.model.UserInformation;
import com.renrevia.model.WorkTeam;
import com.renrevia.model.utilities.HasPageFlow;
import com.renrevia.model.utilities.StackPageFlow;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.wrappers.UserXMLWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

public class UserFind extends AdminBasePage implements INavigationForm, HasPageFlow<String>
{
	private static final String _className = "UserFind";
	
	// Core Bindings
	public String						userFirstName					= null;
	public String						userLastName					= null;
	public String						userName						= null;
	public String						email							= null;
	public String						active							= null;
	public Locale						localeItem						= null;
	public NSArray						locales;
	/**
	 * Switches the form between admin and web user searches: it picks which roles are offered,
	 * whether a site is required, and whether the site tree, content locales and categories are
	 * shown.
	 */
	public boolean						isAdminUser						= true;
	public Locale						selectedLocale					= null;
	private NSArray						_siteArray						= null;
	public NSArray						selectedSites					= null;
	public com.renrevia.model.Site		aView							= null;
	public NSArray						_tags							= null;
	/**
	 * Starts as an empty mutable array because categoryComponent casts it to NSMutableArray and
	 * gives the selector this same instance, so choices made in the selector are what
	 * buildQualifier later sends.
	 */
	private NSArray						selectedTags					= new NSMutableArray();
	public boolean						matchAllTopics					= false;
	/**
	 * Only matchAnyTopic and matchAnyRole reach the qualifier; the matchAll flags are not read
	 * anywhere in this class.
	 */
	public boolean						matchAnyTopic					= true;
	public SecurityRole					role;
	public NSArray						selectedRoles					= null;
	public boolean						matchAnyRole					= true;
	public boolean						matchAllRoles					= false;
	/**
	 * Reset and set by isValid on every search attempt so the template can flag a missing site
	 * selection.
	 */
	public boolean						siteSelectionError				= false;

	public NSArray						contentLocales					= null;
	public NSArray						availableContentLocales			= null;

	public WorkTeam						parentTeam						= null;
	/**
	 * Stack of page names that is passed on to UserList and read by cancelChanges to decide where
	 * to go back to.
	 */
	private StackPageFlow<String>		pageFlow;
	
	/**
	 * aUserStatus is the loop item used by userStatusString; selectedUserStatuses holds the chosen
	 * codes out of Y, M, N and L.
	 */
	public String aUserStatus;
	public NSArray selectedUserStatuses = null;

	public UserFind( WOContext context )
	{
		super( context );
		// Captured once at construction and later read by showContentLocales.
		this.availableContentLocales = super.activeSite().availableLocales();
	}

	public void setIsAdminUser( boolean val )
	{
		isAdminUser = val;
	}
	

	public NSArray tags()
	{
		// A failed fetch is only logged and leaves _tags null, so the next call tries again
		// instead of caching the failure.
		if( _tags == null ) {
			try {
				_tags = Tag.parentTagsForLocaleAndSiteAndCode( super.defaultEditingContext(), super.activeLocale(), super.activeSite(), categoriesCode() );
			} catch( Exception e ) {
				logger.error(e, e);
			}
		}
		return _tags;
	}
	
	/**
	 * Returns null when the lookup fails, and that null is passed on unchanged to the tag query in
	 * tags().
	 */
	private LookupCode categoriesCode()
	{
		LookupCode code = null;

		try {
			code = LookupCode.subjectTagCode( super.defaultEditingContext() );
		} catch( CVDatabaseException e ) {
			e.appendLogInfo("UserFind.categoriesCode() -- Unable to fetch Subject Tag LookupCode." );
			super.logException( e );
		}
		return code;
	}

	private NSArray _parentCategories = null;

	ParentChildSelector catPage;

	public NSArray parentCategoriesForAllowedOnes()
	{
		if( _parentCategories == null ) {
			try {
				// Derived from tags(), so it is only as complete as that fetch, then sorted by
				// name in the active locale; a failure leaves it null and a later call retries.
				_parentCategories = Tag.parentTagsForAllowedTags( tags() );
				if( _parentCategories != null ) {
					_parentCategories = Tag.sortListByName( _parentCategories, super.activeLocale() );
				}
			} catch( Exception e ) {
				ExceptionLogWriter.logException( e, "" );
			}
		}
		return _parentCategories;

	}
	
	/**
	 * Null or empty input is ignored, so the earlier selection stays in place rather than being
	 * cleared.
	 */
	public void setSelectedTags( NSArray s )
	{
		if( s != null && s.count() >= 1 ) {
			selectedTags = s;
		}
	}
	

	public NSArray getSelectedTags()
	{
		return selectedTags;
	}



	public WOComponent categoryComponent()
	{
		// The selector is built only once, so tags, parents and the selected array are fixed at
		// that first call and later changes to them do not reach it.
		if( catPage == null ) {
			catPage = (ParentChildSelector) pageWithName( "ParentChildSelector" );
			catPage.setAllowedObjects( tags() );
			catPage.setClassNameToUse( "Tag" );
			catPage.setParents( parentCategoriesForAllowedOnes() );
			catPage.setSelectedObjects( (NSMutableArray) selectedTags );
			catPage.setAvailableObjectsLabel( "CONTENTATTRIBUTE_SELECTTAGOBJECTS_LABEL" );
			catPage.setSelectedObjectsLabel( "CONTENTATTRIBUTE_SELECTEDTAGOBJECTS_LABEL" );
		}
		return catPage;
	}

	private NSMutableArray _userStatuses =null;
	/**
	 * Fixed list of the four status codes; searchUser compares the selection against it to tell
	 * when every status was chosen.
	 */
	public NSArray userStatuses()
	{
		if (_userStatuses == null) {
			try {
				_userStatuses = new NSMutableArray();
				_userStatuses.addObject("Y");
				_userStatuses.addObject("M");
				_userStatuses.addObject("N");
				_userStatuses.addObject("L");
			} catch (Throwable e) {
				logger.error(e, e);
			}
		}
		return _userStatuses;
	}
			
	/**
	 * Maps a status code to its localized label, for example "M" gives the imported status text;
	 * an empty, null or unknown code gives null.
	 */
	public String userStatusString()
	{
		String _userStatusString = null;
		if( this.aUserStatus != null && ! this.aUserStatus.isEmpty()) {
			if( this.aUserStatus.equals("Y") ) {
				_userStatusString = ((CVSession) session()).getLocalizedResource("USERLIST_ACTIVESTATUS");
			} else if( this.aUserStatus.equals("N") ) {
				_userStatusString = ((CVSession) session()).getLocalizedResource("USERLIST_INACTIVESTATUS");
			} else if( this.aUserStatus.equals("L") ) {
				_userStatusString = ((CVSession) session()).getLocalizedResource("USERLIST_LOCKEDSTATUS");
			} else if( this.aUserStatus.equals("M") ) {
				_userStatusString = ((CVSession) session()).getLocalizedResource("USERLIST_IMPORTEDSTATUS");
			}
		}
		return _userStatusString;
	}

	private NSArray		_roles		= null;

	/**
	 * The result is cached the first time it is computed, so isAdminUser has to be set before the
	 * roles are first rendered. Admin searches get the non-web roles owned by the site and web
	 * searches get web roles; a failure leaves null, which makes hasRoles false.
	 */
	public NSArray		roles()
	{
		if( _roles == null ) {
			try {
				if( isAdminUser ) {
					_roles = SecurityRole.notWebRolesOwnedBySite( super.defaultEditingContext(), super.activeLocale(), super.activeSite() );
				} else {
					_roles = SecurityRole.webBasedRolesInSite( super.defaultEditingContext(), super.activeLocale(), super.activeSite() );
				}
			} catch( Throwable e ) {
				logger.error(e, e);
			}
		}
		return _roles;
	}

	public String roleName()
	{
		// Requires role to have been set by the role loop binding before this is called.
		return role.displayName( activeLocale() );
	}

	public boolean hasRoles()
	{
		NSArray roles = roles();
		return roles != null && roles.count() > 0;
	}


	public EOQualifier buildQualifier()
	{
		EOQualifier qualifierToUse = null;

		// Privileged users pass selectedSites as is, even when it is null, while other users fall
		// back to their own views when no site was chosen, which limits results to sites they can
		// see.
		if( super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin() ) {
			// The user is either a super user, admin user or support user so we
			// don't to restrict the view.
			qualifierToUse = UserInformation.qualifierForUsers( super.activeSite(), isAdminUser, userName, userFirstName, userLastName, email, selectedRoles, selectedTags, selectedSites, active, selectedUserStatuses,
					selectedLocale, contentLocales, matchAnyTopic, matchAnyRole, true );
		} else {
			// This is a site level user and needs to be restrained by the
			// views of the active user.
			NSArray views = selectedSites != null ? selectedSites : super.activeUser().views();
			qualifierToUse = UserInformation.qualifierForUsers( super.activeSite(), isAdminUser, userName, userFirstName, userLastName, email, selectedRoles, selectedTags, views, active, selectedUserStatuses, selectedLocale,
					contentLocales, matchAnyTopic, matchAnyRole, true );
		}

		return qualifierToUse;
	}
	
	public WOComponent searchUser()
	{
		WOComponent nextPage = null;

		// Returns null when validation fails, leaving this page in place with siteSelectionError
		// set.
		if( isValid() ) {

			EOQualifier filter = buildQualifier();
			nextPage = (UserList) pageWithName( "UserList" );
			((UserList) nextPage).setIsAdminUser( isAdminUser );
			((UserList) nextPage).setParentTeam( this.getParentTeam() );
			((UserList) nextPage).setFilter( filter );
			((UserList) nextPage).setReturnPage( this );
			// The page flow is handed on only when one exists, so UserList keeps whatever flow it
			// already has otherwise.
			if (this.getPageFlow() != null) {
				((UserList) nextPage).setPageFlow(this.getPageFlow());
			}
			
			if (this.selectedUserStatuses!=null && this.selectedUserStatuses.count() > 0){
				// The branches run from the largest set to single codes, so the first one matched
				// wins; for example Y, N and L with no M fails the all check and the Y-M-N and
				// Y-M-L checks, then matches ACTIVE_INACTIVE_LOCKED.
				if ( this.selectedUserStatuses.containsAll(userStatuses()) ) {
					((UserList) nextPage).setSelectedStatus(UserXMLWrapper.UserFilterStatus.ALL);
				} else if ( this.selectedUserStatuses.contains("Y") && 
						this.selectedUserStatuses.contains("M") && 
						this.selectedUserStatuses.contains("N")) {
					((UserList) nextPage).setSelectedStatus(UserXMLWrapper.UserFilterStatus.ACTIVE_IMPORTED_INACTIVE);
				} else if ( this.selectedUserStatuses.contains("Y") && 
						this.selectedUserStatuses.contains("M") && 
						this.selectedUserStatuses.contains("L")) {
					((UserList) nextPage).setSelectedStatus(UserXMLWrapper.UserFilterStatus.ACTIVE_IMPORTED_LOCKED);
				} else if ( this.selectedUserStatuses.contains("Y") && 
						this.selectedUserStatuses.contains("N") && 
						this.selectedUserStatuses.contains("L")) {
					((UserList) nextPage).setSelectedStatus(UserXMLWrapper.UserFilterStatus.ACTIVE_INACTIVE_LOCKED);
				} else if ( this.selectedUserStatuses.contains("M") && 
						this.selectedUserStatuses.contains("N") && 
						this.selectedUserStatuses.contains("L")) {
					((UserList) nextPage).setSelectedStatus(UserXMLWrapper.UserFilterStatus.IMPORTED_INACTIVE_LOCKED);
				} else if ( this.selectedUserStatuses.contains("Y") && 
						this.selectedUserStatuses.contains("L")){
					((UserList) nextPage).setSelectedStatus(UserXMLWrapper.UserFilterStatus.ACTIVE_LOCKED);
				} else if ( this.selectedUserStatuses.contains("Y") && 
						this.selectedUserStatuses.contains("N") ) {
					((UserList) nextPage).setSelectedStatus(UserXMLWrapper.UserFilterStatus.ACTIVE_INACTIVE);
				} else if ( this.selectedUserStatuses.contains("Y") && 
						this.selectedUserStatuses.contains("M") ) {
					((UserList) nextPage).setSelectedStatus(UserXMLWrapper.UserFilterStatus.ACTIVE_IMPORTED);
				} else if ( this.selectedUserStatuses.contains("N") && 
						this.selectedUserStatuses.contains("L")){
					((UserList) nextPage).setSelectedStatus(UserXMLWrapper.UserFilterStatus.INACTIVE_LOCKED);
				} else if ( this.selectedUserStatuses.contains("N") && 
						this.selectedUserStatuses.contains("M") ){
					((UserList) nextPage).setSelectedStatus(UserXMLWrapper.UserFilterStatus.INACTIVE_IMPORTED);
				} else if ( this.selectedUserStatuses.contains("L") && 
						this.selectedUserStatuses.contains("M") ){
					((UserList) nextPage).setSelectedStatus(UserXMLWrapper.UserFilterStatus.LOCKED_IMPORTED);
				} else if ( this.selectedUserStatuses.contains("Y") ) {
					((UserList) nextPage).setSelectedStatus(UserXMLWrapper.UserFilterStatus.ACTIVE);
				} else if ( this.selectedUserStatuses.contains("L") ) {
					((UserList) nextPage).setSelectedStatus(UserXMLWrapper.UserFilterStatus.LOCKED);
				} else if ( this.selectedUserStatuses.contains("N") ) {
					((UserList) nextPage).setSelectedStatus(UserXMLWrapper.UserFilterStatus.INACTIVE);
				}
			} else {
				//default if none selected is "All status"
				((UserList) nextPage).setSelectedStatus(UserXMLWrapper.UserFilterStatus.ALL);
			}

		}

		return nextPage;

	}

	/**
	 * Only admin searches need a site; web user searches always pass. showSiteTree can fill
	 * selectedSites first, so a user with a single allowed site passes without choosing.
	 */
	public boolean isValid()
	{
		this.siteSelectionError = false;

		//Site is a required field for the admin user
		if( this.isAdminUser && (this.selectedSites == null || this.selectedSites.count() == 0) ) {
			this.siteSelectionError = true;
		}

		return !this.siteSelectionError;
	}
	
	public boolean hasLocales()
	{
		// The locales are re-read from the active site on every call, and the chooser is shown
		// only when the site has more than one.
		this.locales = this.activeSite().availableLocales();
		return this.locales != null && this.locales.count() > 1;
	}

	/**
	 * Besides deciding visibility, this preselects the only allowed site when the active user has
	 * exactly one. The template must evaluate it before a search for that preselection to happen.
	 */
	public boolean showSiteTree()
	{
		boolean result = true;

		if( !this.isAdminUser ) {
			result = false;

		}

		else if( allowedSitesForActiveUser() != null && allowedSitesForActiveUser().count() == 1 ) {
			this.selectedSites = new NSArray( allowedSitesForActiveUser().objectAtIndex( 0 ) );
			result = false;
		}
		return result;
	}

	public NSArray allowedSitesForActiveUser()
	{
		// Clearing the field first makes every call fetch again, so showSiteTree's up to three
		// calls each hit the session; null is returned on failure.
		this._siteArray = null;
		if( this._siteArray == null ) {
			try {
				this._siteArray = super.cvSession().allowedSitesForActiveUserFull();
			} catch( Throwable exception ) {
				ExceptionLogWriter.logException( exception, "ContentFind.allowedSitesForActiveUser()" );
			}
		}

		return this._siteArray;
	}

	public WOComponent addNewUser()
	{
		// Builds a fresh wrapper that carries the current admin flag and opens it in the UserInfo
		// editor.
		UserXMLWrapper wrapper = new UserXMLWrapper( true );
		wrapper.setAdminUser( isAdminUser );
		UserInfo nextPage = (UserInfo) pageWithName( "UserInfo" );
		nextPage.useWrapper( wrapper );
		return nextPage;
	}
	
	public WOComponent cancelChanges()
	{
	  	WOComponent nextPage    = null;
	  
		// The current page of the flow decides the return target; without a flow the user always
		// goes to UserHome.
		String returnPageName = (this.getPageFlow() != null ? this.getPageFlow().getCurrentPage() : null);

		if ("TeamMembersList".equals(returnPageName)) {
			if (this.getParentTeam() != null) {
				nextPage = this.pageWithName("TeamMembersList");
				((TeamMembersList)nextPage).setParentTeam(this.getParentTeam());
				((TeamMembersList)nextPage).setWODisplayGroup();
			} else {
				// With no parent team to rebuild the team list, nextPage stays null.
				logger.warn("UserFind.cancelChanges(): parentTeam is null when returnPageName=" + returnPageName); 
			}
		} else {
			nextPage = this.pageWithName("UserHome");
		}
	  
	  	return nextPage;
	}

	public WOComponent processForm(String actionChoice) {
	  	WOComponent nextPage    = null;
	  
		if ( actionChoice != null ) {
			// Actions are trimmed and compared case-insensitively, so " searchuser " runs the
			// search; a null or unknown action returns null.
			if (actionChoice.trim().toUpperCase().equals("SEARCHUSER")) {
				nextPage = searchUser();
			}
			//If they hit the cancel changes button JUST do that, don't call any validation methods
			else if (actionChoice.trim().toUpperCase().equals("CANCELCHANGES")) {
				nextPage = cancelChanges();
			}
		}
		
		return(nextPage);

	}
	
	public boolean showContentLocales()
	{
		// Content locales are offered only to admin searches on a site with more than one
		// available locale.
		return(this.isAdminUser && this.availableContentLocales != null && this.availableContentLocales.count() > 1);
	}
	 
	public void setParentTeam(WorkTeam team) {
		this.parentTeam = team;
	}
	
	public WorkTeam getParentTeam() {
		return(this.parentTeam);
	}

	/** The name of the team in the active locale. */
	public String parentTeamName() {
		// parentTeam must be set before this is called.
		return parentTeam.name(activeLocale());
	}

	public boolean showCategories() 
	{
	    return(this.isAdminUser);
	}
	
	public StackPageFlow<String> getPageFlow() {
		return(this.pageFlow);
	}
	
	public void setPageFlow(StackPageFlow<String> pageFlow) {
		this.pageFlow = pageFlow;
	}

}
