package com.renrevia.model;

/**
 * A file attached to a topic.
 */
public class DBTopicFile extends DatedEO {

	public static String eoEntityName() {
		return "DBTopicFile";
	}

	public String filename() {
		return (String) storedValueForKey("filename");
	}
}
