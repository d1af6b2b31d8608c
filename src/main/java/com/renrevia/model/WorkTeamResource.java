/*
 * Localized resource row of a work team; workTeamKey names its link back.
 */
package com.renrevia.model;

/**
 * Entity WorkTeamResource (table WORKTEAMRESOURCE).
 */
public class WorkTeamResource extends AbstractLocaleResource
{
	public static String eoEntityName()
	{
		return "WorkTeamResource";
	}

	public static String workTeamKey()
	{
		return "workTeam";
	}
}
