/*
 * Drives the web application over HTTP through WebAppTestSupport and checks both the rendered text
 * and database rows read through app.connection(). Each test builds its own app in
 * try-with-resources, so every scenario starts from a new database and first runs the start-page
 * form that creates repository ACME with administrator ada. The newsRecord helpers then log ada in
 * and build the News channel with its Title attribute and record NW1, optionally behind a one-step
 * workflow. logIn, box and query are private to these tests, while search is package-visible and
 * is also called from SignInJobsTest.
 */
package com.renrevia.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** On a new database the start page creates the first repository and its administrator, who then logs in. */
public class FirstRunTest {

	@Test
	public void firstRepositoryAndAdministratorThenLogin() throws Exception {
		try (WebAppTestSupport app = new WebAppTestSupport()) {
			app.get("/");
			// The first-run form is recognised by its Administrator and Retype password labels.
			assertTrue(app.text().contains("Administrator") && app.text().contains("Retype password"), app.text());

			// Map.of takes at most ten key-value pairs; this form already sends nine, so any
			// further field would need Map.ofEntries.
			app.submit(Map.of("Name", "Acme Support", "Reference key", "ACME", "Default locale", "English (United States)",
					"First name", "Ada", "Last name", "Admin", "E-mail", "ada@example.com", "User name", "ada",
					"Password", "Secret#2026x", "Retype password", "Secret#2026x"), null);
			assertEquals(200, app.status());
			assertTrue(app.text().contains("Acme Support"), app.text());
			// The join counts users owned by the ACME site with login ada and the admin flag Y;
			// exactly one such row is expected.
			try (Connection c = app.connection();
					ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM SITE s JOIN USERINFORMATION u ON u.OWNERSITEID = s.RECORDID"
							+ " WHERE s.REFERENCEKEY = 'ACME' AND u.LOGIN = 'ada' AND u.ADMINUSER = 'Y'")) {
				rs.next();
				assertEquals(1, rs.getInt(1));
			}

			app.newBrowser();
			app.get("/");
			app.submit(Map.of("User name", "ada", "Password", "Secret#2026x", "Repository", "ACME"), "Log in");
			assertEquals(200, app.status());
			// The limit -1 keeps trailing empty pieces, so pieces minus one is the occurrence
			// count: five nav items split the page into six pieces, giving 5.
			int tabs = app.page().split("class=\"mainNavItem\"", -1).length - 1;
			assertTrue(tabs >= 5, "tabs: " + tabs + "\n" + app.page());
			assertTrue(app.text().contains("Acme Support") && app.text().contains("Log out"), app.text());
		}
	}

	/** A role granted a channel's privileges on the role page; its user, no administrator, opens a record of the channel. */
	@Test
	public void roleWithChannelPrivilegesOpensARecord() throws Exception {
		try (WebAppTestSupport app = new WebAppTestSupport()) {
			newsRecord(app, "Save");
			app.follow("Users");
			app.follow("Add role");
			// Labels repeat on the role page, so each check box is found after its own heading and
			// sent under its element name, with that name as its value.
			String view = box(app, "View Content", "<h4>"), channelView = box(app, "View", "<b>News</b>");
			app.submit(Map.of("Name", "Reader", "Reference key", "READER", view, view, channelView, channelView), "Save");
			app.follow("Add user");
			app.submit(Map.of("User name", "carl", "First name", "Carl", "Last name", "Clerk", "E-mail", "carl@example.com", "Password", "Secret#2026z",
					"Retype password", "Secret#2026z", "Locale", "English (United States)", "Roles", "Reader", "Default view", "Acme Support"), "Save");
			logIn(app, "carl", "Secret#2026z");
			// The key is the element name of the header's document ID field, which has no label to
			// submit by.
			app.submit(Map.of("0.0.25.1.1", "NW1"), "Find");
			assertTrue(app.status() == 200 && app.text().contains("Review: News") && app.text().contains("Document ID NW1") && app.text().contains("Related content"),
					app.text());
		}
	}

	/** The Search tab's answer shows its facets; "More" lists a category's values (FacetMorePage), one of which narrows the search. */
	@Test
	public void searchFacetsNarrowTheAnswer() throws Exception {
		try (WebAppTestSupport app = new WebAppTestSupport()) {
			newsRecord(app, "Save and publish");
			search(app, "news");
			assertTrue(app.text().contains("Channel NEWS (1) More Type Documents (1) More"), app.text());
			app.follow("More");
			assertTrue(app.text().contains("Filter answers by Channel NEWS (1)"), app.text());
			app.follow("NEWS");
			assertTrue(app.text().contains("First news Relevancy: "), app.text());
		}
	}

	/** The link-back delete (ContentDeleteSingle) removes a record of a workflow channel together with its workflow task. */
	@Test
	public void linkBackDeleteRemovesTheRecordWithItsTask() throws Exception {
		try (WebAppTestSupport app = new WebAppTestSupport()) {
			newsRecord(app, "Save", "Review");
			String contentID = query(app, "SELECT CONTENTID FROM CONTENTTEXT WHERE DOCUMENTID = 'NW1'");
			assertEquals("1", query(app, "SELECT COUNT(*) FROM TASK WHERE CONTENTID = '" + contentID + "'"));
			// The link-back fields are separated by '?', carry ada's stored password hash, and ttl
			// is now plus 600000 ms, so the link stays valid for ten minutes.
			String link = "?username=ada?password=" + query(app, "SELECT PASSWORD FROM USERINFORMATION WHERE LOGIN = 'ada'") + "?ip=127.0.0.1?domain=ACME?ttl="
					+ (System.currentTimeMillis() + 600000);
			app.newBrowser();
			// The success URL is URL-encoded so that its own '?' and '=' stay inside the
			// successurl parameter.
			app.get("/?params=" + com.renrevia.foundation.utilities.CVEncryption.encryptUrl(link) + "&action=DELETE&contentid=" + contentID + "&successurl="
					+ java.net.URLEncoder.encode("http://localhost:" + app.port() + "/wa/repositoryInfo?site=ACME", "UTF-8"));
			app.press("Delete");
			assertTrue(app.text().contains("Repository ACME"), app.text());
			// Both counts are joined with SQL ||, so one query checks that no content and no
			// workflow task remain.
			assertEquals("0|0", query(app, "SELECT (SELECT COUNT(*) FROM CONTENT) || '|' || (SELECT COUNT(*) FROM TASK WHERE ENTITYNAME = 'WorkflowTask')"));
		}
	}

	/**
	 * Returns the first column of the first row as a string, which suits the single-value queries
	 * used here.
	 */
	private static String query(WebAppTestSupport app, String sql) throws Exception {
		try (Connection c = app.connection(); ResultSet rs = c.createStatement().executeQuery(sql)) {
			rs.next();
			return rs.getString(1);
		}
	}

	/** Points the repository's search URL at the search-engine stand-in (Search settings) and asks the header's search box. */
	static void search(WebAppTestSupport app, String question) throws Exception {
		app.follow("Search");
		app.follow("Search settings");
		app.press("Override");
		app.submit(Map.of("Search URL", "http://localhost:" + app.port() + "/search-engine/search"), "Save");
		// The search box input has no label, so its generated name is read from the first text
		// input after the searchBox element.
		Matcher box = Pattern.compile("class=\"searchBox\"[^>]*>\\s*<input type=\"text\" name=\"([^\"]*)\"").matcher(app.page());
		assertTrue(box.find(), app.page());
		app.submit(Map.of(box.group(1), question), "Search");
	}

	private static void newsRecord(WebAppTestSupport app, String button) throws Exception {
		newsRecord(app, button, null);
	}

	/** First run, then ada adds the channel News (ID prefix NW, a Title; with a one-step workflow when named) and its record NW1 "First news". */
	private static void newsRecord(WebAppTestSupport app, String button, String workflow) throws Exception {
		app.get("/");
		app.submit(Map.of("Name", "Acme Support", "Reference key", "ACME", "Default locale", "English (United States)", "First name", "Ada", "Last name", "Admin",
				"E-mail", "ada@example.com", "User name", "ada", "Password", "Secret#2026x", "Retype password", "Secret#2026x"), null);
		logIn(app, "ada", "Secret#2026x");
		app.follow("Repository");
		if (workflow != null) {
			// (?s) lets .*? span lines, and the lazy match takes the first Add link after the
			// Workflows heading; &amp; is unescaped before the link is requested.
			Matcher add = Pattern.compile("(?s)<b>Workflows</b>.*?<a href=\"([^\"]*)\"[^>]*>Add</a>").matcher(app.page());
			assertTrue(add.find(), app.page());
			app.get(add.group(1).replace("&amp;", "&"));
			app.submit(Map.of("Name", workflow, "Reference key", "REVIEW"), "Save");
			app.follow("Steps");
			app.follow("Add step");
			app.submit(Map.of("Name", "Check", "Reference key", "S_CHECK"), "Save");
			app.follow("Repository");
		}
		app.follow("Add content channel");
		// The Workflow field is sent only when a workflow was created above.
		app.submit(workflow == null ? Map.of("Name", "News", "Reference key", "NEWS", "ID prefix", "NW")
				: Map.of("Name", "News", "Reference key", "NEWS", "ID prefix", "NW", "Workflow", workflow), "Save");
		app.follow("Schema");
		app.follow("Add attribute");
		// The type is applied first and the form is then submitted again with the reference key.
		app.submit(Map.of("Name", "Title", "Type", "Text field"), "Apply type");
		app.submit(Map.of("Name", "Title", "Reference key", "TITLE"), "Save");
		logIn(app, "ada", "Secret#2026x");
		app.follow("Content");
		app.follow("Add");
		app.submit(Map.of("Title", "First news"), button);
	}

	/**
	 * A new browser is used on each call, so no earlier session carries over to the next login.
	 */
	private static void logIn(WebAppTestSupport app, String user, String password) throws Exception {
		app.newBrowser();
		app.get("/");
		app.submit(Map.of("User name", user, "Password", password, "Repository", "ACME"), "Log in");
	}

	/** The name of the check box labelled label after the first occurrence of after. */
	private static String box(WebAppTestSupport app, String label, String after) {
		// Pattern.quote treats the label literally, and \b keeps "View" from matching a longer
		// word such as "Viewer", though not "View Content".
		Matcher m = Pattern.compile("<input type=\"checkbox\" name=\"([^\"]*)\"[^>]*>\\s*" + Pattern.quote(label) + "\\b").matcher(app.page());
		// find(int) resets the matcher and searches from that index, so a missing after string
		// gives -1 and the call throws instead of failing the assertion.
		assertTrue(m.find(app.page().indexOf(after)), app.page());
		return m.group(1);
	}
}
