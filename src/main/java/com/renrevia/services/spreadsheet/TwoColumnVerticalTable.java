package com.renrevia.services.spreadsheet;

/**
 * One object shown as a list: each column header in the first column, its value beside it.
 */
public class TwoColumnVerticalTable extends SpreadSheetLayout<ISingleRowDataProvider> {

	TwoColumnVerticalTable(AbstractSpreadSheetGenerator generator) {
		super(generator);
	}

	protected void writeData(ISingleRowDataProvider provider) {
		String[] headers = provider.getColumnHeaders();
		String[] data = provider.getData();
		int rows = Math.max(headers == null ? 0 : headers.length, data == null ? 0 : data.length);
		for (int i = 0; i < rows; i++) {
			String header = headers != null && i < headers.length ? headers[i] : "";
			String value = data != null && i < data.length ? data[i] : "";
			generator.writeRow(new String[] { header, value }, false);
		}
	}
}
