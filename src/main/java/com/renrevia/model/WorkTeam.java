/*
 * Maps the work team entity, whose teams form a tree through parent and children and have
 * localized names kept in WorkTeamResource rows. Every static lookup is scoped to the site's
 * rootParent as ownerSite, so sites under the same root see the same teams. Queries by owner,
 * parent or reference key go through the private teams helper, which builds a qualifier from a
 * format and its arguments. Name searches fetch all teams of the repository and filter them in
 * memory. Members are found through UserInformation and then filtered by site.
 */
package com.renrevia.model;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Entity WorkTeam (table WORKTEAM).
 */
public class WorkTeam extends AbstractResourceOwner implements IParentChild
{
	public static String eoEntityName()
	{
		return "WorkTeam";
	}

	public String referenceKey()
	{
		return (String) storedValueForKey("referenceKey");
	}

	public void setReferenceKey(String value)
	{
		takeStoredValueForKey(value, "referenceKey");
	}

	public WorkTeam parent()
	{
		return (WorkTeam) storedValueForKey("parent");
	}

	public static String parentKey()
	{
		return "parent";
	}

	public NSArray<WorkTeam> children()
	{
		return (NSArray<WorkTeam>) storedValueForKey("children");
	}

	public NSArray<WorkTeamResource> workTeamResources()
	{
		return (NSArray<WorkTeamResource>) storedValueForKey("workTeamResources");
	}

	/**
	 * Together with newResource, this tells the AbstractResourceOwner base which relationship
	 * holds the localized resources and what type to create for a new locale.
	 */
	protected String resourcesKey()
	{
		return "workTeamResources";
	}

	protected AbstractLocaleResource newResource()
	{
		return new WorkTeamResource();
	}

	/**
	 * Each %@ in the format is filled in order from args, so the argument count must match the
	 * placeholders.
	 */
	private static NSArray teams(EOEditingContext ec, String format, NSArray args)
	{
		return fetchWithQualifier(ec, eoEntityName(), EOQualifier.qualifierWithQualifierFormat(format, args));
	}

	/** The work teams of the site's repository. */
	public static NSArray fetchTeamsForRepository(EOEditingContext ec, Site site)
	{
		// The site's rootParent is used as the owner, not the site itself, so that every site
		// under one root shares the same teams.
		return teams(ec, "ownerSite = %@", new NSArray(site.rootParent()));
	}

	/** The teams of the site's repository directly below the parent (top-level teams for a null parent). */
	public static NSArray fetchTeamsForRepositoryParentId(EOEditingContext ec, Site site, WorkTeam parent)
	{
		// The nil literal selects top-level teams; any other parent is bound as a second %@
		// argument.
		if (parent == null)
			return teams(ec, "ownerSite = %@ and parent = nil", new NSArray(site.rootParent()));
		return teams(ec, "ownerSite = %@ and parent = %@", new NSArray(new Object[] { site.rootParent(), parent }));
	}

	/** Up to limit teams of the site's repository whose name in the locale matches the pattern (* wildcards, ignoring case). */
	public static NSArray fetchTeamsForRepositoryMatchingName(EOEditingContext ec, Site site, String text, Locale locale, int limit)
	{
		NSMutableArray result = new NSMutableArray();
		// Sorting comes before filtering, so the limit keeps the first matches in name order
		// rather than in fetch order.
		NSArray all = sortByName(fetchTeamsForRepository(ec, site), locale);
		// A limit of zero or less means no limit. With a limit of 2 and matches at sorted
		// positions 0, 3 and 5, the loop stops after position 3.
		for (int i = 0; i < all.count() && (limit <= 0 || result.count() < limit); i++)
		{
			WorkTeam team = (WorkTeam) all.objectAtIndex(i);
			if (nameMatches(team.name(locale), text))
				result.addObject(team);
		}
		return result;
	}

	public static int numberOfWorkTeams(EOEditingContext ec, Site site)
	{
		return fetchTeamsForRepository(ec, site).count();
	}

	public static int teamCountForReferenceKey(EOEditingContext ec, String referenceKey, Site site)
	{
		// A result of 0 means the reference key is not yet used by any team of the repository.
		return teams(ec, "ownerSite = %@ and referenceKey = %@", new NSArray(new Object[] { site.rootParent(), referenceKey })).count();
	}

	/** The teams of the site's repository with the name in the locale (ignoring case). */
	public static NSArray teamForName(EOEditingContext ec, String name, Site site, Locale locale)
	{
		NSMutableArray result = new NSMutableArray();
		NSArray all = fetchTeamsForRepository(ec, site);
		for (int i = 0; i < all.count(); i++)
		{
			WorkTeam team = (WorkTeam) all.objectAtIndex(i);
			// A null name yields an empty array, and names are not checked for uniqueness, so
			// several teams can be returned.
			if (name != null && name.equalsIgnoreCase(team.name(locale)))
				result.addObject(team);
		}
		return result;
	}

	/** The members of this team who may work in the site. */
	public NSArray teamMembers(Site site)
	{
		// This fetches every user linked to this team's guid through the work teams key path,
		// whatever their site; the site filter is applied below.
		NSArray members = fetchWithQualifier(editingContext(), UserInformation.eoEntityName(), equalsQualifier(UserInformation.workTeamsRecordIDKeypath(), guid()));
		NSMutableArray result = new NSMutableArray();
		for (int i = 0; i < members.count(); i++)
		{
			UserInformation user = (UserInformation) members.objectAtIndex(i);
			// A null site keeps every member. Otherwise the user's ownerSite must be the site's
			// rootParent.
			if (site == null || site.rootParent().equals(user.ownerSite()))
				result.addObject(user);
		}
		return UserInformation.sortUserArray(result);
	}

	public IParentChild getParent()
	{
		return parent();
	}

	public boolean isChild(IParentChild possibleParent)
	{
		// Walks from the direct parent up to the root. It is true only for an ancestor, never for
		// the team itself, and it relies on the parent chain ending.
		for (WorkTeam team = parent(); team != null; team = team.parent())
		{
			if (team.equals(possibleParent))
				return true;
		}
		return false;
	}

	public boolean isEqual(IParentChild other)
	{
		return equals(other);
	}
}
