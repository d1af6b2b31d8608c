package com.renrevia.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * A record is added through XMLForm on its channel's schema (fields drawn by
 * XMLFormElement), a missing required value is refused, and the saved values are shown on the
 * review page and stored in the version's XML.
 */
public class ContentEditTest {

	@Test
	public void addRecordThroughTheSchemaForm() throws Exception {
		try (WebAppTestSupport app = new WebAppTestSupport()) {
			app.get("/");
			app.submit(Map.of("Name", "Acme Support", "Reference key", "ACME", "Default locale", "English (United States)",
					"First name", "Ada", "Last name", "Admin", "E-mail", "ada@example.com", "User name", "ada",
					"Password", "Secret#2026x", "Retype password", "Secret#2026x"), null);
			app.newBrowser();
			app.get("/");
			app.submit(Map.of("User name", "ada", "Password", "Secret#2026x", "Repository", "ACME"), "Log in");

			// a channel whose schema has a required text field and a text area
			app.follow("Repository");
			app.follow("Add content channel");
			app.submit(Map.of("Name", "News", "Reference key", "NEWS", "ID prefix", "NW"), "Save");
			app.follow("Schema");
			addAttribute(app, "Title", "TITLE", "Text field", true);
			addAttribute(app, "Body", "BODY", "Text area", false);

			// the session lists the channels it may add to when it starts: a new session sees the new one
			app.newBrowser();
			app.get("/");
			app.submit(Map.of("User name", "ada", "Password", "Secret#2026x", "Repository", "ACME"), "Log in");
			app.follow("Content");
			app.follow("Add");
			app.submit(Map.of("Title", "", "Body", "Some text"), "Save");
			assertTrue(app.text().contains("Title is required."), app.text());
			// refused "Save and publish" and "Save and continue" leave the plain save a plain save
			app.submit(Map.of("Title", "", "Body", "Some text"), "Save and publish");
			assertTrue(app.text().contains("Title is required."), app.text());
			app.submit(Map.of("Title", "", "Body", "Some text"), "Save and continue");
			assertTrue(app.text().contains("Title is required."), app.text());

			app.submit(Map.of("Title", "First news", "Body", "Hello <world> & more"), "Save");
			assertEquals(200, app.status());
			assertTrue(app.text().contains("Title First news Body Hello <world> & more"), app.text());
			try (Connection c = app.connection();
					ResultSet rs = c.createStatement().executeQuery("SELECT XML, PUBLISHED FROM CONTENTTEXT WHERE DOCUMENTID = 'NW1'")) {
				assertTrue(rs.next());
				assertEquals("<NEWS><TITLE>First news</TITLE><BODY>Hello &lt;world&gt; &amp; more</BODY></NEWS>", rs.getString(1));
				assertEquals("N", rs.getString(2));
			}
		}
	}

	/** Job 5: a counter attribute of the schema is numbered when a record is saved through XMLForm; an edit keeps the number, a copy saved as new takes the next one. */
	@Test
	public void counterAttributeNumberedOnSave() throws Exception {
		try (WebAppTestSupport app = ContentJobsTest.newsChannel()) {
			app.follow("Repository");
			app.follow("Content channels");
			app.follow("Schema");
			addAttribute(app, "Number", "NUMBER", "Counter", false);
			app.newBrowser();
			app.get("/");
			app.submit(Map.of("User name", "ada", "Password", "Secret#2026x", "Repository", "ACME"), "Log in");
			ContentJobsTest.add(app, "First news", "One", "Save");
			ContentJobsTest.add(app, "Second news", "Two", "Save");
			assertTrue(app.text().contains("Title Second news Body Two Number 2"), app.text());
			app.press("Edit");
			app.submit(Map.of("Title", "Second news v2", "Body", "Two"), "Save");
			app.press("Edit");
			app.submit(Map.of("Title", "Third news", "Body", "Three"), "Save as new");
			assertEquals("NW1 0.1 1|NW2 0.1 2|NW2 0.2 2|NW3 0.1 3|", ContentJobsTest.value(app, "SELECT LISTAGG(DOCUMENTID || ' ' || MAJORVERSION || '.' || MINORVERSION || ' '"
					+ " || REGEXP_SUBSTR(XML, '<NUMBER>(.*)</NUMBER>', 1, 1, '', 1), '|') WITHIN GROUP (ORDER BY DOCUMENTID, MINORVERSION) || '|' FROM CONTENTTEXT"));
		}
	}

	/** Job 5: in a repository with views the form offers them; a record needs one (none chosen: a message). */
	@Test
	public void viewsChosenOnTheSchemaForm() throws Exception {
		try (WebAppTestSupport app = ContentJobsTest.newsChannel()) {
			app.follow("Repository");
			Matcher views = Pattern.compile("(?s)<div class=\"navSection\"><b>Views</b>(.*?)</div>").matcher(app.page());
			assertTrue(views.find(), app.page());
			app.get(ContentJobsTest.name(app, views.group(1), "<a href=\"([^\"]*)\"[^>]*>Add</a>").replace("&amp;", "&"));
			app.submit(Map.of("View Name", "Partners", "Reference key", "PARTNERS"), "Save");
			app.newBrowser();
			app.get("/");
			app.submit(Map.of("User name", "ada", "Password", "Secret#2026x", "Repository", "ACME"), "Log in");
			app.follow("Content");
			app.follow("Add");
			app.submit(Map.of("Title", "First news", "Body", "Hello"), "Save");
			assertTrue(app.text().contains("Views Acme Support Partners Select at least one view."), app.text());
			app.submit(Map.of("Title", "First news", "Body", "Hello", "Views", "Partners"), "Save");
			assertTrue(app.text().contains("Document ID NW1") && app.text().contains("Views Partners"), app.text());
			assertEquals("PARTNERS", ContentJobsTest.value(app, "SELECT s.REFERENCEKEY FROM CONTENTTEXTVIEW v JOIN SITE s ON v.SITEID = s.RECORDID"));
		}
	}

	private static void addAttribute(WebAppTestSupport app, String name, String key, String type, boolean required) throws Exception {
		app.follow("Add attribute");
		app.submit(Map.of("Name", name, "Type", type), "Apply type");
		Map<String, String> fields = new HashMap<String, String>(Map.of("Name", name, "Reference key", key));
		if (required) {
			Matcher box = Pattern.compile("<td>Required</td><td><input type=\"checkbox\" name=\"([^\"]*)\"").matcher(app.page());
			assertTrue(box.find(), app.page());
			fields.put(box.group(1), box.group(1));
		}
		app.submit(fields, "Save");
		assertTrue(app.text().contains(name + " (" + type + ")"), app.text());
	}
}
