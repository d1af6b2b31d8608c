package com.renrevia.model;

import com.renrevia.foundation.database.IMConnectionPool;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The link of a document to a case, with its incident number (the weight of the link, 1 when made).
 * Its table CASELINKCONTENT is also the join table of Content.caseLinks.
 */
public class CaseLinkContent extends DatedEO {

	public static String eoEntityName() {
		return "CaseLinkContent";
	}

	public Integer incidentNumber() {
		return (Integer) storedValueForKey("incidentNumber");
	}

	public Content content() {
		return (Content) storedValueForKey("content");
	}

	public CaseLink caseLink() {
		return (CaseLink) storedValueForKey("caseLink");
	}

	/** The link of the document to the case (also when neither is saved yet), or null. */
	public static CaseLinkContent getCaseLinkContent(EOEditingContext ec, Content content, CaseLink caseLink) {
		NSArray links = caseLink == null ? null : (NSArray) caseLink.storedValueForKey("caseLinkContents");
		for (int i = 0; links != null && i < links.count(); i++) {
			CaseLinkContent link = (CaseLinkContent) links.objectAtIndex(i);
			if (link.content() == content)
				return link;
		}
		return null;
	}

	/** True when the document is linked to the case. */
	public static boolean linkExists(Content content, CaseLink caseLink) {
		EOEditingContext ec = caseLink.editingContext() != null ? caseLink.editingContext() : content.editingContext();
		return getCaseLinkContent(ec, content, caseLink) != null;
	}

	/** Links the document to the case (not saved). */
	public static CaseLinkContent addCaseLinkContent(EOEditingContext ec, Content content, CaseLink caseLink) {
		CaseLinkContent link = new CaseLinkContent();
		ec.insertObject(link);
		link.takeStoredValueForKey(Integer.valueOf(1), "incidentNumber");
		link.addObjectToBothSidesOfRelationshipWithKey(content, "content");
		link.addObjectToBothSidesOfRelationshipWithKey(caseLink, "caseLink");
		return link;
	}

	private static int intForSQL(String sql, String... parameters) throws SQLException {
		Connection connection = IMConnectionPool.getConnection();
		try {
			PreparedStatement statement = connection.prepareStatement(sql);
			for (int i = 0; i < parameters.length; i++)
				statement.setString(i + 1, parameters[i]);
			ResultSet rows = statement.executeQuery();
			int result = rows.next() ? rows.getInt(1) : 0;
			rows.close();
			statement.close();
			return result;
		} finally {
			connection.close();
		}
	}

	/** How many cases of the repository the document is linked to. */
	public static int countForContent(String contentID, String siteID) throws SQLException {
		return intForSQL("SELECT COUNT(*) FROM CASELINKCONTENT CLC JOIN CASELINK CL ON CLC.CASELINKID = CL.RECORDID WHERE CLC.CONTENTID = ? AND CL.SITEID = ?",
				contentID, siteID);
	}

	/** How many documents are linked to the case with this value in the repository. */
	public static int caselinkCount(String caseValue, String siteID) throws SQLException {
		return intForSQL("SELECT COUNT(*) FROM CASELINKCONTENT CLC JOIN CASELINK CL ON CLC.CASELINKID = CL.RECORDID WHERE CL.CASEVALUE = ? AND CL.SITEID = ?",
				caseValue, siteID);
	}

	/** The sum of the incident numbers of the document's case links. */
	public static int incidentValueSumForContent(String contentID) throws SQLException {
		return intForSQL("SELECT COALESCE(SUM(INCIDENTNUMBER), 0) FROM CASELINKCONTENT WHERE CONTENTID = ?", contentID);
	}
}
