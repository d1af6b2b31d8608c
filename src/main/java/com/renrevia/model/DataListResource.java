package com.renrevia.model;

/**
 * The name of a DataList in one locale.
 */
public class DataListResource extends AbstractLocaleResource {

	public static String eoEntityName() {
		return "DataListResource";
	}

	public static String dataListKey() {
		return "dataList";
	}
}
