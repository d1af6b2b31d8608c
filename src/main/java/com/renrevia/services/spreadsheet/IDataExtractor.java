package com.renrevia.services.spreadsheet;

/**
 * Turns one object into the cells of a spreadsheet row: the value at position i belongs under
 * column header i.
 */
public interface IDataExtractor<T> {

	public String[] getData(T object);
}
