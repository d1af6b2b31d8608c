/*
 * Holds a table's column headers, optional labels and objects, and builds one row per object
 * through the extractor each time getRows is called, so changes to the list show up on the next
 * call.
 */
package com.renrevia.services.spreadsheet;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a list of objects, each taken by an extractor.
 */
public class MultipleRowDataProvider<T> implements IMultipleRowDataProvider {

	private final String[] columnHeaders;
	private final String headerLabel;
	private final String footerLabel;
	private final IDataExtractor<T> extractor;
	private final List<? extends T> objects;

	public MultipleRowDataProvider(String[] columnHeaders, String headerLabel, String footerLabel, IDataExtractor<T> extractor, List<? extends T> objects) {
		this.columnHeaders = columnHeaders;
		this.headerLabel = headerLabel;
		this.footerLabel = footerLabel;
		this.extractor = extractor;
		this.objects = objects;
	}

	/** A table without labels. */
	public MultipleRowDataProvider(String[] columnHeaders, IDataExtractor<T> extractor, List<? extends T> objects) {
		// Null labels make SpreadSheetLayout skip the label rows even when their display is
		// switched on.
		this(columnHeaders, null, null, extractor, objects);
	}

	public String[] getColumnHeaders() {
		return columnHeaders;
	}

	public String getHeaderLabel() {
		return headerLabel;
	}

	public String getFooterLabel() {
		return footerLabel;
	}

	public List<String[]> getRows() {
		List<String[]> rows = new ArrayList<String[]>();
		// A null list yields an empty table (headers only), not a null.
		if (objects != null) {
			for (T object : objects) {
				rows.add(extractor.getData(object));
			}
		}
		return rows;
	}
}
