package com.renrevia.model.utilities;

/**
 * A field a list can be sorted by: its key (read with key-value coding from each element) and how
 * its values compare.
 */
public interface ISortByField {

	public String getName();

	public ISortBy getSortBy();
}
