package com.renrevia.services.spreadsheet;

/**
 * How a part of a spreadsheet is laid out on the sheet. A layout belongs to the generator that
 * created it and writes its rows there; it may show the part's header label above it and its
 * footer label below it.
 */
public abstract class SpreadSheetLayout<P extends IDataProvider> {

	protected final AbstractSpreadSheetGenerator generator;
	private boolean displayLayoutHeaderLabel = false;
	private boolean displayLayoutFooterLabel = false;

	protected SpreadSheetLayout(AbstractSpreadSheetGenerator generator) {
		this.generator = generator;
	}

	public void setDisplayLayoutHeaderLabel(boolean value) {
		displayLayoutHeaderLabel = value;
	}

	public void setDisplayLayoutFooterLabel(boolean value) {
		displayLayoutFooterLabel = value;
	}

	/** Writes the part, with its labels when they are to be shown and not blank. */
	void write(P provider) {
		if (displayLayoutHeaderLabel && hasText(provider.getHeaderLabel())) {
			generator.writeRow(new String[] { provider.getHeaderLabel() }, true);
		}
		writeData(provider);
		if (displayLayoutFooterLabel && hasText(provider.getFooterLabel())) {
			generator.writeRow(new String[] { provider.getFooterLabel() }, true);
		}
	}

	protected abstract void writeData(P provider);

	private static boolean hasText(String s) {
		return s != null && s.trim().length() > 0;
	}
}
