/*
 * Exports the localized names of one site's records into XML files under a freshly emptied
 * "resources" folder, as a background job that reports progress. The constructor checks and
 * prepares the folder. performAction then resolves the two locales and the site, writes
 * repository.properties and an optional readme, and runs one of two sets of queries. Every query
 * goes through executeFetch, which builds a RESOURCES document with addAttributes, saves it with
 * writeXml, and updates the shared progress value and the successful, skipped and error counters.
 * The counts and the folder are handed to the summary page when the job ends.
 */
package com.renrevia.admin.application;

import com.renrevia.foundation.utilities.CVIOUtils;
import com.renrevia.foundation.utilities.PropertyUtils;
import com.renrevia.foundation.xml.DOMHelper;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.EOFactory;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.services.application.CVLocalizedResourceManager;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ResourceExportThread extends CVProgressThread {

	private static final String	XML_FILE_EXTENSION	= ".xml";

	/**
	 * Resolved in performAction. Its GUID goes into repository.properties, its description into
	 * the readme and its language code into the summary file name; it filters no query.
	 */
	private Locale destLocale = null;
	private File file = null;
	private Properties properties = null;
	private static Logger logger = Logger.getLogger(ResourceExportThread.class);

	private final String				extension	= ".properties";

	private final String				GUID			= "GUID";
	private final String				REFKEY		= "REFKEY";
	private final String				TEXT			= "TEXT";
	private final String	BASELOCALE		= "BASELOCALE";
	private final String	DESTINATIONLOCALE		= "DESTINATIONLOCALE";
	private final String	DESTINATIONSITE			= "DESTINATIONSITE";
	
	private File resourcesDir = null;;

	/**
	 * Running percentage shared by every executeFetch call and pushed to the parent as a string.
	 */
	private int progress = 0;

	private Site  site = null;
	/**
	 * Every query filters on this locale's GUID, and its language code names each XML file.
	 */
	private Locale baseLocale = null;
	
	/**
	 * Chooses the query set in performAction and the progress step in executeFetch.
	 */
	private boolean updateSystemSite = false;
	
	/**
	 * Each executeFetch call adds one to exactly one of these three, so their sum is the number of
	 * queries run.
	 */
	private int successful = 0;
	private int errors = 0;
	private int skipped = 0;
	
	/**
	 * Kept as plain IDs until performAction resolves them inside its locked editing context.
	 */
	private String baseLocaleID ="";
	private String destLocaleID ="";
	private String siteID ="";

	public ResourceExportThread(String baseLocaleID, String destLocaleID, boolean includeSystemResources, String siteID, File tempDir) throws IOException {
		super("Resource Export");
		
		// A missing or non-directory temp folder fails at construction, before any status is set.
		if ((tempDir==null) || !tempDir.isDirectory()) {
			throw new IllegalArgumentException("tempDir can not be null, must exists, and must be a directory");
		} else {
			
			super.setMajorStatus("InfoManger Resource Export");

			super.setMinorStatus("Preparing data...");
			super.setTotalProgress("100");
			super.setCurrentProgress("0");
			
			this.baseLocaleID = baseLocaleID;
			this.destLocaleID = destLocaleID;
			this.siteID = siteID;
			updateSystemSite = includeSystemResources;

			// Creates the export folder on first use or empties an existing one, so files from an
			// earlier export never end up in this one; either failure surfaces as an IOException.
			resourcesDir = new File(tempDir, "resources");
			if ( !resourcesDir.exists() ) {
				if ( !resourcesDir.mkdir() ) {
					throw new IOException("Unable to make resources dir: " + resourcesDir.getAbsolutePath());
				}
			} else {
				try {
					FileUtils.cleanDirectory(resourcesDir);
				} catch (IOException ioe) {
					throw new IOException("Unable to clean existing resources dir: " + resourcesDir.getAbsolutePath());
				}
			}
		}
		
	}

	/**
	 * Requires baseLocale, destLocale and site to be set already, since it reads their GUIDs. The
	 * properties file records which base locale, destination locale and site the folder belongs
	 * to.
	 */
	private void writeReadMe() throws IOException {
		try {
			File propertiesFile = new File(resourcesDir, "repository.properties");
			
			properties = new Properties();
			properties.setProperty(BASELOCALE, baseLocale.guid());
			properties.setProperty(DESTINATIONLOCALE, destLocale.guid());
			properties.setProperty(DESTINATIONSITE, site.guid());
			
			PropertyUtils.writeToFile(properties, propertiesFile);
			
			// The readme is written only when the intro text resolves; a failed lookup returns
			// null and the readme is skipped. Its lines are UTF-8 and each lookup is prefixed to
			// the timestamp or a locale description.
			if (getLocalizedResource("RESOURCEEXPORT_README_FILE_IM") != null) {
				NSTimestamp today = new NSTimestamp();
				File readmeFile = new File(resourcesDir, "readme.txt");
				BufferedWriter br = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(readmeFile), "UTF-8"));
				try {
					br.write(getLocalizedResource("RESOURCEEXPORT_README_FILE_IM"));
					br.newLine();
					br.write(getLocalizedResource("CONTENTEXPORT_README_FILE_GENERATED") + today.toString());
					br.newLine();
					br.write(getLocalizedResource("CONTENTEXPORT_README_FILE_BASELOCALE") + baseLocale.localeDesc());
					br.newLine();
					br.write(getLocalizedResource("CONTENTEXPORT_README_FILE_DESTLOCALE") + destLocale.localeDesc());
				} finally {
					br.close();
				}
			}			
		} catch (IOException ioe) {
			throw ioe;
		}
	}	
	
	/**
	 * Looks the key up for the base locale. Any Throwable, including one caused by a
	 * still-unresolved locale, is logged and yields null instead of propagating.
	 */
	private String getLocalizedResource(String resourceSelector) {
		String resourceString = null;
		try {

			resourceString = CVLocalizedResourceManager.resourceForKeyAndLocale(resourceSelector, baseLocale);
		} catch (Throwable e) {
			logger.error("CVSession.getLocalizedResource() resourceSelector = " + resourceSelector, e);
		}
		return resourceString;
	}


	@Override
	public void performAction() {

		// The summary page receives either the counts or an error flag, and is always set as the
		// return component in the finally block.
		ResourceExportSummary nextPage = (ResourceExportSummary) getNextPageComponent();
		EOEditingContext ec = EOFactory.actionEditingContext();
		// The lock is held for the whole export, covering both object lookups and raw SQL queries,
		// and is released only in the finally block.
		EOFactory.lock(ec);
		try {
			
			// These three lookups must come before writeReadMe and the fetches, which dereference
			// the fields without null checks.
			baseLocale = (Locale)Locale.objectForID(ec, "Locale", baseLocaleID);
			destLocale = (Locale)Locale.objectForID(ec, "Locale", destLocaleID);
			
			site = Site.forGUID(ec, siteID);

			writeReadMe();


			String status = "Creating property files for Repository:";
			super.setMajorStatus(status + "<BR/>" + site.referenceKey());
			super.setCurrentProgress("0");

			// With system resources the five queries of systemSiteUpdate run; otherwise the
			// site-scoped set runs. The two sets are never combined.
			if (updateSystemSite) {
				systemSiteUpdate(ec, Site.systemSite(ec));
			} else {
				fetchResourcesForSite(site, ec);
			}
			

			nextPage.setFile(resourcesDir);
			// For example, a site with reference key MAIN exported from en to fr gives
			// "resources_MAIN_en_to_fr".
			nextPage.setFileName("resources_" + site.referenceKey() + "_" + baseLocale.languageCode() + "_to_" + destLocale.languageCode());
			nextPage.numOfItems = "" + successful;
			nextPage.numOfErrors = "" + errors;
			nextPage.numOfSkips = "" + skipped;

		} catch (Throwable e) {
			// Any failure here, such as an unknown locale or site ID, leaves the counters off the
			// summary and reports a localized error message instead.
			nextPage.error = true;
			nextPage.errorMessage = getLocalizedResource("ContentExport_ERROR");

			logger.error(e, e);
		} finally {
			// Marks the job finished even on failure, so the progress component stops waiting.
			setDone(true);
			EOFactory.unlock(ec);
			((ProgressComponent) getProgressComponent()).setReturnComponent(nextPage);

		}
	}

	/**
	 * Lookup categories, lookup codes, secured activities and privileges are filtered only by the
	 * base locale; the schema attribute query also reads the site field.
	 */
	void systemSiteUpdate(EOEditingContext ec, Site systemSite) {
		FetchLookupCategoryResources(ec);
		FetchLookupCodeResources(ec);
		FetchSecuredActivityResources(ec);
		FetchPrivilegeResources(ec);
		FetchXmlSchemaAttributeResources(ec);
	}


	/**
	 * Runs twenty-one queries, each reading the site and baseLocale fields; each writes its own
	 * XML file when it finds rows.
	 */
	private void fetchResourcesForSite(Site site, EOEditingContext ec) {
			FetchEventResources(ec);
			FetchSiteResources(ec);
			
			FetchContentChannelResources(ec);
			FetchDataListItemResources(ec);
			FetchDataListResources(ec);
			FetchNewsLetterResources(ec);
			FetchQueryResources(ec);
			FetchSecurityRoleResources(ec);
			FetchStyleSheetResources(ec);
			FetchSurveyAnswerResources(ec);
			FetchSurveyQuestionResources(ec);
			FetchSurveyResources(ec);
			FetchTagResources(ec);
			FetchWorkflowResources(ec);
			FetchWorkflowStepResources(ec);
			FetchXmlSchemaAttributeResources(ec);
			FetchXmlSchemaResources(ec);
			FetchDBForumResources(ec);
			FetchDiscussionBoardResources(ec);
			FetchReputationLevelResources(ec);
			FetchWorkTeamResources(ec);
	}

	/**
	 * Runs the query and writes its RECORDID/NAME rows to an XML file named after resourceName;
	 * counts the result as successful, skipped (no rows) or an error.
	 * @param ec
	 * @param sql
	 * @param resourceName
	 */
	private void executeFetch(EOEditingContext ec, String sql, String resourceName) {
		
		boolean hasData = false;
		// The step per query is integer division: 100/19 = 5 points on the site path and 100/4 =
		// 25 on the system path.
		int divisor = 19;
		
		try {
			if ( updateSystemSite )
				divisor = 4;
			
			// Progress advances before the query runs, so a failing query still moves the bar.
			progress += 100/divisor;
			super.setCurrentProgress(String.valueOf(progress));
			
			String languageCode	= baseLocale.languageCode();

			// Each row comes back as a dictionary keyed by the upper-case column names selected in
			// the SQL.
			NSArray resources = EOUtilities.rawRowsForSQL(ec, AbstractEO.modelName(), sql, null);

			Document doc = DOMHelper.createDocument(true);
			Element resourcesTag = doc.createElement("RESOURCES");
			doc.appendChild(resourcesTag);

			for ( int i = 0; i < resources.count(); i++ ) {
				NSDictionary dict = (NSDictionary)resources.objectAtIndex(i);		

				String recordID = null;
				String name = null;
				String value = null;

				try {
					// A non-String value causes a ClassCastException here; the catch then resets
					// all three fields, so that row is dropped and the loop goes on.
					recordID = (String)dict.objectForKey("RECORDID");
					name = (String)dict.objectForKey("NAME");
					// only data list items carry a VALUE column
					if ( resourceName.equals("DataListItemResources") )
						value = (String)dict.objectForKey("VALUE");
				} catch (Exception e) {
					// continue...
					recordID = null;
					name = null;
					value = null;
				}
				// Rows missing RECORDID or NAME are skipped silently and are not counted as
				// errors.
				if ( recordID != null && name != null) {
					addAttributes(doc, resourcesTag, recordID, name, value);
					hasData = true;
				}
			}
			
			// An empty result writes no file and counts as skipped, so the folder holds only files
			// with at least one RESOURCE.
			if ( hasData ) {
				writeXml(doc, resourceName, languageCode);
				successful++;
			} else {
				skipped++;
			}
		} catch (Exception e) {
			// Any failure in querying, building or writing is logged and counted as one error. The
			// export then moves on to the next query instead of stopping.
			logger.error(e, e);
			errors++;
		}

	}

	/**
	 * Each resource type gets one file named type, underscore, base language code; for example
	 * TagResources with language code en gives TagResources_en.xml.
	 */
	private void writeXml(Document doc, String resourceName, String languageCode) throws Exception {
		StringBuilder xmlFilename = new StringBuilder(resourceName);
		xmlFilename.append('_');
		xmlFilename.append(languageCode);
		xmlFilename.append(XML_FILE_EXTENSION);
		
		File xmlFile = new File(resourcesDir, xmlFilename.toString());
		// The document is serialized without an XML declaration before being written.
		String xmlString = DOMHelper.printOmitXMLDeclaration(doc);
		CVIOUtils.writeStringToFile(xmlString, xmlFile);
	
	}
	
	/**
	 * Appends one RESOURCE holding GUID and NAME, plus VALUE when value is non-null. Text goes
	 * into CDATA sections, so markup characters in names are kept without escaping.
	 */
	private void addAttributes(Document doc, Element resourcesTag, String recordID, String name, String value) throws Exception {
		Element resource = doc.createElement("RESOURCE");
		Element guidElement = doc.createElement("GUID");
		CDATASection guidData = doc.createCDATASection(recordID);
		guidElement.appendChild(guidData);
		Element nameElement = doc.createElement("NAME");
		CDATASection nameData = doc.createCDATASection(name);
		nameElement.appendChild(nameData);

		resource.appendChild(guidElement);
		resource.appendChild(nameElement);
		
		if ( value != null ) {
			Element valueElement = doc.createElement("VALUE");
			CDATASection valueData = doc.createCDATASection(value); 
			valueElement.appendChild(valueData);
			resource.appendChild(valueElement);
		}
		resourcesTag.appendChild(resource);
	}

	/**
	 * Forums have no site column of their own, so they are reached through the discussion board
	 * that the site owns.
	 */
	private void FetchDBForumResources(EOEditingContext ec) {
		StringBuilder sql = new StringBuilder();
		
		sql.append("SELECT F.RECORDID , FR.NAME ");
		sql.append("FROM DISCUSSIONBOARD DB, SITE S, DBFORUM F, DBFORUMRESOURCE FR ");
		sql.append("WHERE S.RECORDID = '");
		sql.append(site.guid());
		sql.append("' AND S.RECORDID = DB.OWNERSITEID AND DB.RECORDID = F.DISCUSSIONBOARDID AND F.RECORDID = FR.FORUMID AND FR.LOCALEID = '");
		sql.append(baseLocale.guid());
		sql.append("'");

		executeFetch(ec, sql.toString(), "DBForumResources");
	}

	private void FetchDiscussionBoardResources(EOEditingContext ec) {
		StringBuilder sql = new StringBuilder();
		

		sql.append("SELECT DB.RECORDID , DBR.NAME ");
		sql.append("FROM DISCUSSIONBOARD DB, DISCUSSIONBOARDRESOURCE DBR, SITE S ");
		sql.append("WHERE S.RECORDID = '");
		sql.append(site.guid());
		sql.append("' AND S.RECORDID = DB.OWNERSITEID AND DB.RECORDID = DBR.DISCUSSIONID AND DBR.LOCALEID = '");
		sql.append(baseLocale.guid());
		sql.append("'");

		executeFetch(ec, sql.toString(), "DiscussionBoardResources");
	}

	/**
	 * Levels are tied to the site through its REPUTATIONCONFIG row via OWNERSITE.
	 */
	private void FetchReputationLevelResources(EOEditingContext ec) {
		StringBuilder sql = new StringBuilder();
		
		sql.append("SELECT RL.RECORDID, RLR.NAME ");
		sql.append("FROM REPUTATIONCONFIG RC, SITE S, REPUTATIONLEVEL RL, REPUTATIONLEVELRESOURCE RLR ");
		sql.append("WHERE S.RECORDID = '");
		sql.append(site.guid());
		sql.append("' AND S.RECORDID = RC.OWNERSITE AND RC.RECORDID = RL.REPUTATIONID AND RL.RECORDID = RLR.REPUTATIONLEVELID AND RLR.LOCALEID = '");
		sql.append(baseLocale.guid());
		sql.append("'");

		executeFetch(ec, sql.toString(), "ReputationLevelResources");
	}

	private void FetchWorkTeamResources(EOEditingContext ec) {
		StringBuilder sql = new StringBuilder();
		

		sql.append("SELECT WT.RECORDID, WTR.NAME ");
		sql.append("FROM SITE S, WORKTEAM WT, WORKTEAMRESOURCE WTR ");
		sql.append("WHERE S.RECORDID = '");
		sql.append(site.guid());
		sql.append("' AND S.RECORDID = WT.OWNERSITEID AND WT.RECORDID = WTR.WORKTEAMID AND WTR.LOCALEID = '");
		sql.append(baseLocale.guid());
		sql.append("'");

		executeFetch(ec, sql.toString(), "WorkTeamResources");
	}

	/**
	 * Schemas count when the site owns them directly or when a content channel of the site owns
	 * them.
	 */
	private void FetchXmlSchemaResources(EOEditingContext ec) {
		StringBuilder sql = new StringBuilder();
		

		sql.append("SELECT X.RECORDID, XR.NAME ");
		sql.append("FROM XMLSCHEMA X , XMLSCHEMARESOURCE XR, SITE S ");
		sql.append("WHERE S.RECORDID = '");
		sql.append(site.guid());
		sql.append("' AND S.RECORDID = X.OWNERID AND X.RECORDID = XR.XMLSCHEMAID AND XR.LOCALEID = '");
		sql.append(baseLocale.guid());
		sql.append("' ");
		// UNION merges the two branches and drops identical RECORDID/NAME rows, so a schema
		// matched by both branches appears once.
		sql.append("UNION ");
		sql.append("SELECT X.RECORDID, XR.NAME ");
		sql.append("FROM XMLSCHEMA X , XMLSCHEMARESOURCE XR, SITE S , CONTENTCHANNEL CC ");
		sql.append("WHERE S.RECORDID = '");
		sql.append(site.guid());
		sql.append("' AND S.RECORDID = CC.SITEID AND CC.RECORDID = X.OWNERID AND X.RECORDID = XR.XMLSCHEMAID AND XR.LOCALEID = '");
		sql.append(baseLocale.guid());
		sql.append("'");

		executeFetch(ec, sql.toString(), "XMLSchemaResources");
	}

	/**
	 * Attributes are reached through their schema, with the same two ownership paths as
	 * FetchXmlSchemaResources.
	 */
	private void FetchXmlSchemaAttributeResources(EOEditingContext ec) {
		StringBuilder sql = new StringBuilder();
		
		
		sql.append("SELECT SA.RECORDID, SAR.NAME ");
		sql.append("FROM XMLSCHEMA X , SCHEMAATTRIBUTE SA , SCHEMAATTRIBUTERESOURCE SAR, SITE S ");
		sql.append("WHERE S.RECORDID = '");
		sql.append(site.guid());
		sql.append("' AND S.RECORDID = X.OWNERID AND X.RECORDID = SA.SCHEMAID AND SA.RECORDID = SAR.ATTRIBUTEID AND SAR.LOCALEID = '");
		sql.append(baseLocale.guid());
		sql.append("' ");
		sql.append("UNION ");
		sql.append("SELECT SA.RECORDID, SAR.NAME  ");
		sql.append("FROM XMLSCHEMA X , SCHEMAATTRIBUTE SA , SCHEMAATTRIBUTERESOURCE SAR, SITE S , CONTENTCHANNEL CC ");
		sql.append("WHERE S.RECORDID = '");
		sql.append(site.guid());
		sql.append("' AND S.RECORDID = CC.SITEID AND CC.RECORDID = X.OWNERID AND X.RECORDID = SA.SCHEMAID AND SA.RECORDID = SAR.ATTRIBUTEID AND SAR.LOCALEID = '");
		sql.append(baseLocale.guid());
		sql.append("' ");
		sql.append("UNION ");
		sql.append("SELECT SA.RECORDID, SAR.NAME  ");
		sql.append("FROM XMLSCHEMA X , SCHEMAATTRIBUTE SA , SCHEMAATTRIBUTERESOURCE SAR, CONTENTCHANNEL CC ");
		// This third branch takes attributes of schemas owned by channels with no SITEID, with no
		// site filter, so they appear in every site's export.
		sql.append("WHERE CC.SITEID IS NULL AND CC.RECORDID = X.OWNERID AND X.RECORDID = SA.SCHEMAID AND SA.RECORDID = SAR.ATTRIBUTEID AND SAR.LOCALEID = '");
		sql.append(baseLocale.guid());
		sql.append("'");

		executeFetch(ec, sql.toString(), "XMLSchemaAttributeResources");
	}

	/**
	 * Steps carry no site column and are filtered through the owning workflow's OWNERSITEID.
	 */
	private void FetchWorkflowStepResources(EOEditingContext ec) {
		StringBuilder sql = new StringBuilder();
		

		sql.append("SELECT WS.RECORDID, WSR.NAME ");
		sql.append("FROM WORKFLOW W, WORKFLOWSTEP WS , WORKFLOWSTEPRESOURCE WSR ");
		sql.append("WHERE W.OWNERSITEID = '");
		sql.append(site.guid());
		sql.append("' AND W.RECORDID = WS.WORKFLOWID AND WS.RECORDID = WSR.WORKFLOWSTEPID AND WSR.LOCALEID = '");
		sql.append(baseLocale.guid());
		sql.append("'");

		executeFetch(ec, sql.toString(), "WorkflowStepResources");
	}

	private void FetchWorkflowResources(EOEditingContext ec) {
		String sql = "select w.RECORDID , wr.NAME from WORKFLOW w, WORKFLOWRESOURCE wr " +
				     "where w.OWNERSITEID = '" + site.guid() + 
				     "' and w.RECORDID = wr.WORKFLOWID and wr.LOCALEID = '" +
				     baseLocale.guid() + "'";

		executeFetch(ec, sql, "WorkflowResources");
	}

	private void FetchTagResources(EOEditingContext ec) {
		String sql = "select t.RECORDID , tr.NAME from TAG t, TAGRESOURCE tr " +
					 "where t.OWNERSITEID = '" + site.guid() +
					 "' and t.RECORDID = tr.TAGID and tr.LOCALEID = '" + baseLocale.guid() + "'";

		executeFetch(ec, sql, "TagResources");
	}

	private void FetchSurveyResources(EOEditingContext ec) {
		StringBuilder sql = new StringBuilder();
		
		
		sql.append("SELECT SU.RECORDID, SUR.NAME ");
		sql.append("FROM SURVEY SU,SURVEYRESOURCE SUR ");
		sql.append("WHERE SU.SITEID = '");
		sql.append(site.guid());
		sql.append("' AND SU.RECORDID = SUR.SURVEYID AND SUR.LOCALEID = '");
		sql.append(baseLocale.guid());
		sql.append("'");

		executeFetch(ec, sql.toString(), "SurveyResources");

	}

	private void FetchSurveyQuestionResources(EOEditingContext ec) {
		String sql = "select sq.RECORDID,sqr.NAME from SURVEY su,SURVEYQUESTION sq, " +
			 		 "SURVEYQUESTIONRESOURCE sqr where su.SITEID = '" + site.guid() +
			 		 "' and su.RECORDID = sq.SURVEYID and sq.RECORDID = sqr.SURVEYQUESTIONID and sqr.LOCALEID = '" 			  + baseLocale.guid() + "'";
		
			executeFetch(ec, sql, "SurveyQuestionResources");
	}

	/**
	 * Answers reach the site through their question and then the survey's SITEID.
	 */
	private void FetchSurveyAnswerResources(EOEditingContext ec) {
		String sql = "select sa.RECORDID, sar.NAME from SURVEY su,SURVEYQUESTION sq, " +
                     "SURVEYANSWER sa, SURVEYANSWERRESOURCE sar " +
		             "where su.SITEID = '" + site.guid() +
		             "' and su.RECORDID = sq.SURVEYID and sq.RECORDID = sa.SURVEYQUESTIONID and sa.RECORDID = sar.SURVEYANSWERID " +
		             "and sar.LOCALEID = '" + baseLocale.guid() + "'";

		executeFetch(ec, sql, "SurveyAnswerResources");
	}

	private void FetchStyleSheetResources(EOEditingContext ec) {
		String sql = "select ss.RECORDID , ssr.NAME from STYLESHEET ss,STYLESHEETRESOURCE ssr " +
				     "where ss.SITEID = '" + site.guid() + "' and ss.RECORDID = ssr.STYLESHEETID " +
				     "and ssr.LOCALEID = '" + baseLocale.guid() + "'";

		executeFetch(ec, sql, "StyleSheetResources");
	}

	private void FetchSecurityRoleResources(EOEditingContext ec) {
		String sql = "select sr.RECORDID,srr.NAME from SECURITYROLE sr, SECURITYROLERESOURCE srr " +
	 		 		 "where sr.SITEID = '" + site.guid() + "' and sr.RECORDID = srr.ROLEID " +
	 		 		 "and srr.LOCALEID = '" + baseLocale.guid() + "'";
		
		executeFetch(ec, sql, "SecurityRoleResources");
	}

	private void FetchQueryResources(EOEditingContext ec) {
		StringBuilder sql = new StringBuilder();
		

		sql.append("SELECT Q.RECORDID, QR.NAME ");
		sql.append("FROM QUERY Q, QUERYRESOURCE QR ");
		sql.append("WHERE Q.SITEID = '");
		sql.append(site.guid());
		sql.append("' AND Q.RECORDID = QR.QUERYID AND QR.LOCALEID = '");
		sql.append(baseLocale.guid());
		sql.append("'");

		executeFetch(ec, sql.toString(), "QueryResources");

	}

	private void FetchNewsLetterResources(EOEditingContext ec) {
		String sql = "select nl.RECORDID, nlr.NAME from NEWSLETTER nl, NEWSLETTERRESOURCE nlr " +
					 "where nl.OWNERSITEID = '" + site.guid() +
                     "' and nl.RECORDID = nlr.NEWSLETTERID and nlr.LOCALEID = '" + baseLocale.guid() + "'";
		
		executeFetch(ec, sql, "NewsLetterResources");
	}

	private void FetchEventResources(EOEditingContext ec) {
		StringBuilder sql = new StringBuilder();

		sql.append("SELECT E.RECORDID, ER.NAME ");
		sql.append("FROM EVENT E, EVENTRESOURCE ER ");
		sql.append("WHERE E.SITEID = '");
		sql.append(site.guid());
		sql.append("' AND E.RECORDID = ER.EVENTID AND ER.LOCALEID = '");
		sql.append(baseLocale.guid());
		sql.append("'");

		executeFetch(ec, sql.toString(), "EventResources");

	}

	private void FetchDataListResources(EOEditingContext ec) {
		StringBuilder sql = new StringBuilder();
		
		sql.append("SELECT DL.RECORDID, DLR.NAME ");
		sql.append("FROM DATALIST DL, DATALISTRESOURCE DLR ");
		sql.append("WHERE DL.OWNERSITEID = '");
		sql.append(site.guid());
		sql.append("' AND DL.RECORDID = DLR.DATALISTID AND DLR.LOCALEID = '");
		sql.append(baseLocale.guid());
		sql.append("'");

		executeFetch(ec, sql.toString(), "DataListResources");

	}

	private void FetchDataListItemResources(EOEditingContext ec) {
		StringBuilder sql = new StringBuilder();

		// The only query that selects a third column; executeFetch copies it into a VALUE element.
		sql.append("SELECT DLI.RECORDID, DLIR.NAME, DLIR.VALUE ");
		sql.append("FROM DATALIST DL, DATALISTITEM DLI,DATALISTITEMRESOURCE DLIR ");
		sql.append("WHERE DL.OWNERSITEID = '");
		sql.append(site.guid());
		sql.append("' AND DL.RECORDID = DLI.DATALISTID AND DLI.RECORDID = DLIR.DATALISTITEMID AND DLIR.LOCALEID = '");
		sql.append(baseLocale.guid());
		sql.append("'");

		executeFetch(ec, sql.toString(), "DataListItemResources");

	}

	private void FetchContentChannelResources(EOEditingContext ec) {
		StringBuilder sql = new StringBuilder();

		sql.append("SELECT CC.RECORDID,CCR.NAME ");
		sql.append("FROM CONTENTCHANNEL CC , CONTENTCHANNELRESOURCE CCR ");
		sql.append("WHERE CC.SITEID = '");
		sql.append(site.guid());
		sql.append("' AND CCR.CONTENTCHANNELID = CC.RECORDID  AND CCR.LOCALEID = '");
		sql.append(baseLocale.guid());
		sql.append("'");

		executeFetch(ec, sql.toString(), "ContentChannelResources");

	}

	private void FetchSiteResources(EOEditingContext ec) {
		// Matches sites whose OBJECTID starts with the current site's objectID followed by a dot,
		// ignoring case, plus every root site with a null PARENTID; for example objectID 1.2
		// matches 1.2.5 but not 1.25.
		String sql = "SELECT  S.RECORDID, SR.NAME FROM SITE S, SITERESOURCE SR WHERE (UPPER(S.OBJECTID) LIKE UPPER('"
			+ site.objectID() + ".%')  OR S.PARENTID IS NULL) AND S.RECORDID = SR.SITEID AND SR.LOCALEID ='"
			+ baseLocale.guid() + "'";

		executeFetch(ec, sql, "SiteResources");

	}

	private void FetchPrivilegeResources(EOEditingContext ec) {
		// Privileges, secured activities, lookup codes and lookup categories are not tied to a
		// site, so only the locale filters these queries.
		String sql = "select p.RECORDID , pr.NAME from PRIVILEGE p , PRIVILEGERESOURCE pr " +
					 "where p.RECORDID = pr.PRIVILEGEID and pr.LOCALEID = '" + baseLocale.guid() + "'";

		executeFetch(ec, sql, "PrivilegeResources");

	}

	private void FetchSecuredActivityResources(EOEditingContext ec) {
		String sql = "select sa.RECORDID, sar.NAME from SECUREDACTIVITY sa, SECUREDACTIVITYRESOURCE sar " +
		             "where sa.RECORDID = sar.SECUREDACTIVITYID and sar.LOCALEID = '" + baseLocale.guid() + "'";
		
		executeFetch(ec, sql, "SecuredActivityResources");

	}

	private void FetchLookupCodeResources(EOEditingContext ec) {
		String sql = "select lc.RECORDID,lcr.NAME from LOOKUPCODE lc , LOOKUPCODERESOURCE lcr " +
					 "where lc.RECORDID = lcr.LOOKUPCODEID and lcr.LOCALEID = '" + baseLocale.guid() + "'";
		
		executeFetch(ec, sql, "LookupCodeResources");

	}

	private void FetchLookupCategoryResources(EOEditingContext ec) {
		String sql = "select lc.RECORDID,lcr.NAME from LOOKUPCATEGORY lc , LOOKUPCATEGORYRESOURCE lcr " +
					 "where lc.RECORDID = lcr.LOOKUPCATEGORYID and lcr.LOCALEID = '" + baseLocale.guid() + "'";
		
		executeFetch(ec, sql, "LookupCategoryResources");
	}

}
