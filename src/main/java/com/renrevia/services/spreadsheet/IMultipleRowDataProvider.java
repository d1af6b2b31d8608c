package com.renrevia.services.spreadsheet;

import java.util.List;

/**
 * The data of a spreadsheet part made of a list of objects: one row of values per object.
 */
public interface IMultipleRowDataProvider extends IDataProvider {

	public List<String[]> getRows();
}
