/*
 * Loads the per-document rows of one bulk update request for the submit/summary pages, using a
 * query variant matched to the running database type. The displayableDocDetails method picks the
 * SQL with selectDisplayableDocDetailsSQL, binds the active locale and the request id, and maps
 * each result row into a DisplayableBulkUpdateDocDetail. The document status shown on each row is
 * derived from the content's pending and published flags and its display end date, then localized
 * for the active locale. A database failure is logged and rethrown as CVDatabaseException, and the
 * statement and connection are closed in every case.
 */
package com.renrevia.admin.content;

import com.renrevia.foundation.database.DataBaseTypes;
import com.renrevia.foundation.database.IMConnectionPool;
import com.renrevia.foundation.database.TransactionManager;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.model.IContentText;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class loads the DisplayableBulkUpdateDocDetail info to show on the submit pages - 
 * this info is presented to the user and can be viewed at a later time.
 *
 */
public class BulkUpdateDocDetailSummary 
{
	private static Logger logger = Logger.getLogger (BulkUpdateDocDetailSummary.class);
			
	/**
	 * Left outer joins keep a detail row even when its locale, content text or workflow step is
	 * absent; the workflow column uses the step's name in the active locale and falls back to the
	 * step's reference key when no such resource exists.
	 */
	private static final String SELECT_DISPLAYABLE_DOCDETAILS_SQL_ORACLE = "" +
		"SELECT DD.DOCUMENTID, CT.DISPLAYSTARTDATE, CT.DISPLAYENDDATE, CT.PUBLISHED, CT.PENDING, " +
		"DD.UPDATESTATUS, DD.INDEXMASTERIDENTIFIERS,DD.VERSION, LOC.LOCALECODE AS LOCALE, CT.OWNERNAME AS OWNER, " +
		"NVL(WFSR.NAME, WFS.REFERENCEKEY) AS WORKFLOW " +
		"FROM BULKUPDATEDOCDETAIL DD " +
		"LEFT OUTER JOIN LOCALE LOC ON DD.LOCALEID = LOC.RECORDID " +
		"LEFT OUTER JOIN CONTENTTEXT CT ON DD.CONTENTTEXTID = CT.RECORDID " +
		"LEFT OUTER JOIN WORKFLOWSTEP WFS ON DD.CONTENTCHANNELID = WFS.CONTENTCHANNELID " +
		"LEFT OUTER JOIN WORKFLOWSTEPRESOURCE WFSR ON WFS.RECORDID = WFSR.WORKFLOWSTEPID AND WFSR.LOCALEID = ? " +
		"WHERE DD.REQUESTID = ? " +
		"ORDER BY DD.DOCUMENTID, DD.LOCALEID"; // ASC is default
	
	/**
	 * Same query as the Oracle variant, with ISNULL in place of NVL for the workflow fallback.
	 */
	private static final String SELECT_DISPLAYABLE_DOCDETAILS_SQL_MSSQL = "" +
		"SELECT DD.DOCUMENTID, CT.DISPLAYSTARTDATE, CT.DISPLAYENDDATE, CT.PUBLISHED, CT.PENDING, " +
		"DD.UPDATESTATUS,DD.INDEXMASTERIDENTIFIERS,DD.VERSION, LOC.LOCALECODE AS LOCALE, CT.OWNERNAME AS OWNER, " +
		"ISNULL(WFSR.NAME, WFS.REFERENCEKEY) AS WORKFLOW " +
		"FROM BULKUPDATEDOCDETAIL DD " +
		"LEFT OUTER JOIN LOCALE LOC ON DD.LOCALEID = LOC.RECORDID " +
		"LEFT OUTER JOIN CONTENTTEXT CT ON DD.CONTENTTEXTID = CT.RECORDID " +
		"LEFT OUTER JOIN WORKFLOWSTEP WFS ON DD.CONTENTCHANNELID = WFS.CONTENTCHANNELID " +
		"LEFT OUTER JOIN WORKFLOWSTEPRESOURCE WFSR ON WFS.RECORDID = WFSR.WORKFLOWSTEPID AND WFSR.LOCALEID = ? " +
		"WHERE DD.REQUESTID = ? " +
		"ORDER BY DD.DOCUMENTID, DD.LOCALEID"; // ASC is default

	public static String selectDisplayableDocDetailsSQL()
	{
		String sql=null;
		
		// When the database is neither Oracle nor SQL Server, sql stays null and is returned as
		// such.
		if(DataBaseTypes.isOracle())
		{
			sql = SELECT_DISPLAYABLE_DOCDETAILS_SQL_ORACLE;
		}
		else if(DataBaseTypes.isMsSqlServer())
		{
			sql = SELECT_DISPLAYABLE_DOCDETAILS_SQL_MSSQL;
		}
		
		return sql;
	}
	
	/**
	 * This is a list of DisplayableBulkUpdateDocDetail objects , each has the docId and the locale  
	 * etc. this is needed to show the user the values from each item.
	 * 
	 * @param requestGUID
	 * @param activeLocaleGUID
	 * @return the DisplayableBulkUpdateDocDetail list 
	 * @throws CVDatabaseException
	 */
	public static List<DisplayableBulkUpdateDocDetail> displayableDocDetails(
			String requestGUID, String activeLocaleGUID) throws CVDatabaseException 
	{
		
		// The locale is both the join parameter for workflow names and the locale for status
		// labels, so it is required up front.
		if (activeLocaleGUID == null) {
			throw new IllegalArgumentException("ERROR: activeLocaleGUID cannot be null!");
		}
		List<DisplayableBulkUpdateDocDetail> rows = new ArrayList<DisplayableBulkUpdateDocDetail>();

		Connection conn = null;
		PreparedStatement pstmt = null;

		try {
			String sql = selectDisplayableDocDetailsSQL();
			conn = IMConnectionPool.getConnection(); 
			conn.setAutoCommit(false);
			pstmt = conn.prepareStatement(sql);
			// Parameter 1 is the WFSR.LOCALEID in the join and parameter 2 is the REQUESTID in the
			// WHERE clause; this order must follow the placeholders in the SQL.
			pstmt.setString(1, activeLocaleGUID);
			pstmt.setString(2, requestGUID);
			
			ResultSet rs = pstmt.executeQuery();
			if (rs != null) {
				while (rs.next()) 
				{
					DisplayableBulkUpdateDocDetail docDetail = new DisplayableBulkUpdateDocDetail();
					docDetail.setDocumentId(rs.getString("DOCUMENTID"));
					docDetail.setLocale(rs.getString("LOCALE"));
					docDetail.setVersion(rs.getString("VERSION"));
					docDetail.setMasterIdentifier(rs.getString("INDEXMASTERIDENTIFIERS"));
					docDetail.setUpdateStatusStr(rs.getString("UPDATESTATUS"));
					docDetail.setWorkflow(rs.getString("WORKFLOW"));
					// The dates are read as raw strings for display, while the end date is read
					// again as a Timestamp below for the expiry check.
					docDetail.setStartDate(rs.getString("DISPLAYSTARTDATE"));
					docDetail.setEndDate(rs.getString("DISPLAYENDDATE"));
					docDetail.setOwner(rs.getString("OWNER"));
					docDetail.setDocumentStatus(
							determineDocStatus(
							rs.getString("PUBLISHED"), 
							rs.getString("PENDING"), 
							rs.getTimestamp("DISPLAYENDDATE"), activeLocaleGUID));
					rows.add(docDetail);
				}
			}
		} 
		catch (SQLException e) 
		{
			String msg = "ERROR While displayableDocDetails(" + activeLocaleGUID + ") for BulkUpdateRequest: " + requestGUID;
			logger.error(msg, e);
			throw new CVDatabaseException(e);
		} 
		finally
		{
			TransactionManager.closeStatementAndConnection(pstmt, conn);
		}
		return rows;
	}

	/**
	 * Pending wins over every other state; otherwise a published row is EXPIRED when its end date
	 * has passed and PUBLISHED when it has not, and an unpublished row is UNPUBLISHED. For
	 * example, pending true with published true gives PENDING, and published true with an end date
	 * of yesterday gives EXPIRED.
	 */
	private static String determineDocStatus(String published, String pending, Timestamp displayEndDate, String activeLocaleGUID) {
		if (StringUtils.getBooleanValue(pending))
			return ContentStatus.getLocalizedStatus(IContentText.Status.PENDING, activeLocaleGUID );
		if (StringUtils.getBooleanValue(published)) {
			// A null end date means no expiry, so the row counts as live published.
			if ((displayEndDate != null) && (displayEndDate.before(new Date())))
				return ContentStatus.getLocalizedStatus(IContentText.Status.EXPIRED, activeLocaleGUID );	
			else
				return ContentStatus.getLocalizedStatus(IContentText.Status.PUBLISHED, activeLocaleGUID );				
		} else
			return ContentStatus.getLocalizedStatus(IContentText.Status.UNPUBLISHED, activeLocaleGUID );
	}

}
