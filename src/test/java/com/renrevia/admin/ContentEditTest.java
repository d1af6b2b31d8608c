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
 * Issue 16 job 5: a record is added through XMLForm on its channel's schema (fields drawn by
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

			app.submit(Map.of("Title", "First news", "Body", "Hello <world> & more"), "Save");
			assertEquals(200, app.status());
			assertTrue(app.text().contains("Title First news Body Hello <world> & more"), app.text());
			try (Connection c = app.connection();
					ResultSet rs = c.createStatement().executeQuery("SELECT XML FROM CONTENTTEXT WHERE DOCUMENTID = 'NW1'")) {
				assertTrue(rs.next());
				assertEquals("<NEWS><TITLE>First news</TITLE><BODY>Hello &lt;world&gt; &amp; more</BODY></NEWS>", rs.getString(1));
			}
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
		assertTrue(app.text().contains(name + " ((" + type + "))"), app.text());
	}
}
