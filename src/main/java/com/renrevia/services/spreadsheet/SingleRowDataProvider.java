/*
 * Holds one object with its column headers and labels, and reads its values through the extractor
 * on each getData call rather than at construction.
 */
package com.renrevia.services.spreadsheet;

/**
 * The values of one object, taken by an extractor.
 */
public class SingleRowDataProvider<T> implements ISingleRowDataProvider {

	private final String[] columnHeaders;
	private final String headerLabel;
	private final String footerLabel;
	private final IDataExtractor<T> extractor;
	private final T object;

	public SingleRowDataProvider(String[] columnHeaders, String headerLabel, String footerLabel, IDataExtractor<T> extractor, T object) {
		this.columnHeaders = columnHeaders;
		this.headerLabel = headerLabel;
		this.footerLabel = footerLabel;
		this.extractor = extractor;
		this.object = object;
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

	public String[] getData() {
		// The object is passed on as given, null included, so what a null object yields depends on
		// the extractor.
		return extractor.getData(object);
	}
}
