package com.renrevia.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The Content tab: a channel's records listed, found, edited, reviewed, published,
 * compared and deleted, each through the pages a user opens (adding a record: ContentEditTest).
 */
public class ContentJobsTest {

	/** Job 1: the channel's List shows its records with their titles (master identifier), status and version. */
	@Test
	public void browseChannelContent() throws Exception {
		try (WebAppTestSupport app = newsChannel()) {
			add(app, "First news", "Hello world", "Save");
			add(app, "Second news", "More text", "Save and publish");
			app.follow("Content");
			app.follow("List");
			assertTrue(app.text().contains("Documents found: 2"), app.text());
			assertTrue(app.text().contains("NW2 Second news English (United States) 1.0 Live (1.0)"), app.text());
			assertTrue(app.text().contains("NW1 First news English (United States) 0.1 Unpublished (0.1)"), app.text());
			app.follow("NW1");
			assertTrue(app.text().contains("Title First news Body Hello world"), app.text());
		}
	}

	/** Job 2: find by document ID and by full text (the saved records are indexed). */
	@Test
	public void findContent() throws Exception {
		try (WebAppTestSupport app = newsChannel()) {
			add(app, "First news", "Hello world", "Save");
			add(app, "Second news", "Wind and weather", "Save and publish");
			app.follow("Content");
			app.follow("Find");
			app.submit(Map.of("Document ID", "NW2"), "Search");
			assertTrue(app.text().contains("Documents found: 1"), app.text());
			assertTrue(app.text().contains("NW2 Second news"), app.text());
			for (int i = 0; i < 20; i++) {
				app.follow("Content");
				app.follow("Find");
				app.submit(Map.of(name(app, "<input type=\"checkbox\" name=\"([^\"]*)\"[^>]*> Full text"), "on",
						name(app, "Full text</td><td><input type=\"text\" name=\"([^\"]*)\""), "weather"), "Search");
				if (app.text().contains("Documents found: 1")) {
					break;
				}
				Thread.sleep(250); // the indexer works in the background
			}
			assertTrue(app.text().contains("Documents found: 1"), app.text());
			assertTrue(app.text().contains("NW2 Second news"), app.text());
			// an operator word alone is no valid query: it is searched as a plain word
			app.follow("Content");
			app.follow("Find");
			app.submit(Map.of(name(app, "<input type=\"checkbox\" name=\"([^\"]*)\"[^>]*> Full text"), "on",
					name(app, "Full text</td><td><input type=\"text\" name=\"([^\"]*)\""), "AND"), "Search");
			assertTrue(app.text().contains("Documents found: 1") && app.text().contains("NW2 Second news"), app.text());
		}
	}

	/** Job 5: edit a record: save (new minor version), save and continue, save as new (a new document), save and publish; a new record saved and continued, then done. */
	@Test
	public void editRecord() throws Exception {
		try (WebAppTestSupport app = newsChannel()) {
			add(app, "First news", "Hello world", "Save");
			app.press("Edit");
			app.submit(Map.of("Title", "", "Body", "x"), "Save");
			assertTrue(app.text().contains("Title is required."), app.text());
			app.submit(Map.of("Title", "First news v2", "Body", "Hello again"), "Save");
			assertTrue(app.text().contains("Document ID NW1 Version 0.2"), app.text());
			app.press("Edit");
			app.submit(Map.of("Title", "First news v3", "Body", "Hello again"), "Save and continue");
			assertTrue(app.text().contains("Version: 0.3"), app.text());
			app.submit(Map.of("Title", "Copied news", "Body", "Copy"), "Save as new");
			assertTrue(app.text().contains("Document ID NW2 Version 0.1"), app.text());
			app.press("Edit");
			app.submit(Map.of("Title", "Copied news", "Body", "Copy, published"), "Save and publish");
			assertTrue(app.text().contains("Document ID NW2 Version 1.0"), app.text());
			assertEquals("NW1 0.1 N First news|NW1 0.2 N First news v2|NW1 0.3 N First news v3|NW2 0.1 N Copied news|NW2 1.0 Y Copied news|",
					versions(app));
			add(app, "Third news", "Continued", "Save and continue");
			app.press("Done");
			assertTrue(app.text().contains("Home Ada Admin"), app.text());
		}
	}

	/** Job 8 (and 6): create a version and publish it, unpublish it, publish it again; the history shows each step. */
	@Test
	public void publishAndUnpublish() throws Exception {
		try (WebAppTestSupport app = newsChannel()) {
			add(app, "First news", "Hello world", "Save");
			app.press("Create version and publish");
			assertTrue(app.text().contains("Document ID NW1 Version 1.0"), app.text());
			assertEquals("NW1 0.1 N First news|NW1 1.0 Y First news|", versions(app));
			app.press("Unpublish");
			assertEquals("NW1 0.1 N First news|NW1 1.0 N First news|", versions(app));
			app.press("Publish");
			assertEquals("NW1 0.1 N First news|NW1 1.0 Y First news|", versions(app));
			app.follow("Version history");
			assertTrue(app.text().contains("History records found:"), app.text());
		}
	}

	/** Job 3: the result list sorted and filtered; the selection exported to Excel (none selected: a message). */
	@Test
	public void workResultList() throws Exception {
		try (WebAppTestSupport app = newsChannel()) {
			add(app, "First news", "Hello world", "Save");
			add(app, "Second news", "More text", "Save and publish");
			app.follow("Content");
			app.follow("List");
			app.follow("Document ID");
			boolean ascending = app.text().indexOf("NW1 First news") < app.text().indexOf("NW2 Second news");
			app.follow("Document ID"); // the other way round
			assertEquals(!ascending, app.text().indexOf("NW1 First news") < app.text().indexOf("NW2 Second news"), app.text());
			app.submit(Map.of(name(app, "<select name=\"([^\"]*)\"><option value=\"0\"[^>]*>Documents I last modified"), "All published documents"), "Show");
			assertTrue(app.text().contains("Documents found: 1") && app.text().contains("NW2 Second news"), app.text());
			app.follow("Content");
			app.follow("List"); // the list keeps the filter
			assertTrue(app.text().contains("Documents found: 1"), app.text());
			app.press("Export to Excel");
			assertTrue(app.text().contains("Select at least one document."), app.text());
			app.submit(Map.of(name(app, "(?s)<input type=\"checkbox\" name=\"([^\"]*)\"[^>]*>(?:(?!<input).)*?>NW2<"), "on"), "Export to Excel");
			app.awaitProgress();
			app.follow("Download spreadsheet");
			assertTrue(app.page().contains("Second news") && !app.page().contains("First news"), app.page());
		}
	}

	/** Job 6: review a record: check it out and in (a channel with check-out on), its version history. */
	@Test
	public void reviewRecord() throws Exception {
		try (WebAppTestSupport app = newsChannel()) {
			try (Connection c = app.connection()) {
				c.createStatement().execute("UPDATE CONTENTCHANNEL SET CHECKOUTENABLED = 'Y' WHERE REFERENCEKEY = 'NEWS'");
			}
			add(app, "First news", "Hello world", "Save");
			app.press("Edit");
			app.submit(Map.of("Title", "First news v2", "Body", "Hello again"), "Save");
			app.follow("Check out");
			assertTrue(app.text().contains("Checked out by Ada Admin"), app.text());
			assertEquals("Y", checkedOut(app));
			app.follow("Check in");
			assertEquals("N", checkedOut(app), app.text());
			app.follow("Version history");
			assertTrue(app.text().contains("History records found: 2") && app.text().contains("Modified Ada Admin 0.2") && app.text().contains("Created Ada Admin 0.1"), app.text());
		}
	}

	static String checkedOut(WebAppTestSupport app) throws Exception {
		try (Connection c = app.connection(); ResultSet rs = c.createStatement().executeQuery(
				"SELECT CASE WHEN COUNT(*) > 0 THEN 'Y' ELSE 'N' END FROM CONTENTTEXT WHERE DOCUMENTID = 'NW1' AND CHECKEDOUTBYID IS NOT NULL")) {
			assertTrue(rs.next());
			return rs.getString(1);
		}
	}

	/**
	 * Jobs 12 and 11: with a second locale, saving the base record requests its translation (with a task); the request cleared, the record
	 * is requested by hand and translated side by side automatically (the stand-in delegate: its text attributes only) and published,
	 * in the source's views, fulfilling the active request; later translated from an older source version that the translator picks.
	 */
	@Test
	public void requestAndTranslate() throws Exception {
		try (WebAppTestSupport app = newsChannel()) {
			try (Connection c = app.connection()) {
				c.createStatement().execute("INSERT INTO LOCALE (RECORDID, DATEADDED, DATEMODIFIED, LOCALECODE, LOCALEDESC, LOCALEVALUE, TIMEFORMAT, TIMEFORMATDISPLAY,"
						+ " DATEFORMAT, DATEFORMATDISPLAY, ENCODING, ACTIVE, GROUPDEFAULT, RIGHT2LEFT, SPELLCHECKING) SELECT 'fr_FR', DATEADDED, DATEMODIFIED, 'fr_FR',"
						+ " 'French (France)', 2, TIMEFORMAT, TIMEFORMATDISPLAY, DATEFORMAT, DATEFORMATDISPLAY, ENCODING, ACTIVE, 'N', RIGHT2LEFT, SPELLCHECKING FROM LOCALE WHERE RECORDID = 'en_US'");
				c.createStatement().execute("INSERT INTO SITELOCALE (SITEID, LOCALEID) SELECT RECORDID, 'fr_FR' FROM SITE WHERE REFERENCEKEY = 'ACME'");
				c.createStatement().execute("INSERT INTO USERLOCALE (USERID, LOCALEID) SELECT RECORDID, 'fr_FR' FROM USERINFORMATION WHERE LOGIN = 'ada'");
				c.createStatement().execute("INSERT INTO CONTENTCHANNELTRANSLATIONLOCALE (CONTENTCHANNELID, LOCALEID) SELECT RECORDID, 'fr_FR' FROM CONTENTCHANNEL WHERE REFERENCEKEY = 'NEWS'");
			}
			app.follow("Repository");
			app.follow("Content channels");
			app.follow("Schema");
			addAttribute(app, "Issue date", "ISSUEDATE", "Date");
			addAttribute(app, "Issue number", "ISSUENUMBER", "Counter");
			app.newBrowser();
			app.get("/");
			app.submit(Map.of("User name", "ada", "Password", "Secret#2026x", "Repository", "ACME"), "Log in");
			app.follow("Content");
			app.follow("Add");
			app.submit(Map.of("Title", "First news", "Body", "Hello world", "Issue date", "12/01/2026"), "Save and publish");
			// The French translation requested by the save, with its task; cleared, then requested by hand
			assertEquals("Y 1.0 0", value(app, "SELECT r.ACTIVEREQUEST || ' ' || r.REQUESTMAJORVERSION || '.' || r.REQUESTMINORVERSION || ' ' || t.STATUS"
					+ " FROM CONTENTLOCALEREQUEST r JOIN TASK t ON t.CONTENTLOCALEREQUESTID = r.RECORDID"), app.text());
			app.follow("Clear");
			assertTrue(app.text().contains("Translations French (France) Not translated"), app.text());
			app.submit(Map.of(name(app, "<input type=\"checkbox\" name=\"([^\"]*)\"[^>]*> French \\(France\\)"), "on"), "Request translation of version 1.0");
			assertEquals("fr_FR 1.0", value(app, "SELECT LOCALEID || ' ' || REQUESTMAJORVERSION || '.' || REQUESTMINORVERSION FROM CONTENTLOCALEREQUEST WHERE ACTIVEREQUEST = 'Y'"), app.text());
			// Translated side by side through the configured delegate, then published
			app.press("Translate");
			assertTrue(app.text().contains("Source locale English (United States) Source version 1.0"), app.text());
			app.press("Translate automatically");
			app.press("Save and publish");
			assertEquals("fr_FR 1.0 Y <NEWS><TITLE>[fr] First news</TITLE><BODY>[fr] Hello world</BODY><ISSUEDATE>12/01/2026</ISSUEDATE><ISSUENUMBER>1</ISSUENUMBER></NEWS>",
					value(app, "SELECT LOCALEID || ' ' || MAJORVERSION || '.' || MINORVERSION || ' ' || PUBLISHED || ' ' || XML FROM CONTENTTEXT WHERE LOCALEID = 'fr_FR'"));
			assertEquals("1", value(app, "SELECT COUNT(*) FROM CONTENTTEXTVIEW v JOIN CONTENTTEXT t ON v.CONTENTTEXTID = t.RECORDID WHERE t.LOCALEID = 'fr_FR'"));
			assertEquals("0 0", value(app, "SELECT (SELECT COUNT(*) FROM CONTENTLOCALEREQUEST WHERE ACTIVEREQUEST = 'Y') || ' ' || (SELECT COUNT(*) FROM TASK WHERE STATUS < 4)"));
			// the source at 2.0, the translator picks source version 1.0: that version is translated
			app.follow("English (United States) 1.0");
			app.press("Edit");
			app.submit(Map.of("Title", "Second news"), "Save and publish");
			app.press("Translate");
			app.submit(Map.of("Source version", "1.0"), "Change", 1);
			app.press("Translate automatically");
			assertTrue(app.page().contains("value=\"[fr] First news\""), app.page());
		}
	}

	static String value(WebAppTestSupport app, String sql) throws Exception {
		try (Connection c = app.connection(); ResultSet rs = c.createStatement().executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** Job 4: a bulk publish above the repository's instant-update threshold (set to 1) is queued for BulkUpdateJob and listed among the bulk update reports. */
	@Test
	public void bulkUpdateAboveThresholdIsQueued() throws Exception {
		try (WebAppTestSupport app = twoNewsAboveThreshold()) {
			bulkPublish(app);
			assertTrue(app.text().contains("Bulk update reports Reports found: 1"), app.text());
			assertEquals("2", value(app, "SELECT COUNT(*) FROM BULKUPDATEDOCDETAIL"), app.text());
			assertEquals("NW1 0.1 N First news|NW2 0.1 N Second news|", versions(app));
		}
	}

	/** Job 10: compare two versions side by side and as an HTML diff (after Show changes). */
	@Test
	public void compareVersions() throws Exception {
		try (WebAppTestSupport app = newsChannel()) {
			add(app, "First news", "Hello world", "Save");
			app.press("Edit");
			app.submit(Map.of("Title", "First news v2", "Body", "Hello again"), "Save");
			app.press("Side by side");
			assertTrue(app.text().contains("Title First news Body Hello world Title First news v2 Body Hello again"), app.text());
			app.follow("Content");
			app.follow("List");
			app.follow("NW1");
			app.press("Show changes");
			assertTrue(app.page().contains("<tr><td><em>Owner</em></td><td>Ada Admin</td><td>Ada Admin</td></tr>"), app.page());
			app.press("HTML diff");
			assertTrue(app.page().contains("<del") || app.page().contains("<ins") || app.page().contains("class=\"diff"), app.page());
			assertTrue(app.text().contains("Changes Version 0.1 0.2"), app.text());
		}
	}

	/** Job 9: delete a record from the result list (a bulk update under the threshold runs at once). */
	@Test
	public void deleteRecordFromList() throws Exception {
		try (WebAppTestSupport app = newsChannel()) {
			add(app, "First news", "Hello world", "Save");
			add(app, "Second news", "More text", "Save and publish");
			app.follow("Content");
			app.follow("List");
			app.submit(Map.of(name(app, "(?s)<input type=\"checkbox\" name=\"([^\"]*)\"[^>]*>(?:(?!<input).)*?>NW2<"), "on",
					name(app, "<select name=\"([^\"]*)\"><option value=\"WONoSelectionString\">Select an action"), "Delete"), "Go");
			app.press("Go ahead");
			app.awaitProgress();
			assertTrue(app.text().contains("Delete Updated 1 Errors 0"), app.text());
			assertEquals("NW1 0.1 N First news|", versions(app));
		}
	}

	/**
	 * Jobs 7 and 1: a record enters its channel's workflow (also through save and continue), is assigned to the user, listed under In workflow,
	 * approved, rejected with comments (task history), and fast-approved to publication as 1.0 (its task closed), which can be unpublished.
	 */
	@Test
	public void workflowOnRecord() throws Exception {
		try (WebAppTestSupport app = newsChannel("Review flow")) {
			add(app, "First news", "Hello world", "Save");
			assertTrue(app.text().contains("Current step: Write"), app.text());
			app.press("Edit");
			app.submit(Map.of("Title", "First news", "Body", "Hello again"), "Save"); // 0.2 in the same step takes over its open task
			app.press("Assign to me");
			assertTrue(app.text().contains("Current step: Write (Ada Admin)"), app.text());
			add(app, "Second news", "More text", "Save and continue");
			app.press("Done");
			String openTasks = "SELECT LISTAGG(TASKNAME || ' ', '') WITHIN GROUP (ORDER BY TASKNAME) FROM TASK WHERE STATUS < 3";
			assertEquals("NW1 NW2 ", value(app, openTasks));
			app.follow("Content");
			app.follow("In workflow");
			assertTrue(app.text().contains("NW1 First news English (United States) 0.2 Unpublished (0.2) Write"), app.text());
			app.follow("NW1");
			app.press("Approve");
			assertTrue(app.text().contains("Current step: Check") && app.text().contains("Previous step: Write, Approved"), app.text());
			assertEquals("S_CHECK", step(app));
			String comments = name(app, "<textarea name=\"([^\"]*)\" rows=\"3\"");
			app.submit(Map.of(comments, "Needs a source"), "Reject");
			assertTrue(app.text().contains("Current step: Write") && app.text().contains("Comments: Needs a source"), app.text());
			assertEquals("S_WRITE", step(app));
			app.press("Task history");
			assertTrue(app.text().contains("REJECTED: Needs a source"), app.text());
			app.follow("Content");
			app.follow("List");
			app.follow("NW1");
			app.press("Publish"); // fast approval through the last step ends the workflow and publishes the version
			assertEquals("NW1 0.1 N First news|NW1 1.0 Y First news|NW2 0.1 N Second news|", versions(app));
			assertEquals(null, step(app));
			assertEquals("NW2 ", value(app, openTasks));
			app.press("Unpublish");
			assertEquals("NW1 0.1 N First news|NW1 1.0 N First news|NW2 0.1 N Second news|", versions(app));
		}
	}

	/** The workflow step of NW1's latest version. */
	static String step(WebAppTestSupport app) throws Exception {
		try (Connection c = app.connection(); ResultSet rs = c.createStatement().executeQuery(
				"SELECT s.REFERENCEKEY FROM CONTENTTEXT t LEFT JOIN WORKFLOWSTEP s ON t.WFSTEPID = s.RECORDID WHERE t.DOCUMENTID = 'NW1' AND t.LATESTVERSION = 'Y'")) {
			assertTrue(rs.next());
			return rs.getString(1);
		}
	}

	/** Job 8: after an unpublish, "Publish all versions in this locale" publishes the major versions of the locale again. */
	@Test
	public void publishAllVersionsInLocale() throws Exception {
		try (WebAppTestSupport app = newsChannel()) {
			add(app, "First news", "Hello world", "Save and publish");
			app.press("Edit");
			app.submit(Map.of("Title", "First news v2", "Body", "Hello again"), "Save and publish");
			assertEquals("NW1 1.0 N First news|NW1 2.0 Y First news v2|", versions(app));
			app.press("Unpublish");
			assertEquals("NW1 1.0 N First news|NW1 2.0 N First news v2|", versions(app));
			app.press("Publish all versions in this locale");
			assertEquals("NW1 1.0 Y First news|NW1 2.0 Y First news v2|", versions(app));
			assertTrue(app.page().contains("value=\"Unpublish all versions in this locale\"") && !app.page().contains("value=\"Publish all versions in this locale\""), app.page());
		}
	}

	/** Job 2: parametric find on the channel's searchable attributes (indexed in the background), a date attribute by its day. */
	@Test
	public void parametricFind() throws Exception {
		try (WebAppTestSupport app = newsChannel()) {
			app.follow("Repository");
			app.follow("Content channels");
			app.follow("Schema");
			addAttribute(app, "Issue date", "ISSUEDATE", "Date");
			try (Connection c = app.connection()) {
				c.createStatement().execute("UPDATE SCHEMAATTRIBUTE SET SEARCHABLE = 'Y' WHERE XPATH IN ('//NEWS/TITLE', '//NEWS/BODY', '//NEWS/ISSUEDATE')");
			}
			app.newBrowser();
			app.get("/");
			app.submit(Map.of("User name", "ada", "Password", "Secret#2026x", "Repository", "ACME"), "Log in");
			add(app, "First news", "Hello world", "Save");
			app.follow("Content");
			app.follow("Add");
			app.submit(Map.of("Title", "Second news", "Body", "Weather again", "Issue date", "12/05/2026"), "Save and publish");
			app.follow("Content");
			app.follow("Add");
			app.submit(Map.of("Title", "Third news", "Body", "Weather forever", "Issue date", "11/20/2026"), "Save");
			for (int i = 0; i < 20 && !app.text().contains("Documents found: 2"); i++) {
				Thread.sleep(250); // the indexer works in the background
				app.follow("Content");
				app.follow("Find");
				assertTrue(app.text().contains("News Properties Title Body Issue date"), app.text());
				app.submit(Map.of("parametricField1", "weather"), "Search");
			}
			assertTrue(app.text().contains("Documents found: 2") && app.text().contains("NW2 Second news") && app.text().contains("NW3 Third news"), app.text());
			app.follow("Content");
			app.follow("Find");
			app.submit(Map.of("parametricField0", "second", "parametricField1", "weather"), "Search");
			assertTrue(app.text().contains("Documents found: 1") && app.text().contains("NW2 Second news"), app.text());
			app.follow("Content");
			app.follow("Find");
			app.submit(Map.of("parametricField0", "nothing"), "Search");
			assertTrue(app.text().contains("Documents found: 0"), app.text());
			app.follow("Content");
			app.follow("Find");
			app.submit(Map.of("Issue date", "12/05/2026"), "Search");
			assertTrue(app.text().contains("Documents found: 1") && app.text().contains("NW2 Second news"), app.text());
		}
	}

	/** Job 6: a record previewed with a stylesheet of its channel (none chosen: a message). */
	@Test
	public void previewWithStylesheet() throws Exception {
		try (WebAppTestSupport app = newsChannel()) {
			app.follow("Repository");
			app.follow("Content channels");
			app.follow("Stylesheets");
			app.follow("Add stylesheet");
			app.submit(Map.of("Reference key", "WEB", "Name", "Web page", "XSL", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
					+ "<xsl:output method=\"html\"/><xsl:template match=\"/\"><h1 class=\"title\"><xsl:value-of select=\"//NEWS/TITLE\"/></h1><p class=\"body\"><xsl:value-of select=\"//NEWS/BODY\"/></p></xsl:template></xsl:stylesheet>"), "Save");
			add(app, "First news", "Hello world", "Save");
			app.press("Preview");
			assertTrue(app.text().contains("Select a stylesheet."), app.text());
			app.submit(Map.of(name(app, "<select name=\"([^\"]*)\"><option value=\"WONoSelectionString\">[^<]*</option><option value=\"0\">Web page"), "Web page"), "Preview");
			assertTrue(app.page().contains("<h1 class=\"title\">First news</h1><p class=\"body\">Hello world</p>"), app.page());
		}
	}

	/** Jobs 10 and 6: the HTML diff renders each version with its replacement tokens replaced. */
	@Test
	public void htmlReviewReplacesTokens() throws Exception {
		try (WebAppTestSupport app = newsChannel()) {
			app.follow("Repository");
			app.follow("List", 5);
			app.press("Add token");
			app.press("Switch to text");
			app.submit(Map.of("Name", "PHONE", "Text", "555-1234"), "Save");
			add(app, "First news", "Call {{PHONE}} now", "Save");
			assertEquals("<NEWS><TITLE>First news</TITLE><BODY>Call {{PHONE.EN_US}} now</BODY></NEWS>", value(app, "SELECT XML FROM CONTENTTEXT"));
			app.press("Edit");
			app.submit(Map.of("Title", "First news", "Body", "Call {{PHONE}} today"), "Save");
			app.press("Show changes");
			app.press("HTML diff");
			assertTrue(app.text().contains("Call") && app.text().contains("555-1234") && !app.text().contains("{{PHONE"), app.text());
		}
	}

	/** Job 8: an older version opened from the version history is saved again as the newest version. */
	@Test
	public void revertToOlderVersion() throws Exception {
		try (WebAppTestSupport app = newsChannel()) {
			add(app, "First news", "Hello world", "Save");
			app.press("Edit");
			app.submit(Map.of("Title", "First news v2", "Body", "Hello again"), "Save");
			app.follow("Version history");
			app.follow("0.1");
			app.follow("Revert to this version");
			assertTrue(app.text().contains("Document ID NW1 Version 0.3") && app.text().contains("Title First news Body Hello world"), app.text());
			assertEquals("NW1 0.1 N First news|NW1 0.2 N First news v2|NW1 0.3 N First news|", versions(app));
			assertEquals("REVERTED FROM 0.1", value(app, "SELECT h.COMMENTS FROM CONTENTHISTORY h JOIN CONTENTTEXT t ON h.CONTENTTEXTID = t.RECORDID WHERE t.MINORVERSION = 3"));
		}
	}

	/** Job 9: a calling application's link-back deletes a published record and redirects to its success URL. */
	@Test
	public void linkBackDelete() throws Exception {
		try (WebAppTestSupport app = newsChannel()) {
			add(app, "First news", "Hello world", "Save and publish");
			add(app, "Second news", "More text", "Save and publish");
			String link = "?username=ada?password=" + value(app, "SELECT PASSWORD FROM USERINFORMATION WHERE LOGIN = 'ada'") + "?ip=127.0.0.1?domain=ACME?ttl=";
			String done = java.net.URLEncoder.encode("http://localhost:" + app.port() + "/wa/repositoryInfo?site=ACME", "UTF-8");
			app.newBrowser();
			app.get("/?params=" + com.renrevia.foundation.utilities.CVEncryption.encryptUrl(link + (System.currentTimeMillis() + 600000)) + "&action=DELETE&contentid="
					+ value(app, "SELECT CONTENTID FROM CONTENTTEXT WHERE DOCUMENTID = 'NW1'") + "&successurl=" + done + "&errorurl=" + done);
			assertTrue(app.text().contains("Confirm Deletion"), app.text());
			app.press("Delete");
			assertTrue(app.text().contains("Repository ACME Reference key ACME"), app.text());
			assertEquals("NW2 1.0 Y Second news|", versions(app));
		}
	}

	/**
	 * Job 4: bulk update reports: a queued request cancelled and deleted (none selected: a message); the next one is run
	 * by the repository's BulkUpdateJob (first run a minute after the repository was made), its summary exported to Excel.
	 */
	@Test
	public void bulkUpdateJobRunsQueuedRequest() throws Exception {
		try (WebAppTestSupport app = twoNewsAboveThreshold()) {
			bulkPublish(app);
			app.follow("Cancel");
			assertTrue(app.text().contains("Publish Cancelled Ada Admin"), app.text());
			app.press("Delete");
			assertTrue(app.text().contains("Select the reports to delete."), app.text());
			app.submit(Map.of(name(app, "<input type=\"checkbox\" name=\"([^\"]*)\""), "on"), "Delete");
			app.press("Delete");
			assertTrue(app.text().contains("Reports found: 0"), app.text());
			bulkPublish(app);
			for (int i = 0; i < 120 && !"COMPLETED".equals(value(app, "SELECT REQUESTSTATE FROM BULKUPDATEREQUEST")); i++) {
				Thread.sleep(1000);
			}
			assertEquals("NW1 0.1 Y First news|NW2 0.1 Y Second news|", versions(app));
			app.follow("Content");
			app.follow("List");
			app.follow("Bulk updates");
			assertTrue(app.text().contains("Reports found: 1") && app.text().contains("Publish Completed Ada Admin"), app.text());
			app.follow("Summary");
			assertTrue(app.text().contains("Published live 2"), app.text());
			app.follow("Report details");
			app.awaitProgress();
			app.follow("Download spreadsheet");
			assertTrue(app.page().contains("NW1") && app.page().contains("NW2"), app.page());
		}
	}

	/** The news channel with the repository's instant-update threshold set to 1 (Expert mode) and two records saved. */
	private static WebAppTestSupport twoNewsAboveThreshold() throws Exception {
		WebAppTestSupport app = newsChannel();
		app.follow("Tools");
		app.follow("Configuration", 1);
		app.follow("Expert mode");
		app.follow("Add parameter");
		app.submit(Map.of("Name", "CONTENT_RECORD_PUBLISH_THRESHOLD_FOR_INSTANT_UPDATE", "Value", "1"), "Save");
		add(app, "First news", "Hello world", "Save");
		add(app, "Second news", "More text", "Save");
		return app;
	}

	private static void bulkPublish(WebAppTestSupport app) throws Exception {
		app.follow("Content");
		app.follow("List");
		app.submit(Map.of(name(app, "(?s)<input type=\"checkbox\" name=\"([^\"]*)\"[^>]*>(?:(?!<input).)*?>NW1<"), "on",
				name(app, "(?s)<input type=\"checkbox\" name=\"([^\"]*)\"[^>]*>(?:(?!<input).)*?>NW2<"), "on",
				name(app, "<select name=\"([^\"]*)\"><option value=\"WONoSelectionString\">Select an action"), "Publish"), "Go");
		app.press("Go ahead");
		assertTrue(app.text().contains("Publish Queued Ada Admin"), app.text());
	}

	static WebAppTestSupport newsChannel() throws Exception {
		return newsChannel(null);
	}

	/** The first repository and a channel NEWS (prefix NW) with a required Title (master identifier) and a Body; logged in anew. */
	static WebAppTestSupport newsChannel(String workflow) throws Exception {
		WebAppTestSupport app = new WebAppTestSupport();
		app.get("/");
		app.submit(Map.of("Name", "Acme Support", "Reference key", "ACME", "Default locale", "English (United States)",
				"First name", "Ada", "Last name", "Admin", "E-mail", "ada@example.com", "User name", "ada",
				"Password", "Secret#2026x", "Retype password", "Secret#2026x"), null);
		app.newBrowser();
		app.get("/");
		app.submit(Map.of("User name", "ada", "Password", "Secret#2026x", "Repository", "ACME"), "Log in");
		app.follow("Repository");
		if (workflow != null) {
			Matcher block = Pattern.compile("(?s)<div class=\"navSection\"><b>Workflows</b>(.*?)</div>").matcher(app.page());
			assertTrue(block.find(), app.page());
			app.get(name(app, block.group(1), "<a href=\"([^\"]*)\"[^>]*>Add</a>").replace("&amp;", "&"));
			app.submit(Map.of("Name", workflow, "Reference key", "REVIEW"), "Save");
			app.follow("Steps");
			app.follow("Add step");
			app.submit(Map.of("Name", "Write", "Reference key", "S_WRITE"), "Save");
			app.follow("Add step");
			app.submit(Map.of("Name", "Check", "Reference key", "S_CHECK", "Reject to", "Write"), "Save");
			app.follow("Add step");
			app.submit(Map.of("Name", "Sign off", "Reference key", "S_SIGN", "Reject to", "Write"), "Save");
			app.follow("Repository");
		}
		app.follow("Add content channel");
		app.submit(workflow == null ? Map.of("Name", "News", "Reference key", "NEWS", "ID prefix", "NW")
				: Map.of("Name", "News", "Reference key", "NEWS", "ID prefix", "NW", "Workflow", workflow), "Save");
		if (workflow != null) {
			// ada's role acts on every step of the workflow (the roles page lists only the repository's own roles)
			try (Connection c = app.connection()) {
				c.createStatement().execute("INSERT INTO SECURITYROLEWORKFLOW (ROLEID, WORKFLOWSTEPID) SELECT ur.ROLEID, s.RECORDID"
						+ " FROM USERROLE ur JOIN USERINFORMATION u ON ur.USERID = u.RECORDID, WORKFLOWSTEP s WHERE u.LOGIN = 'ada'");
			}
		}
		app.follow("Schema");
		addAttribute(app, "Title", "TITLE", "Text field", "Required", "Master identifier");
		addAttribute(app, "Body", "BODY", "Text area");
		app.newBrowser();
		app.get("/");
		app.submit(Map.of("User name", "ada", "Password", "Secret#2026x", "Repository", "ACME"), "Log in");
		return app;
	}

	static void add(WebAppTestSupport app, String title, String body, String button) throws Exception {
		app.follow("Content");
		app.follow("Add");
		app.submit(Map.of("Title", title, "Body", body), button);
	}

	/** The rows of CONTENTTEXT: document ID, version, published flag and master identifiers. */
	static String versions(WebAppTestSupport app) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (Connection c = app.connection(); ResultSet rs = c.createStatement().executeQuery(
				"SELECT DOCUMENTID, MAJORVERSION, MINORVERSION, PUBLISHED, INDEXMASTERIDENTIFIERS FROM CONTENTTEXT ORDER BY DOCUMENTID, MAJORVERSION, MINORVERSION")) {
			while (rs.next()) {
				sb.append(rs.getString(1)).append(' ').append(rs.getInt(2)).append('.').append(rs.getInt(3)).append(' ').append(rs.getString(4))
						.append(' ').append(rs.getString(5)).append('|');
			}
		}
		return sb.toString();
	}

	/** The first group of the pattern on the last page (a field's generated name). */
	static String name(WebAppTestSupport app, String regex) {
		return name(app, app.page(), regex);
	}

	static String name(WebAppTestSupport app, String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(m.find(), regex + "\n" + text);
		return m.group(1);
	}

	private static void addAttribute(WebAppTestSupport app, String name, String key, String type, String... boxes) throws Exception {
		app.follow("Add attribute");
		app.submit(Map.of("Name", name, "Type", type), "Apply type");
		Map<String, String> fields = new HashMap<String, String>(Map.of("Name", name, "Reference key", key));
		for (String box : boxes) {
			String field = name(app, "<td>" + box + "</td><td><input type=\"checkbox\" name=\"([^\"]*)\"");
			fields.put(field, field);
		}
		app.submit(fields, "Save");
		assertTrue(app.text().contains(name + " (" + type + ")"), app.text());
	}
}
