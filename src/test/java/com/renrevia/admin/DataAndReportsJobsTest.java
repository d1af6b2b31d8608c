/*
 * Drives the admin web application through WebAppTestSupport as a browser would, and checks each
 * data job both on the pages it shows and in the database rows it leaves. One instance runs all
 * tests in their set order and shares the app, the backups folder and the backup bytes, so each
 * test starts from the data the earlier ones left. Helpers find links, radio values and generated
 * field names with regular expressions on the last page's HTML, then read counts and values back
 * with plain SQL. Background jobs are awaited either with awaitProgress or with short polling
 * loops on the page or on IMPORTLOG.
 */
package com.renrevia.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The data jobs (import, export, backup, restore, merge, import logs) and the system info
 * report, from ManagementNavBar (the Tools tab), on one repository with a channel "Products"
 * (TITLE, DESCRIPTION, PRICE) made in the Repository tab. Each test builds on the data of the ones
 * before it (content imported, then exported, then imported or merged back).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class DataAndReportsJobsTest {

	/**
	 * The only handle on the running installation and its browser session; test 13 replaces it
	 * twice with new installations, so helpers read this field at each call rather than keeping
	 * their own copy.
	 */
	private WebAppTestSupport app;
	/**
	 * Folder under IM_HOME where exports and backups of the ACME repository are written as zips;
	 * newestZip and repositoryBackup read it directly from disk.
	 */
	private File backups;
	/** The whole repository as backed up, imported on a new installation. */
	private byte[] backup;

	/**
	 * Runs once before all tests, which the per-class lifecycle allows on an instance method. The
	 * first page of a new installation is the first-run form, submitted with no button name; it
	 * creates the repository and its first user, who then logs in.
	 */
	@BeforeAll
	public void repositoryWithChannel() throws Exception {
		app = new WebAppTestSupport();
		backups = new File(System.getProperty("IM_HOME"), "backups/ACME");
		app.get("/");
		app.submit(Map.of("Name", "Acme Support", "Reference key", "ACME", "Default locale", "English (United States)", "First name", "Ada",
				"Last name", "Admin", "E-mail", "ada@example.com", "User name", "ada", "Password", "Secret#2026x", "Retype password",
				"Secret#2026x"), null);
		// A new browser session, so the login form is shown rather than the first-run form.
		login();
		app.follow("Repository");
		app.follow("Add content channel");
		app.submit(Map.of("Name", "Products", "Reference key", "PRODUCTS", "ID prefix", "PR"), "Save");
		app.follow("Schema");
		// Each attribute takes two submits: the first applies the chosen type, the second saves
		// the attribute with the form as that left it.
		for (String[] a : new String[][] { { "Title", "TITLE", "Text field" }, { "Description", "DESCRIPTION", "Text area" }, { "Price", "PRICE", "Decimal" } }) {
			app.follow("Add attribute");
			app.submit(Map.of("Name", a[0], "Reference key", a[1], "Type", a[2]), "Apply type");
			app.submit(Map.of(), "Save");
		}
		// Two groups used by the web user import: PARTNERS is named in the file, Resellers is the
		// one chosen on the form for rows that leave the column empty.
		userGroup("Partners", "PARTNERS");
		userGroup("Resellers", "RESELLERS");
	}

	/**
	 * Closes whichever installation app holds last, which after test 13 is the third one.
	 */
	@AfterAll
	public void stop() throws Exception {
		app.close();
	}

	/**
	 * Starts from a new browser session; tests call it again after steps that end the session (a
	 * data import) or leave a page that is not HTML (downloads).
	 */
	private void login() throws Exception {
		app.newBrowser();
		app.get("/");
		app.submit(Map.of("User name", "ada", "Password", "Secret#2026x", "Repository", "ACME"), "Log in");
	}

	private void userGroup(String name, String key) throws Exception {
		app.follow("Users");
		app.follow("Add user group");
		app.submit(Map.of("Name", name, "Reference key", key), "Save");
	}

	/**
	 * Opens the Tools tab first so that its side menu holds the entry.
	 */
	private void tools(String entry) throws Exception {
		app.follow("Tools");
		link(entry);
	}

	/** Follows the last link of the last page whose whole text is text (a side menu entry, or a link in a list row). */
	private void link(String text) throws Exception {
		// Any attributes may come before href and whitespace may surround the text. The loop keeps
		// the last match, so when a page holds the same text twice, as with a menu entry and a
		// list link, the later one is followed. The href is taken from HTML source, so &amp; is
		// turned back into & before the request.
		Matcher m = Pattern.compile("(?s)<a\\s[^>]*href=\"([^\"]*)\"[^>]*>\\s*" + Pattern.quote(text) + "\\s*</a>").matcher(app.page());
		String href = null;
		while (m.find()) {
			href = m.group(1);
		}
		assertTrue(href != null, "No link " + text + " on " + app.text());
		app.get(href.replace("&amp;", "&"));
	}

	/**
	 * Reads column 1 of the first row and assumes one exists, which COUNT and the other single-row
	 * queries used here give. A connection is opened and closed for each query.
	 */
	private int count(String sql) throws Exception {
		try (Connection c = app.connection(); ResultSet rs = c.createStatement().executeQuery(sql)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/**
	 * Null when the query finds no row.
	 */
	private String string(String sql) throws Exception {
		try (Connection c = app.connection(); ResultSet rs = c.createStatement().executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/**
	 * Used to reach states the pages are not driven to here, such as removing records or attaching
	 * a rating form to a channel.
	 */
	private void execute(String sql) throws Exception {
		try (Connection c = app.connection()) {
			c.createStatement().execute(sql);
		}
	}

	/** The values of the radio buttons named name on the last page, in page order. */
	private List<String> radios(String name) {
		// The regex needs the attributes in exactly this order. Radio values, not labels, are
		// submitted, so callers pick by position: for importType, index 4 is console users and 5
		// is web users.
		List<String> values = new ArrayList<String>();
		Matcher m = Pattern.compile("<input type=\"radio\" name=\"" + name + "\" value=\"([^\"]*)\"").matcher(app.page());
		while (m.find()) {
			values.add(m.group(1));
		}
		return values;
	}

	/** The name of the n-th field of the last page whose tag matches the given pattern. */
	private String fieldNamed(String tagPattern, int n) {
		// n counts from zero, so find runs n + 1 times; with n = 1 the second matching tag is
		// used. The pattern must hold a capture group for the name, and a missing match fails with
		// the whole page as the message.
		Matcher m = Pattern.compile(tagPattern).matcher(app.page());
		for (int i = 0; i <= n; i++) {
			assertTrue(m.find(), app.page());
		}
		return m.group(1);
	}

	private File newestZip() {
		// Picks by last-modified time; listFiles gives null if the folder is missing, and get
		// throws if it holds no zip.
		File[] zips = backups.listFiles((d, n) -> n.endsWith(".zip"));
		return Arrays.stream(zips).max(Comparator.comparingLong(File::lastModified)).get();
	}

	private void deleteContent(String documentID) throws Exception {
		// Subquery giving the record IDs of the content with this document ID, reused in every
		// delete below.
		String content = "SELECT RECORDID FROM CONTENT WHERE DOCUMENTID = '" + documentID + "'";
		// Rows that point at a content text (its views and history) go first, then the published
		// and current texts, then the CONTENT row, so no row is left pointing at a removed one.
		for (String table : new String[] { "CONTENTTEXTVIEW", "CONTENTHISTORY" }) {
			execute("DELETE FROM " + table + " WHERE CONTENTTEXTID IN (SELECT RECORDID FROM CONTENTTEXT WHERE CONTENTID IN (" + content + "))");
		}
		execute("DELETE FROM CONTENTTEXTPUB WHERE CONTENTID IN (" + content + ")");
		execute("DELETE FROM CONTENTTEXT WHERE CONTENTID IN (" + content + ")");
		execute("DELETE FROM CONTENT WHERE DOCUMENTID = '" + documentID + "'");
	}

	/**
	 * Attaches the text as products.txt, reads it tab-delimited, owns the records by ada and
	 * publishes them to the view given, then waits for the import thread to finish.
	 */
	private void importContent(String file, String view) throws Exception {
		tools("Import content");
		link("Import");
		app.attach("File", "products.txt", file.getBytes(StandardCharsets.UTF_8));
		app.submit(Map.of("Delimiter", "Tab"), "Next");
		app.submit(Map.of("Owner", "ada", "Views", view), "Import");
		app.awaitProgress();
	}

	/** A tab-delimited file into the channel (ContentImportThread) and a view chosen of two; a header outside the schema saves nothing. */
	@Test
	@Order(1)
	public void importContentFromDelimitedFile() throws Exception {
		// Adds a second view so the import has two to choose from; the records must land in this
		// one only.
		app.follow("Repository");
		sectionLink("Views", "Add");
		app.submit(Map.of("View Name", "Partners", "Reference key", "PARTNERS"), "Save");
		// Headers name //CHANNEL/ATTRIBUTE paths, matching the schema. Document IDs come from the
		// prefix and the channel counter, so three rows give PR1 to PR3 and leave COUNTER at 3.
		importContent("//PRODUCTS/TITLE\t//PRODUCTS/DESCRIPTION\t//PRODUCTS/PRICE\nWidget\tA small widget\t9.99\nGadget\tA useful gadget\t19.50\nGizmo\tThe gizmo\t5\n", "Partners");
		assertTrue(app.text().contains("Records saved: 3"), app.text());
		assertEquals(3, count("SELECT COUNT(*) FROM CONTENTTEXTVIEW v JOIN SITE s ON s.RECORDID = v.SITEID WHERE s.REFERENCEKEY = 'PARTNERS'"));
		assertEquals(3, count("SELECT COUNT(*) FROM CONTENT c JOIN CONTENTCHANNEL cc ON cc.RECORDID = c.CONTENTCHANNELID WHERE cc.REFERENCEKEY = 'PRODUCTS'"));
		assertTrue(string("SELECT t.XML FROM CONTENTTEXT t JOIN CONTENT c ON c.RECORDID = t.CONTENTID WHERE c.DOCUMENTID = 'PR1'").contains("<TITLE><![CDATA[Widget]]></TITLE>"));
		assertEquals(3, count("SELECT COUNTER FROM CONTENTCHANNEL WHERE REFERENCEKEY = 'PRODUCTS'"));

		// A bare TITLE header does not match the schema; the log in the next test shows it as
		// //TITLE, nothing is saved and the count stays 3.
		importContent("TITLE\tPRICE\nBad\t1\n", "Acme Support");
		assertTrue(app.text().contains("Records saved: 0"), app.text());
		assertEquals(3, count("SELECT COUNT(*) FROM CONTENT WHERE DOCUMENTID LIKE 'PR%'"));
	}

	/** The channel's import logs (IMPORTLOG) shown and deleted. */
	@Test
	@Order(2)
	public void importLogsViewAndDelete() throws Exception {
		tools("Import content");
		link("Logs");
		// Both logs of the previous test show: the three saved records of the first import and the
		// refused key of the second.
		assertTrue(app.text().contains("Successfully saved records: 3") && app.text().contains("This key is not part of the Schema: KEY: //TITLE"), app.text());
		app.follow("Delete logs");
		// Delete logs opens a confirmation page; this press performs the delete.
		app.press("Delete");
		assertEquals(0, count("SELECT COUNT(*) FROM IMPORTLOG WHERE IMPORTTYPE = 'CONTENT'"));
		assertTrue(!app.text().contains("Successfully saved records"), app.text());
	}

	/**
	 * type indexes the importType radios in page order (see the headings in the next test). No
	 * wait happens here, because a refused form starts no job; callers await the progress page
	 * themselves.
	 */
	private void importUsers(int type, Map<String, String> fields, String file) throws Exception {
		tools("Import");
		app.submit(Map.of("importType", radios("importType").get(type)), "Next");
		app.attach("File", "users.txt", file.getBytes(StandardCharsets.UTF_8));
		app.submit(fields, "Import");
	}

	/** The import chooser opens each import page; console users get the chosen role, view and locale, overwrite or not. */
	@Test
	@Order(3)
	public void importChooserAndConsoleUsers() throws Exception {
		// The six radio values in page order, each paired with the heading its page must show.
		String[] headings = { "Import resources", "Translation import", "Import content", "Import data form results", "Import Console Users", "Import Web Users" };
		for (int i = 0; i < headings.length; i++) {
			tools("Import");
			app.submit(Map.of("importType", radios("importType").get(i)), "Next");
			assertTrue(app.text().contains(headings[i]), app.text());
		}
		String users = "$FIRSTNAME$\t$LASTNAME$\t$LOGIN$\t$EMAIL$\t$DEFAULTLOCALE$\nBob\tBuilder\tbob\tbob@example.com\ten_US\nCarol\tCoder\tcarol\tcarol@example.com\ten_US\n";
		Map<String, String> console = Map.of("Delimiter", "Tab", "Roles", "User", "Views", "Acme Support", "Locales", "English (United States)");
		// Without a landing page link the form is refused with a validation message and no job
		// starts, so there is nothing to await.
		importUsers(4, console, users);
		assertTrue(app.text().contains("Enter a valid URL."), app.text());

		// Map.of is immutable, so a HashMap copy takes the extra fields added step by step below.
		Map<String, String> withLink = new java.util.HashMap<String, String>(console);
		withLink.put("Landing page link", "http://localhost/");
		importUsers(4, withLink, users);
		app.awaitProgress();
		assertTrue(app.text().contains("Records saved: 2"), app.text());
		// The joins demand a role, a view and a locale for each user, with the admin flag set and
		// the role behind "User"; one row for each of the two users gives 2.
		assertEquals(2, count("SELECT COUNT(*) FROM USERINFORMATION u JOIN USERROLE ur ON ur.USERID = u.RECORDID JOIN SECURITYROLE r ON r.RECORDID = ur.ROLEID"
				+ " JOIN USERVIEW v ON v.USERID = u.RECORDID JOIN USERLOCALE l ON l.USERID = u.RECORDID"
				+ " WHERE u.LOGIN IN ('bob', 'carol') AND u.ADMINUSER = 'Y' AND r.REFERENCEKEY = 'DEFAULT_USER_ROLE' AND l.LOCALEID = 'en_US'"));

		// The same login with a new first name: the first run skips it and keeps the stored name,
		// the second with "Overwrite existing users" replaces it.
		String again = "$FIRSTNAME$\t$LASTNAME$\t$LOGIN$\t$EMAIL$\t$DEFAULTLOCALE$\nRobert\tBuilder\tbob\tbob@example.com\ten_US\n";
		importUsers(4, withLink, again);
		app.awaitProgress();
		assertTrue(app.text().contains("Users skipped: 1"), app.text());
		assertEquals("Bob", string("SELECT FIRSTNAME FROM USERINFORMATION WHERE LOGIN = 'bob'"));
		withLink.put("Overwrite existing users", "on");
		importUsers(4, withLink, again);
		app.awaitProgress();
		assertEquals("Robert", string("SELECT FIRSTNAME FROM USERINFORMATION WHERE LOGIN = 'bob'"));
		// comma-delimited, a quoted field holding a comma
		withLink.put("Delimiter", "Comma");
		// With a double quote as text qualifier, the comma inside the quoted last name stays in
		// the field instead of splitting it.
		withLink.put("Text qualifier", "\"");
		importUsers(4, withLink, "$FIRSTNAME$,$LASTNAME$,$LOGIN$,$EMAIL$,$DEFAULTLOCALE$\nRobert,\"Builder, Jr.\",bob,bob@example.com,en_US\n");
		app.awaitProgress();
		assertEquals("Builder, Jr.", string("SELECT LASTNAME FROM USERINFORMATION WHERE LOGIN = 'bob'"));
	}

	/** Web users get the default view and their reporting group, from the file or the one chosen. */
	@Test
	@Order(4)
	public void importWebUsersWithGroups() throws Exception {
		// Row one names PARTNERS in $REPORTINGGROUP$; row two leaves it empty and so takes the
		// group chosen on the form, RESELLERS. The file has no locale column, so the form's
		// default locale is stored.
		importUsers(5, Map.of("Delimiter", "Tab", "Default view", "Acme Support", "Default locale", "English (United States)", "User group", "Resellers",
				"Landing page link", "http://localhost/"),
				"$FIRSTNAME$\t$LASTNAME$\t$LOGIN$\t$EMAIL$\t$REPORTINGGROUP$\nDan\tDealer\tdan\tdan@example.com\tPARTNERS\nEve\tEnd\teve\teve@example.com\t\n");
		app.awaitProgress();
		assertTrue(app.text().contains("Records saved: 2"), app.text());
		// ADMINUSER = 'N' marks a web user, and a non-null DEFAULTSITEID shows the default view
		// was set.
		assertEquals("PARTNERS", string("SELECT t.REFERENCEKEY FROM USERINFORMATION u JOIN TAG t ON t.RECORDID = u.REPORTINGUSERGROUPID WHERE u.LOGIN = 'dan' AND u.ADMINUSER = 'N' AND u.DEFAULTSITEID IS NOT NULL"));
		assertEquals("RESELLERS", string("SELECT t.REFERENCEKEY FROM USERINFORMATION u JOIN TAG t ON t.RECORDID = u.REPORTINGUSERGROUPID WHERE u.LOGIN = 'eve'"));
		assertEquals("en_US", string("SELECT LOCALEID FROM USERINFORMATION WHERE LOGIN = 'eve'"));
	}

	/** The export chooser; export data (ExportDataThread) of one channel into a zip left on the server. */
	@Test
	@Order(5)
	public void exportChooserAndExportData() throws Exception {
		// The first two exportType radios: resources, then translation, whose channel list must
		// hold Products with value 0 after the no-selection option.
		tools("Export");
		app.submit(Map.of("exportType", radios("exportType").get(0)), "Next");
		assertTrue(app.text().contains("Export resources"), app.text());
		tools("Export");
		app.submit(Map.of("exportType", radios("exportType").get(1)), "Next");
		assertTrue(app.text().contains("Translation export") && app.page().contains("<option value=\"WONoSelectionString\">-- Select --</option><option value=\"0\">Products"),
				app.page());

		tools("Export data");
		// The whole-repository box is checked by default; submitting it with an empty value clears
		// it, and with no channel chosen either, the form is refused.
		String wholeRepository = fieldNamed("<input type=\"checkbox\" name=\"([^\"]*)\"[^>]*checked/> The whole repository", 0);
		app.submit(Map.of(wholeRepository, ""), "Export");
		assertTrue(app.text().contains("Select a channel or the whole repository."), app.text());
		app.submit(Map.of(wholeRepository, "", "Channels", "Products"), "Export");
		app.awaitProgress();
		assertTrue(app.text().contains("Export summary") && app.text().contains("Channels 1"), app.text());
		// The zip holds an entry per exported table plus head.txt, which describes the export type
		// and the channel's reference key.
		try (ZipFile zip = new ZipFile(newestZip())) {
			assertTrue(zip.getEntry("CONTENT") != null && zip.getEntry("CONTENTTEXT") != null);
			String head = new String(zip.getInputStream(zip.getEntry("head.txt")).readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(head.contains("<EXPORT_TYPE>CHANNEL</EXPORT_TYPE>") && head.contains("<REFERENCE_KEY>PRODUCTS</REFERENCE_KEY>"), head);
		}
	}

	/** The channel zip imported back (ImportDataThread) puts back a record deleted since the export; the import ends at the login page. */
	@Test
	@Order(6)
	public void importDataZip() throws Exception {
		// The bytes are read before PR3 is deleted, so they still hold the record the import must
		// put back.
		byte[] zip = Files.readAllBytes(newestZip().toPath());
		deleteContent("PR3");
		tools("Import data");
		// The same bytes under a .txt name are refused, so the check takes the file name into
		// account.
		app.attach("Export file (zip)", "products.txt", zip);
		app.submit(Map.of(), "Next");
		assertTrue(app.text().contains("The file is not a zip file made by the export."), app.text());
		app.attach("Export file (zip)", "products.zip", zip);
		app.submit(Map.of(), "Next");
		// The confirmation page repeats head.txt: the exporting user, the source repository, the
		// export type and the channel key.
		assertTrue(app.text().contains("Exported by Ada Admin Source repository ACME Export type CHANNEL") && app.text().contains("PRODUCTS"), app.text());
		app.press("Import");
		app.awaitProgress();
		// The import ends at the login page, so the session is renewed after the database check.
		assertTrue(app.text().contains("Log in"), app.text());
		assertTrue(string("SELECT t.XML FROM CONTENTTEXT t JOIN CONTENT c ON c.RECORDID = t.CONTENTID WHERE c.DOCUMENTID = 'PR3'").contains("Gizmo"));
		login();
	}

	/** A backup of the whole repository kept on the server, and one downloaded. */
	@Test
	@Order(7)
	public void repositoryBackup() throws Exception {
		// One more file must appear after a backup kept on the server.
		int before = backups.list().length;
		tools("Backup");
		app.press("Back up");
		app.awaitProgress();
		// Two views (the default one and Partners) and the one channel.
		assertTrue(app.text().contains("Export summary Views 2 Channels 1"), app.text());
		assertEquals(before + 1, backups.list().length);
		// Kept in the field for test 13, which imports it on a new installation from its first-run
		// page.
		backup = Files.readAllBytes(newestZip().toPath());
		try (ZipFile zip = new ZipFile(newestZip())) {
			assertTrue(zip.getEntry("SITE") != null && zip.getEntry("USERINFORMATION") != null && zip.getEntry("CONTENTTEXT") != null);
		}
		tools("Backup");
		// The second target radio downloads the backup instead of keeping it; the body starts with
		// "PK", the signature of a zip file.
		app.submit(Map.of("target", radios("target").get(1)), "Back up");
		app.awaitProgress();
		app.follow("Download");
		assertTrue(app.page().startsWith("PK"));
		login();
	}

	/** Restore the backup by merging (RepositoryMerge, MergeDataThread: a changed user and a deleted record with its CLOB), then as a clone. */
	@Test
	@Order(8)
	public void restoreMergeAndClone() throws Exception {
		// The file name of the newest zip, submitted as the value chosen in the restore page's
		// backup list; it shadows the backup field.
		String backup = newestZip().getName();
		// A changed user and a missing record give the merge something to bring back from the
		// backup.
		execute("UPDATE USERINFORMATION SET FIRSTNAME = 'Changed' WHERE LOGIN = 'carol'");
		deleteContent("PR2");
		tools("Restore");
		List<String> sources = radios("source");
		String backupList = fieldNamed("<select name=\"([^\"]*)\">", 0);
		// The second-to-last source radio is the one whose backup list is the page's first select.
		app.submit(Map.of("source", sources.get(sources.size() - 2), backupList, backup), "Next");
		app.press("Next");
		app.press("Restore");
		assertTrue(app.text().contains("Merge started"), app.text());

		// The merge is prepared in the background; the Restore page is reloaded up to 40 times,
		// 500 ms apart, until it offers the prepared merge file.
		for (int i = 0; i < 40 && !app.text().contains("Merge file"); i++) {
			Thread.sleep(500);
			tools("Restore");
		}
		// the merge folder's file of changed users missing: the merge fails and changes nothing
		File mergeFolder = new File(System.getProperty("IM_HOME"), "temp").listFiles((d, n) -> n.startsWith("merge~ACME~"))[0];
		File users = mergeFolder.listFiles((d, n) -> n.startsWith("user_"))[0];
		File usersAside = new File(mergeFolder.getParentFile(), users.getName());
		assertTrue(users.renameTo(usersAside));
		// Pass 0 runs without the users file and must fail with PR2 still absent, then moves the
		// file back; pass 1 repeats the same choices and succeeds.
		for (int pass = 0; pass < 2; pass++) {
			tools("Restore");
			// Source 0 with value "0" picks the first prepared merge file.
			app.submit(Map.of("source", radios("source").get(0), fieldNamed("<select name=\"([^\"]*)\">", 0), "0"), "Next");
			// In the User row, the second checkbox sits after the second count; the Products row
			// is found by its count of 1 new record, PR2.
			String userChanged = fieldNamed("<td>User</td>\\s*<td>\\d+</td><td><input type=\"checkbox\" name=\"[^\"]*\"[^>]*></td>\\s*<td>\\d+</td><td><input type=\"checkbox\" name=\"([^\"]*)\"", 0);
			String newContent = fieldNamed("<td>Products</td>\\s*<td>1</td><td><input type=\"checkbox\" name=\"([^\"]*)\"", 0);
			app.submit(Map.of(userChanged, "on", newContent, "on"), "Merge");
			app.awaitProgress();
			if (pass == 0) {
				assertTrue(app.text().contains("Merge Failed"), app.text());
				assertEquals(0, count("SELECT COUNT(*) FROM CONTENT WHERE DOCUMENTID = 'PR2'"));
				assertTrue(usersAside.renameTo(users));
			}
		}
		// The merge put back the first name the backup held and PR2's text.
		assertTrue(app.text().contains("Import summary"), app.text());
		assertEquals("Carol", string("SELECT FIRSTNAME FROM USERINFORMATION WHERE LOGIN = 'carol'"));
		assertTrue(string("SELECT t.XML FROM CONTENTTEXT t JOIN CONTENT c ON c.RECORDID = t.CONTENTID WHERE c.DOCUMENTID = 'PR2'").contains("Gadget"));

		tools("Restore");
		sources = radios("source");
		// In this source the backup list is the second select on the page.
		app.submit(Map.of("source", sources.get(sources.size() - 2), fieldNamed("<select name=\"([^\"]*)\">", 1), backup), "Next");
		String name = fieldNamed("<input type=\"text\" name=\"([^\"]*)\" value=\"\" size=\"30\"/>", 0);
		// The first mode radio restores as a new repository, named on this page and given a
		// reference key on the next.
		app.submit(Map.of("mode", radios("mode").get(0), name, "Acme Clone"), "Next");
		String key = fieldNamed("<input type=\"text\" name=\"([^\"]*)\"[^>]*size=\"30\"/>", 0);
		app.submit(Map.of(key, "ACME"), "Next");
		// A key already in use is refused and the same page asks again.
		assertTrue(app.text().contains("A repository with this reference key exists already."), app.text());
		app.submit(Map.of(key, "ACMECLONE"), "Next");
		app.press("Restore");
		app.awaitProgress();
		assertTrue(app.text().contains("Import summary"), app.text());
		// The clone has its own PRODUCTS channel and as many users owned by it as the first
		// repository has.
		assertEquals(1, count("SELECT COUNT(*) FROM CONTENTCHANNEL c JOIN SITE s ON s.RECORDID = c.SITEID WHERE s.REFERENCEKEY = 'ACMECLONE' AND c.REFERENCEKEY = 'PRODUCTS'"));
		assertEquals(count("SELECT COUNT(*) FROM USERINFORMATION u JOIN SITE s ON s.RECORDID = u.OWNERSITEID WHERE s.REFERENCEKEY = 'ACME'"),
				count("SELECT COUNT(*) FROM USERINFORMATION u JOIN SITE s ON s.RECORDID = u.OWNERSITEID WHERE s.REFERENCEKEY = 'ACMECLONE'"));
	}

	/** The link text in the side menu section headed section (e.g. "Add" under "User forms"). */
	private void sectionLink(String section, String text) throws Exception {
		// The non-greedy match takes the first link with this exact text after the bold section
		// heading; the href must be the first attribute of the tag.
		Matcher m = Pattern.compile("(?s)<b>" + Pattern.quote(section) + "</b>.*?<a href=\"([^\"]*)\">" + Pattern.quote(text) + "</a>").matcher(app.page());
		assertTrue(m.find(), app.page());
		app.get(m.group(1));
	}

	/**
	 * Results of a user form (two text questions, each with its answer) imported from a
	 * delimited file into a view (DataFormImportThread); an unknown column saves nothing and is logged. The results list
	 * and the Excel downloads of the list and of the data-form report list.
	 */
	@Test
	@Order(9)
	public void importDataFormResultsAndReports() throws Exception {
		// A form with two text questions, each given one answer keyed TEXT so imported text has a
		// place to go.
		app.follow("Feedback");
		sectionLink("User forms", "Add");
		app.submit(Map.of("Name", "Feedback form", "Reference key", "FEEDBACK", "Views", "Acme Support"), "Save");
		link("Questions");
		for (String[] q : new String[][] { { "Your name", "NAME", "Text field" }, { "Comments", "COMMENTS", "Text area" } }) {
			app.press("Add question");
			app.submit(Map.of("Question", q[0], "Reference key", q[1], "Type", q[2]), "Save");
		}
		for (int i = 0; i < 2; i++) {
			// The i-th Answers link on the questions page, one per question in the order added.
			app.follow("Answers", i);
			app.press("Add answer");
			app.submit(Map.of("Reference key", "TEXT"), "Save");
			app.press("Back");
		}
		// The first file saves two results; the second has a column PHONE that is not a question,
		// so it saves nothing and writes a log.
		for (String file : new String[] { "NAME\tCOMMENTS\nZoe\tGreat product\nYann\tNeeds more colours\n", "NAME\tPHONE\nXavier\t123\n" }) {
			tools("Import data forms");
			link("Import");
			app.attach("File", "results.txt", file.getBytes(StandardCharsets.UTF_8));
			app.submit(Map.of("Delimiter", "Tab", "Views", "Acme Support"), "Import");
			assertTrue(app.text().contains("Import started"), app.text());
		}
		// These imports show no progress page, so the loop polls IMPORTLOG until both logs exist,
		// up to 40 times 250 ms.
		for (int i = 0; i < 40 && count("SELECT COUNT(*) FROM IMPORTLOG WHERE IMPORTTYPE = 'DATAFORM'") < 2; i++) {
			Thread.sleep(250);
		}
		assertEquals(2, count("SELECT COUNT(*) FROM SURVEYRESULTS r JOIN SURVEY s ON s.RECORDID = r.SURVEYID WHERE s.REFERENCEKEY = 'FEEDBACK' AND r.SITEID IS NOT NULL"));
		assertEquals(1, count("SELECT COUNT(*) FROM SURVEYRESULTSDETAILS d JOIN SURVEYQUESTION q ON q.RECORDID = d.QUESTIONID WHERE q.REFERENCEKEY = 'COMMENTS' AND d.USERANSWERTEXT = 'Needs more colours'"));
		tools("Import data forms");
		link("Logs");
		assertTrue(app.text().contains("This key is not part of the Question set for this Data Form: KEY: PHONE"), app.text());
		// an invalid file imported with "Delete existing results first" leaves the existing results
		tools("Import data forms");
		link("Import");
		app.attach("File", "results.txt", "NAME\tPHONE\nWilma\t456\n".getBytes(StandardCharsets.UTF_8));
		// The delete option asks for confirmation before the job runs; since the file is refused,
		// the two results stay and only a third log is added.
		app.submit(Map.of("Delimiter", "Tab", "Views", "Acme Support", fieldNamed("<input type=\"checkbox\" name=\"([^\"]*)\"[^>]*> Delete existing results first", 0), "on"), "Import");
		app.press("Delete");
		for (int i = 0; i < 40 && count("SELECT COUNT(*) FROM IMPORTLOG WHERE IMPORTTYPE = 'DATAFORM'") < 3; i++) {
			Thread.sleep(250);
		}
		assertEquals(3, count("SELECT COUNT(*) FROM IMPORTLOG WHERE IMPORTTYPE = 'DATAFORM'"));
		assertEquals(2, count("SELECT COUNT(*) FROM SURVEYRESULTS r JOIN SURVEY s ON s.RECORDID = r.SURVEYID WHERE s.REFERENCEKEY = 'FEEDBACK'"));

		app.follow("Feedback");
		sectionLink("User forms", "List");
		link("Responses");
		assertTrue(app.text().contains("Responses (2)"), app.text());
		// Each Excel download is reached from a fresh session, and a new one is started after it
		// because the last page is then not HTML.
		login();
		app.follow("Feedback");
		sectionLink("User forms", "List");
		link("Responses");
		link("Excel");
		// A download is taken as a 200 response whose body has no HTML tag.
		assertTrue(app.status() == 200 && !app.page().contains("<html"), app.page());
		login();
		app.follow("Feedback");
		sectionLink("User forms", "List");
		link("Responses");
		app.follow("Data form reports");
		assertTrue(app.text().contains("Data Forms Available (1)") && app.text().contains("Feedback form"), app.text());
		link("Excel");
		assertTrue(app.status() == 200 && !app.page().contains("<html"), app.page());
		login();
	}

	/** System info (SupportStats) shows the version and the database settings. */
	@Test
	@Order(10)
	public void systemInfo() throws Exception {
		tools("System info");
		// The database settings show as an H2 file URL; line breaks must not appear escaped,
		// system properties such as java.version are listed, and no text with the SUPPORTSTATS_
		// prefix is left.
		assertTrue(app.text().contains("Version 1.0.0") && app.text().contains("jdbc:h2:file:"), app.text());
		assertTrue(!app.page().contains("&lt;br&gt;"), app.page());
		assertTrue(app.text().contains(" java.version ") && !app.text().contains("SUPPORTSTATS_"), app.text());
	}

	/**
	 * The imported results of the feedback form found by the text of an answer, through the search index (written in
	 * the background); then a listed response edited, one added, and the results bar's find page opened for the form chosen there.
	 */
	@Test
	@Order(11)
	public void findImportedResults() throws Exception {
		// Each row: question label, text searched, expected count. The index is written in the
		// background, so a search is retried up to 20 times, 500 ms apart after the first. The
		// trailing space keeps "Responses (1)" from matching "Responses (10)".
		for (String[] find : new String[][] { { "Your name", "Zoe", "Responses (1)" }, { "Comments", "colours", "Responses (1)" }, { "Your name", "Nobody", "Responses (0)" } }) {
			String found = "";
			for (int i = 0; i < 20 && !found.contains(find[2] + " "); i++) {
				Thread.sleep(i == 0 ? 0 : 500);
				app.follow("Feedback");
				sectionLink("User forms", "List");
				link("Find responses");
				// The question label locates its text field, whose generated name is then filled
				// in.
				app.submit(Map.of(fieldNamed("(?s)" + find[0] + "</b></p>.*?<input type=\"text\" name=\"([^\"]*)\"", 0), find[1]), "Search");
				found = app.text();
			}
			assertTrue(found.contains(find[2] + " "), found);
		}
		app.follow("Feedback");
		sectionLink("User forms", "List");
		link("Responses");
		app.follow("Edit");
		// The first listed response's name field holds one of the two imported names, whichever is
		// listed first; it is changed and saved.
		app.submit(Map.of(fieldNamed("(?s)Your name</b></p>.*?<input type=\"text\" name=\"([^\"]*)\" value=\"(Zoe|Yann)\"", 0), "Zora"), "Save");
		link("Add result");
		// A new result with only a name raises the count from 2 to 3.
		app.submit(Map.of(fieldNamed("(?s)Your name</b></p>.*?<input type=\"text\" name=\"([^\"]*)\"", 0), "Vera"), "Save");
		assertTrue(app.text().contains("Responses (3)"), app.text());
		assertEquals(2, count("SELECT COUNT(*) FROM SURVEYRESULTSDETAILS WHERE USERANSWERTEXT IN ('Zora', 'Vera')"));
		// The form choice in the results bar opens that form's find page.
		app.submit(Map.of(fieldNamed("<select name=\"([^\"]*)\"><option", 0), "Feedback form"), "Find results");
		assertTrue(app.text().contains("Find Feedback form"), app.text());
	}

	/**
	 * A record of Products rated on the channel's rating form (attached in the database here); the record's page
	 * counts the ratings of each answer and its details list the response with its answer.
	 */
	@Test
	@Order(12)
	public void contentRatingReport() throws Exception {
		app.follow("Feedback");
		sectionLink("Ratings", "Add");
		// A five-star rating form, attached to the PRODUCTS channel of ACME only through the
		// database.
		app.submit(Map.of("Name", "Helpfulness", "Reference key", "HELPFUL", "Question", "Was this helpful?", "Type", "Five stars"), "Save");
		execute("UPDATE CONTENTCHANNEL SET RATINGID = (SELECT RECORDID FROM SURVEY WHERE REFERENCEKEY = 'HELPFUL')"
				+ " WHERE REFERENCEKEY = 'PRODUCTS' AND SITEID = (SELECT RECORDID FROM SITE WHERE REFERENCEKEY = 'ACME')");
		// the owner may not rate: carol gets PR1, ada rates it
		execute("UPDATE CONTENTTEXT SET OWNERID = (SELECT MIN(RECORDID) FROM USERINFORMATION WHERE LOGIN = 'carol') WHERE CONTENTID IN"
				+ " (SELECT c.RECORDID FROM CONTENT c JOIN CONTENTCHANNEL cc ON cc.RECORDID = c.CONTENTCHANNELID WHERE c.DOCUMENTID = 'PR1' AND cc.RATINGID IS NOT NULL)");
		login();
		app.follow("Content");
		app.follow("List");
		app.follow("PR1");
		app.follow("Rate");
		// The first radio's name is the star group; it must offer 5 values, and index 3, the
		// fourth, is saved as 4 stars.
		String stars = fieldNamed("<input type=\"radio\" name=\"([^\"]*)\"", 0);
		assertEquals(5, radios(stars).size(), app.page());
		app.submit(Map.of(stars, radios(stars).get(3)), "Submit");
		assertTrue(app.text().contains("Thank you Your rating was saved."), app.text());
		login();
		app.follow("Content");
		app.follow("List");
		app.follow("PR1");
		// The record's page counts each answer's ratings: one rating, given to "4 stars".
		assertTrue(app.text().contains("Ratings (1) 1. Was this helpful?") && app.text().contains("4 stars (1)"), app.text());
		app.follow("Details");
		// The date and time are matched by pattern only, so the check holds whenever the test
		// runs.
		assertTrue(app.text().matches(".*Helpfulness Responses \\(1\\) 1\\. \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d [AP]M 1: Was this helpful\\? 4 stars No comments.*"), app.text());
	}

	/**
	 * A channel zip of ACME imported in another installation into a repository that has a
	 * channel PRODUCTS and a user ada of its own: the channel gets a new key (a used one refused), ACME's users
	 * (not in the zip) are replaced by the super user. Then the backup of ACME imported on a third, new installation from
	 * its first-run page.
	 */
	@Test
	@Order(13)
	public void importDataZipWithChannelAndUserConflicts() throws Exception {
		// A fresh channel export, read before the installation is closed.
		tools("Export data");
		app.submit(Map.of(fieldNamed("<input type=\"checkbox\" name=\"([^\"]*)\"[^>]*checked/> The whole repository", 0), "", "Channels", "Products"), "Export");
		app.awaitProgress();
		byte[] zip = Files.readAllBytes(newestZip().toPath());
		app.close();
		// A second, new installation with its own repository, its own user ada and its own
		// PRODUCTS channel.
		app = new WebAppTestSupport();
		app.get("/");
		app.submit(Map.of("Name", "Beta Corp", "Reference key", "BETA", "Default locale", "English (United States)", "First name", "Ada",
				"Last name", "Beta", "E-mail", "ada@beta.example.com", "User name", "ada", "Password", "Secret#2026x", "Retype password",
				"Secret#2026x"), null);
		app.newBrowser();
		app.get("/");
		app.submit(Map.of("User name", "ada", "Password", "Secret#2026x", "Repository", "BETA"), "Log in");
		app.follow("Repository");
		app.follow("Add content channel");
		app.submit(Map.of("Name", "Products", "Reference key", "PRODUCTS", "ID prefix", "PR"), "Save");

		tools("Import data");
		app.attach("Export file (zip)", "products.zip", zip);
		app.submit(Map.of(), "Next");
		// The channel key clashes and must be renamed; "products" is refused as used, so the
		// comparison ignores case.
		assertTrue(app.text().contains("These channels exist already; give them new reference keys PRODUCTS"), app.text());
		String key = fieldNamed("<input type=\"text\" name=\"([^\"]*)\" size=\"30\"", 0);
		app.submit(Map.of(key, "products"), "Next");
		assertTrue(app.text().contains("These reference keys are already used."), app.text());
		// "Acme products" is stored as ACME_PRODUCTS, shown on the summary below, upper-cased with
		// the space turned into an underscore.
		app.submit(Map.of(key, "Acme products"), "Next");
		assertTrue(app.text().contains("Replace these users") && app.text().contains("Ada Admin (ada)"), app.text());
		Map<String, String> replacements = new java.util.HashMap<String, String>();
		// One select for each user of the zip that is not in it; every one is mapped to the super
		// user.
		for (Matcher m = Pattern.compile("<select name=\"([^\"]*)\"").matcher(app.page()); m.find();) {
			replacements.put(m.group(1), "* Super User (admin)");
		}
		app.submit(replacements, "Next");
		assertTrue(app.text().contains("PRODUCTS ACME_PRODUCTS"), app.text());
		app.press("Import");
		app.awaitProgress();
		assertEquals(3, count("SELECT COUNT(*) FROM CONTENT c JOIN CONTENTCHANNEL cc ON cc.RECORDID = c.CONTENTCHANNELID JOIN SITE s ON s.RECORDID = cc.SITEID"
				+ " WHERE cc.REFERENCEKEY = 'ACME_PRODUCTS' AND s.REFERENCEKEY = 'BETA'"));
		// The three imported texts are owned by the super user, and the repository's own PRODUCTS
		// channel is untouched.
		assertEquals(3, count("SELECT COUNT(*) FROM CONTENTTEXT t JOIN USERINFORMATION u ON u.RECORDID = t.OWNERID WHERE u.LOGIN = 'admin'"));
		assertEquals(1, count("SELECT COUNT(*) FROM CONTENTCHANNEL cc JOIN SITE s ON s.RECORDID = cc.SITEID WHERE s.REFERENCEKEY = 'BETA' AND cc.REFERENCEKEY = 'PRODUCTS'"));

		// the whole repository imported by a new user from the first-run page of another new installation keeps its name
		app.close();
		// A third, new installation; its first-run page offers Import data, fed with the backup
		// bytes kept by repositoryBackup.
		app = new WebAppTestSupport();
		app.get("/");
		app.follow("Import data");
		app.attach("Export file (zip)", "acme.zip", backup);
		app.submit(Map.of(), "Next");
		app.press("Import");
		app.awaitProgress();
		// The backup carried the first repository's users, so its first user logs in and sees the
		// repository's name.
		login();
		assertTrue(app.text().contains("Welcome, Ada Admin Repository: Acme Support"), app.text());
		assertEquals("Acme Support", string("SELECT r.NAME FROM SITERESOURCE r JOIN SITE s ON s.RECORDID = r.SITEID WHERE s.REFERENCEKEY = 'ACME'"));
	}
}
