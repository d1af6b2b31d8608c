package com.renrevia.services.spreadsheet;

/**
 * The data of a spreadsheet part made of one object: one value per column header.
 */
public interface ISingleRowDataProvider extends IDataProvider {

	public String[] getData();
}
