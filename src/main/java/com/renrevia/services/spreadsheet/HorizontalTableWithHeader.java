package com.renrevia.services.spreadsheet;

/**
 * A table: a row of column headers, then one row per object.
 */
public class HorizontalTableWithHeader extends SpreadSheetLayout<IMultipleRowDataProvider> {

	HorizontalTableWithHeader(AbstractSpreadSheetGenerator generator) {
		super(generator);
	}

	protected void writeData(IMultipleRowDataProvider provider) {
		generator.writeRow(provider.getColumnHeaders(), true);
		for (String[] row : provider.getRows()) {
			generator.writeRow(row, false);
		}
	}
}
