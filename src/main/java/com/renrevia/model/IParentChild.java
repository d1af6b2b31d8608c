package com.renrevia.model;

/**
 * A record of a hierarchy (categories, user groups, work teams) as the parent/child selector
 * shows it.
 */
public interface IParentChild
{
	public String displayName(Locale locale);

	public IParentChild getParent();

	/** True when this record lies below the given one in the hierarchy. */
	public boolean isChild(IParentChild possibleParent);

	public boolean isEqual(IParentChild other);
}
