/*
 * Form page for creating a work team or renaming an existing one. Callers set the mode with
 * setIsNewTeam, then call setTeamToEdit (which copies the name and key into the form) or setParent
 * for a new child team. processForm routes save and cancel. A save runs isValid, which resets and
 * then sets the error flags and messages. saveAction then inserts or updates the team, saves it
 * and writes an activity log entry, and listPage opens the work team list at the saved team's
 * level. For an existing team only the display name changes.
 */
package com.renrevia.admin.user;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.model.Locale;
import com.renrevia.model.WorkTeam;
import com.renrevia.model.utilities.logs.audit.WorkTeamActivityLog;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

import java.text.StringCharacterIterator;

/**
 * Component used to add new work teams or edit existing work teams.
 * 
 */
public class WorkTeamAdd extends AdminHoverListPage implements INavigationForm
{

	public boolean errorNameField = false;

	public boolean errorRefKeyField = false;

	/**
	 * Set along with either field error; cleared at the start of each isValid.
	 */
	public boolean pageError = false;

	/**
	 * Defaults to adding; false marks an edit, which also disables the reference key field.
	 */
	private boolean isNewTeam = true;

	private String teamName = "";

	private String referenceKey = "";

	public String nameErrorMessage;

	public String refKeyErrorMessage;

	public WorkTeam teamToEdit = null;

	public WorkTeam parent = null;

	/**
	 * When true, isValid treats the reference key as missing and reports the no-key error.
	 */
	public boolean eoRefKeyFieldFailed = false;

	/**
	 * Constructor needed by the WOComponent class
	 */

	public WorkTeamAdd(WOContext aContext)
	{
		super(aContext);
	}
	
	public boolean canEditTeams()
	{
		return super.canModifyWorkTeams();
	}

	public String getTeamName()
	{
		return teamName;
	}

	public void setTeamName(String newTeamName)
	{
		teamName = newTeamName;
	}

	public String getReferenceKey()
	{
		return referenceKey;
	}

	public void setReferenceKey(String newReferenceKey)
	{
		referenceKey = newReferenceKey;
	}

	public boolean isNewTeam()
	{
		return isNewTeam;
	}

	public void setIsNewTeam(boolean isNew)
	{
		isNewTeam = isNew;
	}

	public void setTeamToEdit(WorkTeam team)
	{
		teamToEdit = team;
		// The name is read in the active locale, and saveAction later writes the display name for
		// that same locale.
		teamName = team.name(activeLocale());
		referenceKey = team.referenceKey();
	}

	public void setParent(WorkTeam team)
	{
		this.parent = team;
	}
	
	public WorkTeam getParent()
	{
		return parent;
	}

	/** The name of the parent team in the active locale. */
	public String parentName()
	{
		// parent must be set first; with parent null this throws NullPointerException.
		return parent.name(activeLocale());
	}

	public boolean disableRefKeyField()
	{
		return !isNewTeam();
	}

	/**
	 * Returns null when validation fails, so the form redisplays with its error flags. A failed
	 * save also returns null, after saveAction reverts the unsaved changes.
	 */
	public WOComponent saveChanges()
	{
		WOComponent nextPage = null;
		if (isValid())
		{
			try
			{
				saveAction();
				nextPage = listPage();
			}
			catch (Exception e)
			{
				// An exception from saveAction is only logged and leaves nextPage null, so the
				// form redisplays.
				logger.error(e, e);
			}
		}

		return nextPage;
	}

	public WOComponent listPage()
	{
		WOComponent nextPage = pageWithName("WorkTeamList");
		// After a save, teamToEdit is set even for a new team, so the list opens at its parent,
		// the level that holds it. A cancelled new child opens at parent.parent(); with neither
		// set, no parent is passed.
		if(teamToEdit != null)
		{
			((WorkTeamList) nextPage).setParent(teamToEdit.parent());
		}
		else if(getParent() != null)
		{
			((WorkTeamList) nextPage).setParent(getParent().parent());
		}
		((WorkTeamList) nextPage).setWODisplayGroup();
		return nextPage;
	}

	public boolean isValid()
	{
		boolean result = true;

		// Everything is cleared first so errors from an earlier submission do not linger.
		errorNameField = false;
		errorRefKeyField = false;
		pageError = false;
		refKeyErrorMessage = "";
		nameErrorMessage = "";
		// Both fields are always checked even after one fails, so every error shows at once.
		if (referenceKey != null && !referenceKey.trim().isEmpty() && !eoRefKeyFieldFailed)
		{
			if (StringUtils.referenceKeyHasInvalidCharacters(referenceKey.trim()))
			{
				errorRefKeyField = true;
				pageError = true;
				refKeyErrorMessage = super.getLocalizedResource("SITE_WIDE_INVALID_REFERENCEKEY_MESSAGE");
				result = false;
			}
			else
			{
				if (isNewTeam())
				{
					// Only new keys are normalized and checked for duplicates; the formatted key
					// is written back, so it is both shown and saved.
					referenceKey = StringUtils.formatReferenceKey(referenceKey.trim());

					int victimCount = WorkTeam.teamCountForReferenceKey(defaultEditingContext(), referenceKey, activeSite());
					if (victimCount > 0)
					{
						errorRefKeyField = true;
						pageError = true;
						refKeyErrorMessage = super.getLocalizedResource("WORKTEAMADD_DUPLICATEREFKEY_ERROR");
						result = false;
					}
				}
			}
		}
		else
		{
			errorRefKeyField = true;
			pageError = true;
			refKeyErrorMessage = super.getLocalizedResource("WORKTEAMADD_NOREFKEY_ERROR");
			result = false;
		}

		if (teamName != null && teamName.trim().length() > 0)
		{
			if (hasIllegalCharacters(teamName.trim()))
			{
				errorNameField = true;
				pageError = true;
				nameErrorMessage = super.getLocalizedResource("WORKTEAMADD_ILLEGAL_CHAR_ERROR");
				result = false;
			}
			else
			{
				NSArray victims = WorkTeam.teamForName(defaultEditingContext(), teamName, activeSite(), activeLocale());

				if (victims != null && victims.count() > 0)
				{
					// A matching name is an error for a new team, or for an edit whose current
					// display name differs from the entry ignoring case. Resaving a team under its
					// own name passes.
					if (isNewTeam() || teamToEdit != null && !teamToEdit.displayName(activeLocale()).equalsIgnoreCase(teamName))
					{
						errorNameField = true;
						pageError = true;
						nameErrorMessage = super.getLocalizedResource("WORKTEAMADD_DUPLICATENAME_ERROR");
						result = false;
					}
				}
			}
		}
		else
		{
			errorNameField = true;
			pageError = true;
			nameErrorMessage = super.getLocalizedResource("WORKTEAMADD_NONAME_ERROR");
			result = false;
		}

		return result;
	}

	private void saveAction()
	{
		EOEditingContext ec = defaultEditingContext();
		// add picks the log entry and the cleanup. saved separates a failed save, which is
		// reverted and rethrown, from a later activity-log failure, which is only logged.
		boolean add = true;
		boolean saved = false;
		try
		{
			if (isNewTeam())
			{
				teamToEdit = new WorkTeam();
				ec.insertObject(teamToEdit);
				// Both sides of each relationship are set, so the site and parent see the new team
				// in the same save.
				teamToEdit.addObjectToBothSidesOfRelationshipWithKey(super.activeSite(), "ownerSite");
				if(parent != null)
				{
					teamToEdit.addObjectToBothSidesOfRelationshipWithKey(parent, WorkTeam.parentKey());
				}

				teamToEdit.setDisplayName(activeLocale(), teamName);
				teamToEdit.setReferenceKey(referenceKey);
			}
			else
			{
				teamToEdit.setDisplayName(activeLocale(), teamName);
				add = false;
			}
			ec.saveChanges();
			saved = true;
			
			// The activity log is written only after saveChanges succeeds. Errors from the log are
			// logged, not rethrown.
			if (add)
				WorkTeamActivityLog.logAddWorkTeam(teamToEdit, Locale.defaultLocale(ec));
			else
				WorkTeamActivityLog.logUpdateWorkTeam(teamToEdit, Locale.defaultLocale(ec));
		}
		catch (Exception e)
		{
			logger.error(e, e);
			if (!saved)
			{
				ec.revert();
				if (add)
				{
					// The insert was reverted, so teamToEdit is cleared to keep listPage and the
					// next attempt off the discarded object.
					teamToEdit = null;
				}
				// Rethrown wrapped so saveChanges skips listPage and returns null.
				throw new RuntimeException(e);
			}
		}
	}

	public boolean hasIllegalCharacters(String tokenName)
	{
		// Letters and digits of any script, whitespace and underscores are allowed. Any other
		// character, such as the hyphen in "Team-A", makes the result true at its first
		// occurrence.
		boolean result = false;

		StringCharacterIterator iterator = new StringCharacterIterator(tokenName);
		char character = iterator.current();

		while (character != StringCharacterIterator.DONE)
		{
			if (!Character.isLetterOrDigit(character))
			{
				if (!Character.isWhitespace(character) && !(character == '_'))
				{
					result = true;
					break;
				}
			}
			character = iterator.next();
		}

		return result;
	}

	/** @see INavigationForm */
	public WOComponent processForm(String actionChoice)
	{
		WOComponent ret = null;
		// A null or unknown choice returns null, which keeps the current page.
		if (actionChoice != null)
		{
			if (actionChoice.equalsIgnoreCase("saveChanges"))
			{
				ret = saveChanges();
			}
			else if (actionChoice.equalsIgnoreCase("cancelChanges"))
			{
				ret = listPage();
			}
		}
		return ret;
	}
}
