package com.renrevia.model;

/**
 * A file attached to a message.
 */
public class DBMessageFile extends DatedEO {

	public static String eoEntityName() {
		return "DBMessageFile";
	}

	public String filename() {
		return (String) storedValueForKey("filename");
	}
}
