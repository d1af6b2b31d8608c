package com.renrevia.services.query;

/**
 * The directions of the ends of a floating date range: a number of units after (plus) or before
 * (minus) today.
 */
public class QueryDateRestrictions
{
	private static final String PLUS = "+";
	private static final String MINUS = "-";

	public static String qualifierPlusKey()
	{
		return PLUS;
	}

	public static String qualifierMinusKey()
	{
		return MINUS;
	}
}
