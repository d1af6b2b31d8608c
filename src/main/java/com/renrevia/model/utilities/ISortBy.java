package com.renrevia.model.utilities;

/**
 * How the values of a sort field compare: implemented by PropertyType.
 */
public interface ISortBy {

	/** Compares two values of the field in ascending order; nulls come first. */
	public int compareAscending(Object first, Object second);
}
