/*
 * Maps one answered question of a filled-in survey, with typed accessors for the answer text, long
 * text and value, and for the links to its result, question and answer.
 * emailAddressesForNewsLetter works outside the editing context and runs plain SQL on a pooled
 * JDBC connection to collect subscriber addresses.
 */
package com.renrevia.model;

import com.renrevia.foundation.database.IMConnectionPool;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * The answer to one question in a filled-in survey: the chosen answer and/or the text typed.
 */
public class SurveyResultsDetails extends DatedEO {

	public static String eoEntityName() {
		return "SurveyResultsDetails";
	}

	public String userAnswerText() {
		return (String) storedValueForKey("userAnswerText");
	}

	public void setUserAnswerText(String value) {
		takeStoredValueForKey(value, "userAnswerText");
	}

	public String userAnswerTextLong() {
		return (String) storedValueForKey("userAnswerTextLong");
	}

	public void setUserAnswerTextLong(String value) {
		takeStoredValueForKey(value, "userAnswerTextLong");
	}

	public void setValue(Integer value) {
		takeStoredValueForKey(value, "value");
	}

	public SurveyResults surveyResults() {
		return (SurveyResults) storedValueForKey("surveyResults");
	}

	public SurveyQuestion question() {
		return (SurveyQuestion) storedValueForKey("question");
	}

	public SurveyAnswer answer() {
		return (SurveyAnswer) storedValueForKey("answer");
	}

	/** The e-mail addresses of the users whose survey results subscribed them to the newsletter, each once. */
	public static NSArray emailAddressesForNewsLetter(EOEditingContext ec, NewsLetter newsLetter) throws CVDatabaseException {
		// Joins the result-to-newsletter table to results and users. The newsletter is matched by
		// its guid, bound as the only parameter, and users without an email are skipped.
		String sql = "SELECT DISTINCT U.EMAIL FROM SURVEYRESULTSNEWSLETTER J JOIN SURVEYRESULTS R ON J.SURVEYRESULTSID = R.RECORDID "
				+ "JOIN USERINFORMATION U ON R.USERID = U.RECORDID WHERE J.NEWSLETTERID = ? AND U.EMAIL IS NOT NULL";
		NSMutableArray result = new NSMutableArray();
		Connection connection = null;
		try {
			connection = IMConnectionPool.getConnection();
			PreparedStatement statement = connection.prepareStatement(sql);
			statement.setString(1, newsLetter.guid());
			ResultSet rows = statement.executeQuery();
			// Rows come back in database order, because the query has no ORDER BY.
			while (rows.next())
				result.addObject(rows.getString(1));
			rows.close();
			statement.close();
			return result;
		} catch (Exception e) {
			// Any failure, checked SQL exceptions included, becomes a CVDatabaseException that
			// names the newsletter guid.
			throw new CVDatabaseException("Unable to fetch the subscribers of newsletter " + newsLetter.guid(), e);
		} finally {
			// The connection is passed to GSRSearchResult.close in finally, so this runs after
			// success and failure alike.
			GSRSearchResult.close(connection);
		}
	}
}
