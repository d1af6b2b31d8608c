package com.renrevia.admin.user;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.ReputationLevel;
import com.renrevia.model.UserInformation;
import com.renrevia.model.WorkTeam;
import com.renrevia.model.utilities.StackPageFlow;
import com.renrevia.model.utilities.logs.audit.UserActivityLog;
import com.renrevia.model.utilities.logs.security.SecurityAuditLog;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.reputation.ReputationServices;
import com.renrevia.services.wrappers.UserXMLWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOMessage;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.HashMap;

/**
 * Lists the members of parentTeam, 20 per batch, and removes the members ticked in
 * _selectedObjects from that team. setParentTeam() must be called before fetching.
 */
@SuppressWarnings("serial")
public class TeamMembersList extends AdminHoverListPage 
					implements INavigationForm, IDeletableContentContainer
{
	//////////////////////////////////////////////////////////////////////////	
	//CLASS CONSTANTS
	//////////////////////////////////////////////////////////////////////////

	private final int	numberOfObjectsPerBatch		= 20;

	//////////////////////////////////////////////////////////////////////////	
	//INSTANCE VARIABLES
	//////////////////////////////////////////////////////////////////////////	

	protected NSMutableArray _selectedObjects = new NSMutableArray();
	//the team that is browsed
	public WorkTeam parentTeam = null;
	
	/**
	 * Set by validateDeletion() when nothing is ticked, so the page can show the error. The next
	 * three fields give the error page's back target and its resource keys.
	 */
	public boolean selectionError = false;
	public String backErrorWoPage = "WorkTeamList";
	public String deleteErrorBackText = null;
	public String deleteErrorTitle = null;

	public UserInformation member = null;
	/**
	 * Cached fetch result. Null means either not fetched yet or the fetch failed, and a failed
	 * fetch is retried on the next call.
	 */
	public NSArray teamMembers = null;
	//////////////////////////////////////////////////////////////////////////	
	//CONSTRUCTORS
	//////////////////////////////////////////////////////////////////////////

	public TeamMembersList(WOContext context) 
	{
		super(context);
	}

	//////////////////////////////////////////////////////////////////////////	
	//PUBLIC METHODS
	//////////////////////////////////////////////////////////////////////////
	
	/**
	 * set parent node for this team members belong to
	 */
	public void setParentTeam(WorkTeam team)
	{
		parentTeam = team;
	}
	
	/**
	 * retrieve the work team this team members belong to
	 */
	public WorkTeam getParentTeam()
	{
		return parentTeam;
	}

	/**
	 * the name of the team in the active locale
	 */
	public String teamName()
	{
		return parentTeam.name(activeLocale());
	}
	
	/**
	 * title string for the team members list section
	 */
	public String sectionTitles()
	{
		return super.sectionHeadingTitleWithCount("TEAMMEMBERSLIST_SECTION_TITLE", dataDisplayGroup.allObjects());
	}
	
	/**
	 * Fetches users in the active site who belong to parentTeam, sorted by first name ignoring
	 * case. A null parentTeam or a fetch error is logged and leaves null.
	 */
	public NSArray fetchMembers()
	{
		if(teamMembers == null)
		{
			NSMutableArray args = new NSMutableArray();
			try{
			// site scoping
			args.addObject(AbstractEO.equalsQualifier(UserInformation.ownerSiteIDNonClassKey(),activeSite().guid()));
			// get all members belong to the team
			args.addObject(AbstractEO.equalsQualifier(UserInformation.workTeamsRecordIDKeypath(),parentTeam.guid()));
			EOAndQualifier qualifierToUse = new EOAndQualifier(args);
			teamMembers =AbstractEO.fetchWithQualifier(defaultEditingContext(),UserInformation.eoEntityName(),qualifierToUse);
			if(teamMembers != null)
			{
				EOSortOrdering[] orderings = {EOSortOrdering.sortOrderingWithKey(UserInformation.firstNameKey(), EOSortOrdering.CompareCaseInsensitiveAscending)};
				teamMembers = EOSortOrdering.sortedArrayUsingKeyOrderArray(teamMembers,new NSArray(orderings));
			}
			}catch(Exception e)
			{
				logger.error(e, e);
			}
		}

		return teamMembers;
	}
	
	/**
	 * Delete all selected member from the team.
	 * after delete, go to the refreshed list of team members.
	 */
	public WOComponent deleteAction()
	{

		WOComponent nextPage = null;
		EOEditingContext ec = defaultEditingContext();
		try
		{
			
			//status log for all modified user
			HashMap<String,Boolean> usersToLog = new HashMap<String,Boolean>();
			// Each removal is saved separately. If a later user fails, the earlier removals stay
			// committed, and the revert below drops only the unsaved change.
			for(int i=0; i< _selectedObjects.count() ; i++)
			{
				UserInformation user = (UserInformation)_selectedObjects.objectAtIndex(i);
				user.removeObjectFromBothSidesOfRelationshipWithKey(parentTeam,UserInformation.workTeamsKey());
				ec.saveChanges();
				UserActivityLog.logUpdateUser(user);
				// Keyed by guid, so a user ticked twice gets one audit entry. Audit entries are
				// written only after every save has succeeded.
				usersToLog.put(user.guid(), user.isAdminUser());
			}
			
	        //log the modification for each user
	        for(String guid : usersToLog.keySet())
	        {
		        // true maps to CONSOLE and false to WEB, e.g. a web user gives "USER MODIFIED WEB
		        // USER USERGUID=" followed by the guid.
		        String userType = (usersToLog.get(guid))?"CONSOLE":"WEB";
		        String comments = "USER MODIFIED " + userType + " USER USERGUID=" + guid;
		        SecurityAuditLog.info(SecurityAuditLog.SecurityAction.USER_MODIFIED, super.activeLocale(), super.activeSite(), super.activeUser(), comments, super.clientIpAddress());
	        }			
			

			//reload the members list
			nextPage = pageWithName("TeamMembersList");
			((TeamMembersList)nextPage).setParentTeam(getParentTeam());
			((TeamMembersList)nextPage).setWODisplayGroup();
		}
		catch (Throwable exception) // obviously this will catch database exceptions, but it will also catch programmer's errors
		{
			// Every Throwable is wrapped as a database exception for logging. The message reads
			// parentTeam, so the team must still be set here.
			CVDatabaseException dbException = new CVDatabaseException(exception);
			dbException.appendLogInfo("TeamMemberList.deleteAction(). Problem deleting members for team "+getParentTeam().referenceKey());
			ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
			exceptionHandler.logException(cvSession().defaultEditingContext());
			ec.revert();
			nextPage = super.detailedErrorPage(pageWithName(backErrorWoPage),
									exceptionHandler.resourceForKey(deleteErrorBackText, super.activeLocale()),
									exceptionHandler.resourceForKey(deleteErrorTitle, super.activeLocale()),
									exceptionHandler.userMessage(super.activeLocale()));
		}
		return nextPage;
		
	}

	/**
	 * If there are no users.
	 */
	public boolean noMembersDefined()
	{
		 // A missing array and an empty array both count as no members.
		 return (dataDisplayGroup.allObjects() == null) || (dataDisplayGroup.allObjects().count()==0);
	}
	
	/**
	 * initialize the WODisplayGroup with batching
	 */
	public void setWODisplayGroup( )
	{
		// The batch size is set only when the group is created here. A group that already exists
		// keeps its own size.
		if(dataDisplayGroup == null)
		{
			dataDisplayGroup = new WODisplayGroup();
			// set the number of objects displayed on a page
			dataDisplayGroup.setNumberOfObjectsPerBatch(numberOfObjectsPerBatch);
		}
		
		// The second fetchMembers() call returns the cached array, so only one query runs.
		if(fetchMembers()!=null)
			dataDisplayGroup.setObjectArray(fetchMembers());
	}

	/**
	 * whether to delete the current member
	 */
	public boolean deleteThisMember()
	{
		return _selectedObjects.containsObject(member);
	}
	
	/**
	 * the current member is selected to be deleted
	 */
	public void setDeleteThisMember(boolean val)
	{
		// Both branches check membership first, so the selection holds each member at most once.
		if(val)
		{
			if(!_selectedObjects.containsObject(member))
				_selectedObjects.addObject(member);
		}
		else
		{
			if(_selectedObjects.containsObject(member))
				_selectedObjects.removeObject(member);
		}
	}
	
	/**
	 * current user name
	 */
	public String userName()
	{
		return member.fullName();
	}
	
	/**
	 * current user email
	 */
	public String userEmail()
	{
		return member.email();
	}
	
	/**
	 * current user level
	 */
	public String userLevel() 
	{
		String levelName = null;
		ReputationLevel level = null;
		try 
		{
			level = ReputationServices.levelForUser(member,super.activeSite());
			if(level!=null)
				levelName = level.name(super.activeLocale());
		} catch (CVDatabaseException e) {
			logger.error(e, e);
		}
		// Callers get an empty string when there is no level or the lookup fails.
		return (levelName!= null)?levelName:"";
	}

	/**
	 * edit the selected member
	 */
	public WOComponent editMember( )
	{
		// prepare the UserXMLWrapper
		UserXMLWrapper wrapper = new UserXMLWrapper(); 
		wrapper.setFilter(null);
		wrapper.setUser(member);

		WOComponent nextPage = pageWithName("UserPreview");
		((UserPreview)nextPage).useWrapper(wrapper);
		((UserPreview)nextPage).setParentTeam(parentTeam);
		// The flow starts with this page so the user page can return to this list.
		StackPageFlow<String> pageFlow = StackPageFlow.newPageFlowStartingWith("TeamMembersList");
		((UserPreview)nextPage).setPageFlow(pageFlow);
		return nextPage;
	}
	
	/**
	 * go to user find page
	 */
	public WOComponent addMembers()
	{
		WOComponent nextPage = pageWithName("UserFind");

		// set admin user indicator
		((UserFind)nextPage).setIsAdminUser(true);
		// pass the team this user will belong to
		((UserFind)nextPage).setParentTeam(parentTeam);
		StackPageFlow<String> pageFlow = StackPageFlow.newPageFlowStartingWith("TeamMembersList");
		((UserFind)nextPage).setPageFlow(pageFlow);
		return nextPage;
	}
	
	/**
	 * go to parent team
	 */
	public WOComponent goToParentTeam()
	{
		WOComponent nextPage = pageWithName("WorkTeamList");
		((WorkTeamList)nextPage).setParent(parentTeam.parent());
		((WorkTeamList)nextPage).setWODisplayGroup();
		return nextPage;
	}
	
	/**
	 * generate confirmation deletion message for selected deletable objects
	 */
	private String confirmDeletionMessage(int count)
	{
		StringBuffer sb = new StringBuffer();

		// Only a count of 1 picks the singular label. A count of 0 or 2 and up uses the plural.
		String recordsLabel = super.getLocalizedResource("SITE_WIDE_RECORDS_LOWERSCASE_LABEL");
		if (count==1){
			recordsLabel = super.getLocalizedResource("SITE_WIDE_RECORD_LOWERSCASE_LABEL");
		}

		sb.append(super.getLocalizedResource("CONTENTSEARCHRESULTS_ABOUT_TO_DELETE")).append(" ").append(count).append(" ").append(recordsLabel).append(". ").append(super.getLocalizedResource("DELETECONFIRMATIONPAGE_CONTENT"));
		return sb.toString();
	}
	
	/** 
	 * Shows the delete confirmation page listing the selected members.
	 */
	public WOComponent confirmDeletion()
	{
		WOComponent nextPage = null;

		// Returns null when nothing is ticked. selectionError is then set for the page to show.
		if (validateDeletion()) {
			try{
				nextPage = (DeleteConfirmationPage)pageWithName("DeleteConfirmationPage");
				((DeleteConfirmationPage)nextPage).useDeletableContentPage(this);

				StringBuffer sb = new StringBuffer();
				sb.append(confirmDeletionMessage(_selectedObjects.count()));
				sb.append("<BR><UL>"); 
				for(int i =0 ; i< _selectedObjects.count(); i++)
				{
					UserInformation userToDelete = (UserInformation)_selectedObjects.objectAtIndex(i);
					sb.append("<li>");
					String fullName = userToDelete.fullName();
					// Names are HTML-escaped because the message is built as HTML. A null name is
					// appended by StringBuffer as the text "null".
					sb.append(fullName != null ? WOMessage.stringByEscapingHTMLString(fullName) : fullName);
					sb.append("</li>");
				}
				sb.append("</UL>");
				((DeleteConfirmationPage)nextPage).useDeleteConfirmationMessage(sb.toString());
			} catch (Throwable e)
			{
				logger.error(e, e);
			}
		}
		return nextPage;
	}
	
	/**
	 * validate the selections.
	 * sets the selection error flag when nothing is selected
	 */
	private boolean validateDeletion()
	{
		selectionError = false;
		if( (_selectedObjects == null) || (_selectedObjects.count() == 0))
			selectionError = true;

		return !selectionError;
	}

	/**
	 * Business logic for processing the button actions.  Performs the action
	 * matching the given choice.
	 */
	public WOComponent processForm(String actionChoice)
	{
		WOComponent nextPage = null;
		
		if(actionChoice != null)
		{
			if(actionChoice.trim().toUpperCase().equals("ADDMEMBERS"))
			{
				nextPage = addMembers();
			}
			else if(actionChoice.trim().toUpperCase().equals("DELETEMEMBERS")) 
			{
				nextPage = confirmDeletion();
			}
			else if(actionChoice.trim().equalsIgnoreCase("cancelAction"))
			{
				nextPage = goToParentTeam();
			}
		}
		return nextPage;
	}
	
	/**
	 * override the super class method to allow site admin/admin or support team to modify work teams
	 */
	@Override
	public boolean canModifyWorkTeams() {
		
		// These user kinds may always modify teams. Everyone else gets the inherited rule.
		if (activeUser().isSuperUserOrAdminOrSupportOrSiteAdmin()) return true;
		
		return super.canModifyWorkTeams();
	}
	

}
