package com.renrevia.model;

/**
 * Counts of a topic (messages, helpful and solved answers), kept up to date by the metrics merger job.
 */
public class DBTopicMetrics extends DatedEO {

	public static String eoEntityName() {
		return "DBTopicMetrics";
	}

	public int helpfulCountInt() {
		Integer count = (Integer) storedValueForKey("helpfulCount");
		return count == null ? 0 : count.intValue();
	}

	public int solvedCountInt() {
		Integer count = (Integer) storedValueForKey("solvedCount");
		return count == null ? 0 : count.intValue();
	}
}
