package com.renrevia.model;

/**
 * The name of a Query in one locale.
 */
public class QueryResource extends AbstractLocaleResource {

	public static String eoEntityName() {
		return "QueryResource";
	}

	public static String queryKey() {
		return "query";
	}
}
