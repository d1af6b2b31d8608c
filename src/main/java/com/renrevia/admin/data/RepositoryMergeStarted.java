/*
 * Declares a page component with no behavior beyond its context-taking constructor.
 */
package com.renrevia.admin.data;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class RepositoryMergeStarted extends WOComponent
{

	public RepositoryMergeStarted(WOContext context) 
	{
		super(context);
	}

}
