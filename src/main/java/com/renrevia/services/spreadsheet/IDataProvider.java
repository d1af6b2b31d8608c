package com.renrevia.services.spreadsheet;

/**
 * The data of one part of a spreadsheet: its column headers, and the labels shown above and
 * below it.
 */
public interface IDataProvider {

	public String[] getColumnHeaders();

	public String getHeaderLabel();

	public String getFooterLabel();
}
