package com.renrevia.services.spreadsheet;

/**
 * A part of a spreadsheet: data and the layout it is written in.
 */
public class SpreadSheetComponent<P extends IDataProvider> {

	private final SpreadSheetLayout<P> layout;
	private final P provider;

	public SpreadSheetComponent(SpreadSheetLayout<P> layout, P provider) {
		this.layout = layout;
		this.provider = provider;
	}

	void write() {
		layout.write(provider);
	}
}
