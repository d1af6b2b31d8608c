package com.renrevia.admin.user;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.WorkTeam;
import com.renrevia.model.utilities.logs.audit.WorkTeamActivityLog;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOMessage;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * List of all worksTeams for a repository
 * It allows the user to additionaly see parents and children.
 */
public class WorkTeamList extends AdminHoverListPage implements INavigationForm, IDeletableContentContainer {

	/**
	 * Repetition variable for the team row being rendered; the per-team actions and checks below
	 * act on it.
	 */
	public WorkTeam team = null;
	public NSArray<WorkTeam> teams = null;
	public String statusFont = "normal";
	public boolean selectionError = false;
	public String backErrorWoPage = "WorkTeamList";
	public String deleteErrorBackText = "WORKTEAMLIST_BACK_MESSAGE";
	public String deleteErrorTitle = "WORKTEAMLIST_DELETE_ERROR_MESSAGE";


	private final int numberOfObjectsPerBatch = 20;
	protected NSMutableArray<WorkTeam> _selectedObjects = new  NSMutableArray<WorkTeam>();
	public WorkTeam parent = null;
	
	public WorkTeam breadCrum = null;
	public NSMutableArray _crumList = new NSMutableArray();

	/**
	 * This is a basic constructor. Standard way of instantiating
	 * @param context the context
	 */
	public WorkTeamList(WOContext context) {
		super(context);
	}

	/**
	 * @return  An array of all teams for the current repository and current parent team
	 */
	public NSArray fetchTeams()
	{
		// Fetched once and then cached. setParent does not clear it, so the parent must be set
		// before the first fetch.
		if(teams==null)
			teams =WorkTeam.fetchTeamsForRepositoryParentId
		(defaultEditingContext(),activeSite(), parent);
		return teams;
	}

	/**
	 * Sets the parent of this WorkTeamList
	 * @param _parent the parent
	 */
	public void setParent(WorkTeam _parent)
	{
		parent=_parent;
	}

	/**
	 * @return  the parent
	 */
	public WorkTeam getParent()
	{
		return parent;
	}
	/**
	 * @return the list of workTeams for the bread crum
	 */
	public NSArray breadCrumList()
	{
		NSArray list =null;
		
		if(getParent()!=null)
		{
			// resolveBreadCrumList appends to this field, so it is emptied first; otherwise each
			// render would repeat the chain.
			_crumList = new NSMutableArray();
			list=resolveBreadCrumList(getParent());
		}
		
		return list;
	}
	
	/**
	 * Recurses up to the root before appending, so the list runs root first and ends with the
	 * given team. Example: A > B > C with C gives [A, B, C]. It never clears _crumList; the caller
	 * does.
	 */
	public NSMutableArray resolveBreadCrumList(WorkTeam parent)
	{
		if(parent!=null)
			if (parent.parent() !=null)
				{	  
				    this.resolveBreadCrumList(parent.parent());
				}
		
		if (parent != null)
			_crumList.addObject(parent);	
		return _crumList;
	}
	/**@return the display name for the breadcrum
	 */
	public String getCrumName()
	{
		return breadCrum.name(activeLocale());
	}
	/**@return true if last breadcrum in the list, otherwise false
	 */
	public boolean isLastCrum()
	{
		// True for the team that resolveBreadCrumList appended last, which is the current parent.
		return (_crumList.indexOfObject(breadCrum)==(_crumList.count()-1));
	}
	
	/**
	 * @return true if this team has children
	 */
	public boolean hasChildren()
	{
		NSArray children = team.children();
		return( children!=null && children.count()>0);
	}
	/**
	 * @return the listPage if deletion has succedded or the error page if errors occured
	 */
	public WOComponent deleteAction()
	{   
		WOComponent nextPage = null;
		EOEditingContext ec = super.defaultEditingContext();
		try {				
			// Record an audit for each of the selected workteams, then delete it
			if (_selectedObjects.count()>0){
				// Walks the selection from last to first; each team is logged and prepared before
				// it is marked deleted.
				for (int i = _selectedObjects.count(); i > 0;){
					WorkTeam teamToDelete = _selectedObjects.objectAtIndex(--i);
					WorkTeamActivityLog.logDeleteWorkTeam(teamToDelete);
					teamToDelete.prepareForDeletion();
					ec.deleteObject(teamToDelete);
				}
			}
			// Runs even when nothing is selected.
			ec.saveChanges();	
			nextPage = listPage();
		}
		catch (CVDatabaseException dbException) {
			dbException.appendLogInfo("WorkTeamList.deleteAction(). Problem deleting teams for site " +super.activeSite().referenceKey());
			ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);		
			exceptionHandler.logException(cvSession().defaultEditingContext());
			ec.revert();				
			nextPage = super.detailedErrorPage(pageWithName(backErrorWoPage),
												cvSession().getLocalizedResource(deleteErrorBackText),
												cvSession().getLocalizedResource(deleteErrorTitle),
												exceptionHandler.userMessage(super.activeLocale()));					    
		}
		catch (Throwable t) {
			CVDatabaseException dbException = new CVDatabaseException(t);
			dbException.appendLogInfo("WorkTeamList.deleteAction(). Problem deleting teams for site " +super.activeSite().referenceKey());			
			ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);		
			exceptionHandler.logException(cvSession().defaultEditingContext());
			ec.revert();				
			nextPage = super.detailedErrorPage(pageWithName(backErrorWoPage),
												cvSession().getLocalizedResource(deleteErrorBackText),
												cvSession().getLocalizedResource(deleteErrorTitle),
												exceptionHandler.userMessage(super.activeLocale()));					    
		}
		return nextPage;
	}

	/**
	 * Returns a new instance of this page with its display group set up
	 * @return  the new list page
	 */
	public WOComponent listPage()
	{
		// The new instance has no parent set, so it lists top-level teams and fetches them again
		// without the deleted ones.
		WOComponent nextPage = pageWithName("WorkTeamList");
		((WorkTeamList)nextPage).setWODisplayGroup();

		return nextPage;
	}

	/**
	 * Checks if any teams are defined for this site
	 * @return true if there are no teams defined for this site
	 */
	public boolean noTeamsDefined()
	{
		return dataDisplayGroup.allObjects()==null || dataDisplayGroup.allObjects().count()==0;
	}
	/**
	 * @return true if the use can delete teams, false otherwise
	 */
	public boolean canDeleteTeams()
	{
		return super.canDeleteWorkTeams();
	}
	/**
	 * @return true if the use can edit teams, false otherwise
	 */
	public boolean canEditTeams()
	{
		return super.canModifyWorkTeams();
	}

	/**
	 * Checks if this team is marked for deletion
	 * @return true if this team is marked for deletion, false otherwise
	 */
	public boolean deleteThisTeam()
	{

		return _selectedObjects.containsObject(team);
	}
	/**
	 * Sets the deleteThisTeam
	 * @param val
	 */
	public void setDeleteThisTeam(boolean val)
	{
		if (val)
		{
			// Keeps the selection free of duplicates, so counts match the teams listed on the
			// confirmation page.
			if (!_selectedObjects.containsObject(team))
				_selectedObjects.addObject(team);
		}
		else
		{
			if (_selectedObjects.containsObject(team))
				_selectedObjects.removeObject(team);				
		}

	}
	/**
	 * @return a workteamAdd in edit mode
	 */
	public WOComponent editTeam()
	{
		WOComponent nextPage = pageWithName("WorkTeamAdd");
		((WorkTeamAdd)nextPage).setIsNewTeam(false);
		((WorkTeamAdd)nextPage).setTeamToEdit(team);
		return nextPage;
	}
	/**
	 * @return a workTeamAdd in Add mode
	 */
	public WOComponent addTeam()
	{
		WOComponent nextPage = pageWithName("WorkTeamAdd");
		((WorkTeamAdd)nextPage).setParent(parent);
		return nextPage;
	}
	/**
	 * @return a workTeamAdd in add mode where parent is this team
	 */
	public WOComponent addChild()
	{
		WOComponent nextPage = pageWithName("WorkTeamAdd");
		((WorkTeamAdd)nextPage).setParent(team);
		return nextPage;
	}

	/**
	 * @return a workTeamList that shows the children for this team
	 */
	public WOComponent viewChildren()
	{
		WOComponent nextPage = pageWithName("WorkTeamList");
		((WorkTeamList)nextPage).setParent(team);
		((WorkTeamList)nextPage).setWODisplayGroup();
		return nextPage;
	}
	/**
	 * @return a workTeamList that shows the parent team (or top level of they are at the top level)
	 */
	public WOComponent goToParentTeam()
	{
		WOComponent nextPage = pageWithName("WorkTeamList");
		((WorkTeamList)nextPage).setParent(breadCrum.parent());
		((WorkTeamList)nextPage).setWODisplayGroup();
		return nextPage;
	}
	
	/**
	 * Creates a confirm deletion message appropriate to the volume of sets to be removed
	 * @param count the number of sets that are about to be removed
	 * @return the appropriate string given the number of records
	 */
	private String confirmDeletionMessage(int count) {
		StringBuffer sb = new StringBuffer();
		String recordsLabel = super.getLocalizedResource("SITE_WIDE_RECORDS_LOWERSCASE_LABEL"); 
		// The singular label is used only for exactly 1; 0 and any larger count use the plural.
		// Example: count 3 gives "<about to delete> 3 <records>. <content>".
		if ( count == 1) {
			recordsLabel = super.getLocalizedResource("SITE_WIDE_RECORD_LOWERSCASE_LABEL");
		}
		sb.append(super.getLocalizedResource("CONTENTSEARCHRESULTS_ABOUT_TO_DELETE")).append(" ").append(count).append(" ");
		sb.append(recordsLabel);
		sb.append(". ").append(super.getLocalizedResource("DELETECONFIRMATIONPAGE_CONTENT"));
		return sb.toString();
	}

	/**
	 * checks if the teams are valid for deletion if so, a new deleteConfirmationPage is returned. 
	 * If not valid, we stay in this page and show an error
	 * @return the next page
	 */
	public WOComponent confirmDeletion()
	{
		WOComponent nextPage = null;
		// On an empty selection, selectionError is set and null is returned, so the current page
		// is shown again.
		if(validateDeletion())
		{		
			try {
				  nextPage = (DeleteConfirmationPage)pageWithName("DeleteConfirmationPage");
				  ((DeleteConfirmationPage)nextPage).useDeletableContentPage(this);
    			  StringBuffer sb = new StringBuffer();
         		  sb.append(confirmDeletionMessage(_selectedObjects.count()));
         		  sb.append("<BR><UL>");
         		  // Lists every selected team by display name under the count message.
         		  for (int i = 0; i < _selectedObjects.count(); i++) {
         			  WorkTeam teamToDelete = _selectedObjects.objectAtIndex(i);
         			  sb.append("<li>"); 
         			  sb.append(WOMessage.stringByEscapingHTMLString(teamToDelete.displayName(super.activeLocale())));
         			  sb.append("</li>");
         		  }
         		  sb.append("</UL>");	
				  ((DeleteConfirmationPage)nextPage).useDeleteConfirmationMessage(sb.toString());
			}
			catch(Throwable e)
			{
				logger.error(e, e);
			}

		}
		return nextPage;
	}
	/**
	 * @return a userFind page to used to add users to the selected team
	 */
	public WOComponent addMembers()
	{
		UserFind nextPage = (UserFind)pageWithName("UserFind");
		nextPage.setIsAdminUser(true);
		nextPage.setParentTeam(team);

		return nextPage;
	}

	/**
	 * @return a list of members for this team in an external page
	 */
	public WOComponent viewMembers()
	{
		WOComponent nextPage = pageWithName("TeamMembersList");
		((TeamMembersList)nextPage).setParentTeam(team);
		((TeamMembersList)nextPage).setWODisplayGroup();
		return nextPage;
	}

	/**
	 * @return true if the selections are valid for deletion, false if there is an error
	 */
	private boolean validateDeletion()
	{
		selectionError=false;
		if(_selectedObjects==null || _selectedObjects.count()==0)
			selectionError=true;
		return !selectionError;
	}
	/** 
	 * Does nothing. User goes home
	 * @return the user home
	 */
	public WOComponent cancelAction()
	{
		return pageWithName("UserHome");
	}
	/**
	 * @return the section title
	 */
	public String sectionTitles()
	{
		return super.sectionHeadingTitleWithCount("WORKTEAMLIST_SECTION_TITLE", dataDisplayGroup.allObjects());
	}
	/**
	 * @return the name of this team in the proper language
	 */
	public String teamName()
	{
		return team.name(activeLocale());
	}
	
	public String numberOfMembersInTeam(){
		NSArray members = team.teamMembers(activeSite());
		// A null member list is shown as "0".
		return members!=null?""+members.count():"0";
	}
	
	/**
	 * @see INavigationForm#processForm(String)
	 */
	public WOComponent processForm(String actionChoice) {
		WOComponent nextPage = null;
		if(actionChoice!=null)
		{
			// Matching trims and ignores case, so " addteam " also selects addTeam.
			if(actionChoice.trim().toUpperCase().equals("ADDTEAM"))
			{
				nextPage = addTeam();
			}
			else if (actionChoice.trim().toUpperCase().equals("DELETETEAMS"))
			{
				nextPage = confirmDeletion();
			}
			else if (actionChoice.trim().equalsIgnoreCase("cancelAction"))
			{
				nextPage = cancelAction();
			} 
		}
		return nextPage;
	}
	/**
	 * The display group is created only once, with batches of 20; later calls only replace its
	 * objects with the cached teams.
	 */
	public void setWODisplayGroup()
	{	
		if (dataDisplayGroup==null)
		{
			dataDisplayGroup=new WODisplayGroup();
			dataDisplayGroup.setNumberOfObjectsPerBatch(numberOfObjectsPerBatch);
		}

		
		if (fetchTeams()!=null)
			dataDisplayGroup.setObjectArray(fetchTeams());

	}
}
