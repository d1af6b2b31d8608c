/*
 * Drives the running web application through WebAppTestSupport as a browser would: it follows
 * links by their text and submits forms by label or by generated field name, then checks the
 * rendered text and the database rows read back through query. Each test opens its own
 * WebAppTestSupport in try-with-resources and stores it in the shared app field, which every
 * helper reads. Helpers may therefore only run inside a test, after that assignment. Most tests
 * start with firstRunAndLogIn and channelWithRecord and then exercise one content feature. Field
 * names the pages generate are found with regular expressions over the raw HTML, and each step
 * depends on the page the previous step left open.
 */
package com.renrevia.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Related content, metadata, tokens, ratings, subscriptions, translation
 * batches and files, global search and replace, each driven through the running webapp as a browser would.
 */
public class ContentRelatedJobsTest {

	/**
	 * Session and database access of the test running now; each test assigns it first, and no
	 * helper works before that.
	 */
	private WebAppTestSupport app;

	/**
	 * Completes the first-run form served at "/", which creates the repository with reference key
	 * ACME, its default locale and the first administrator, then logs that administrator in.
	 */
	private void firstRunAndLogIn() throws Exception {
		app.get("/");
		app.submit(Map.of("Name", "Acme Support", "Reference key", "ACME", "Default locale", "English (United States)",
				"First name", "Ada", "Last name", "Admin", "E-mail", "ada@example.com", "User name", "ada",
				"Password", "Secret#2026x", "Retype password", "Secret#2026x"), null);
		logIn();
	}

	/**
	 * Starts a new browser session and logs the first administrator into ACME, so later navigation
	 * begins from the page shown after login rather than from whatever page the previous step left
	 * open.
	 */
	private void logIn() throws Exception {
		app.newBrowser();
		app.get("/");
		app.submit(Map.of("User name", "ada", "Password", "Secret#2026x", "Repository", "ACME"), "Log in");
	}

	/**
	 * Runs one statement with args bound as parameters 1, 2 and so on, and flattens the result to
	 * text: columns joined by "|", rows by ";". For example, rows GD2 and GD3 give "GD2;GD3", and
	 * one row (HELPFUL, GD1, ada) gives "HELPFUL|GD1|ada". A SQL NULL comes back from getString as
	 * null, which StringBuilder appends as the text "null".
	 */
	private String query(String sql, Object... args) throws Exception {
		try (Connection c = app.connection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			StringBuilder rows = new StringBuilder();
			// execute returns false when the statement yields an update count, as the MERGE in
			// french does; such statements return an empty string without reading any rows.
			if (!ps.execute()) {
				return "";
			}
			try (ResultSet rs = ps.getResultSet()) {
				while (rs.next()) {
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
						// The first column of a row gets ";" only when the builder already holds
						// text, so the first row has no leading separator; every later column gets
						// "|".
						rows.append(i > 1 ? "|" : rows.length() > 0 ? ";" : "").append(rs.getString(i));
					}
				}
			}
			return rows.toString();
		}
	}

	/**
	 * Returns the name of the first select element that follows the given text with only
	 * whitespace in between, and asserts, with the page as the message, that there is one; the
	 * test uses it where a select's name is generated, e.g. after "New owner".
	 */
	private String selectName(String before) {
		Matcher m = Pattern.compile(Pattern.quote(before) + "\\s*<select name=\"([^\"]*)\"").matcher(app.page());
		assertTrue(m.find(), app.page());
		return m.group(1);
	}

	private String matchField() {
		// The search starts at the first h2 heading and takes the first text input of size 20
		// after it; with no h2, indexOf gives -1 and substring throws
		// StringIndexOutOfBoundsException.
		Matcher m = Pattern.compile("<input type=\"text\" name=\"([^\"]*)\" value=\"[^\"]*\" size=\"20\"").matcher(app.page().substring(app.page().indexOf("<h2>")));
		assertTrue(m.find(), app.page());
		return m.group(1);
	}

	private void tokenList() throws Exception {
		// The token list is reached through the Repository menu and then the "List" link that
		// follow selects with the argument 5, which the tests rely on to open the replacement
		// token list.
		app.follow("Repository");
		app.follow("List", 5);
	}

	/** French (France) made active and given to the repository, to translate into. */
	private void french() throws Exception {
			app.follow("Tools");
			app.follow("Add locale");
			// The locale select's name is generated, so it is read from the first select after the
			// h2 heading.
			Matcher locale = Pattern.compile("<select name=\"([^\"]*)\"").matcher(app.page().substring(app.page().indexOf("<h2>")));
			assertTrue(locale.find());
			app.submit(Map.of(locale.group(1), "French (France)"), "Fill in");
			app.submit(Map.of("Active", "on"), "Save");
			// The repository's link to fr_FR is written straight into SITELOCALE. The MERGE with
			// KEY (SITEID, LOCALEID) updates a matching row instead of adding a second one.
			query("MERGE INTO SITELOCALE (SITEID, LOCALEID) KEY (SITEID, LOCALEID) SELECT RECORDID, 'fr_FR' FROM SITE WHERE REFERENCEKEY = 'ACME'");
	}

	/** A channel Guides (prefix GD) with a required Title and a metadata schema with Audience, and one record GD1 "Setup guide". */
	private void channelWithRecord() throws Exception {
		app.follow("Repository");
		app.follow("Add content channel");
		app.submit(Map.of("Name", "Guides", "Reference key", "GUIDES", "ID prefix", "GD"), "Save");
		app.follow("Schema");
		// The content schema's attribute uses the first "Add attribute" link; the metadata
		// schema's link is the second one, hence skip 1 below.
		addAttribute("Title", "TITLE", 0);
		app.follow("Add metadata schema");
		addAttribute("Audience", "AUDIENCE", 1);
		logIn();
		app.follow("Content");
		app.follow("Add");
		// The first record saved in a channel with prefix GD gets document ID GD1, which the tests
		// open later. Its page stays open, so a caller can press "Create version and publish"
		// next.
		app.submit(Map.of("Title", "Setup guide"), "Save");
	}

	private void addAttribute(String name, String key, int skip) throws Exception {
		// The type is applied first, which shows the form again; name and reference key are then
		// saved with it.
		app.follow("Add attribute", skip);
		app.submit(Map.of("Name", name, "Type", "Text field"), "Apply type");
		app.submit(Map.of("Name", name, "Reference key", key), "Save");
	}

	/** A second administrator, Bob Baker (bob). */
	private void addBob() throws Exception {
		// Creates a second user with the Administrator role; owner selects later list this user as
		// "Baker Bob".
		app.follow("Users");
		app.follow("Add user");
		app.submit(Map.of("User name", "bob", "First name", "Bob", "Last name", "Baker", "E-mail", "bob@example.com", "Password", "Secret#2026y",
				"Retype password", "Secret#2026y", "Locale", "English (United States)",
				"Roles", "Administrator", "Default view", "Acme Support"), "Save");
	}

	/**
	 * Opens a record through Content, List and the link whose text is its document ID.
	 */
	private void openRecord(String documentId) throws Exception {
		app.follow("Content");
		app.follow("List");
		app.follow(documentId);
	}

	/** Follows the last link of the last page whose whole text is text. */
	private void link(String text) throws Exception {
		// (?s) lets the anchor span lines, and the text must be the anchor's whole content apart
		// from surrounding whitespace. The loop keeps the last match, so with several "Delete"
		// links the last one on the page is followed.
		Matcher m = Pattern.compile("(?s)<a\\s[^>]*href=\"([^\"]*)\"[^>]*>\\s*" + Pattern.quote(text) + "\\s*</a>").matcher(app.page());
		String href = null;
		while (m.find()) {
			href = m.group(1);
		}
		assertTrue(href != null, "No link " + text + " on " + app.text());
		// The href comes from the HTML source, where "&" appears as "&amp;", so it is unescaped
		// before the request.
		app.get(href.replace("&amp;", "&"));
	}

	/** On the find page: searches the channel's published records by document ID (full text off). */
	private void findByDocumentId(String documentId) throws Exception {
		// The full-text box must be present and checked, or the assertion fails. Submitting its
		// generated name with "" unchecks it, so the Document ID field drives the search.
		Matcher fullText = Pattern.compile("<input type=\"checkbox\" name=\"([^\"]*)\"[^>]*checked/> Full text").matcher(app.page());
		assertTrue(fullText.find(), app.page());
		app.submit(Map.of("Document ID", documentId, fullText.group(1), ""), "Search");
	}

	/** The check boxes of the result list: for each row, the list box and (when looking for an alias) the alias box. */
	private java.util.List<String> boxes() {
		java.util.List<String> names = new java.util.ArrayList<String>();
		// Collects every checkbox on the page in order, including any outside the result table, so
		// callers pick by index.
		Matcher m = Pattern.compile("<input type=\"checkbox\" name=\"([^\"]*)\"").matcher(app.page());
		while (m.find()) {
			names.add(m.group(1));
		}
		return names;
	}

	/** The name of the check box labelled label. */
	private String box(String label) {
		// The label must be followed directly by "<", so it has to be the whole text between the
		// box and the next tag.
		Matcher m = Pattern.compile("<input type=\"checkbox\" name=\"([^\"]*)\"[^>]*> " + Pattern.quote(label) + "<").matcher(app.page());
		assertTrue(m.find(), app.page());
		return m.group(1);
	}

	private String related() {
		// Text from the first "Related content" to the end of the page; assertions use startsWith
		// on it to check the list's order.
		return app.text().substring(app.text().indexOf("Related content"));
	}

	/** Content 13: related records added and removed; an alias set (none chosen is refused), changed and cleared. */
	@Test
	public void relatedContentAndAliases() throws Exception {
		// GD1 stays unpublished, while GD2 ("Install guide") and GD3 ("FAQ") are published, so a
		// search finds only the latter two.
		try (WebAppTestSupport a = new WebAppTestSupport()) {
			app = a;
			firstRunAndLogIn();
			channelWithRecord();
			app.follow("Add");
			app.submit(Map.of("Title", "Install guide"), "Save");
			app.press("Create version and publish");
			app.follow("Add");
			app.submit(Map.of("Title", "FAQ"), "Save");
			app.press("Create version and publish");

			openRecord("GD1");
			app.follow("Add related content");
			// The ID "GD" matches both published records here, giving "Documents found: 2".
			findByDocumentId("GD");
			assertTrue(app.text().contains("Documents found: 2"), app.text());
			java.util.List<String> rows = boxes();
			// Checking the first two boxes relates both found records to GD1, which the join on
			// RELATEDCONTENT confirms as GD2 and GD3.
			app.submit(Map.of(rows.get(0), "on", rows.get(1), "on"), "Add related content");
			assertTrue(related().startsWith("Related content GD2 Remove GD3 Remove"), related());
			String gd1 = "(SELECT CONTENTID FROM CONTENTTEXT WHERE DOCUMENTID = 'GD1')";
			assertEquals("GD2;GD3", query("SELECT DISTINCT t.DOCUMENTID FROM RELATEDCONTENT r JOIN CONTENTTEXT t ON t.CONTENTID = r.RELATEDCONTENTID"
					+ " WHERE r.CONTENTID = " + gd1 + " ORDER BY 1"));
			// Index 1 chooses the second "Remove" link, GD3's, so only GD2 stays related.
			app.follow("Remove", 1);
			assertTrue(related().startsWith("Related content GD2 Remove Related content list"), related());
			assertEquals("GD2", query("SELECT DISTINCT t.DOCUMENTID FROM RELATEDCONTENT r JOIN CONTENTTEXT t ON t.CONTENTID = r.RELATEDCONTENTID"
					+ " WHERE r.CONTENTID = " + gd1));

			link("Set alias");
			findByDocumentId("GD");
			// Pressing with nothing checked is refused with "Select one document."
			app.press("Set alias");
			assertTrue(app.text().contains("Select one document."), app.text());
			// The second box on the page is submitted; the next assertion shows it makes GD3 the
			// alias.
			app.submit(Map.of(boxes().get(1), "on"), "Set alias");
			assertTrue(related().contains("Alias GD3 Change Clear"), related());
			link("Change");
			// Narrowing the search to GD2 leaves one row, so the second box now stands for GD2.
			findByDocumentId("GD2");
			app.submit(Map.of(boxes().get(1), "on"), "Set alias");
			assertTrue(related().contains("Alias GD2 Change Clear"), related());
			assertEquals("GD2", query("SELECT a.DOCUMENTID FROM CONTENT c JOIN CONTENT a ON c.ALIASID = a.RECORDID WHERE c.DOCUMENTID = 'GD1'"));
			link("Clear");
			assertTrue(related().contains("Alias Set alias"), related());
			// After clearing, ALIASID is SQL NULL, which query renders as "null".
			assertEquals("null", query("SELECT ALIASID FROM CONTENT WHERE DOCUMENTID = 'GD1'"));
		}
	}

	/** Content 14: case links added (empty number refused), an existing case reused by a second record, assigned, and deleted. */
	@Test
	public void caseLinks() throws Exception {
		try (WebAppTestSupport a = new WebAppTestSupport()) {
			app = a;
			firstRunAndLogIn();
			channelWithRecord();
			app.follow("Add");
			app.submit(Map.of("Title", "Install guide"), "Save");

			openRecord("GD1");
			app.follow("Add case link");
			// An empty case number is refused even with a description.
			app.submit(Map.of("Case number", "", "Description", "x"), "Add");
			assertTrue(app.text().contains("Case links Enter a case number."), app.text());
			app.submit(Map.of("Case number", "C-100", "Description", "Printer jam"), "Add");
			app.submit(Map.of("Case number", "C-200", "Description", "Login fails"), "Add");
			assertTrue(app.text().contains("C-100 Printer jam Assign | Delete C-200 Login fails Assign | Delete"), app.text());
			// Assigning the first case leads to the record's page titled "Review: Guides".
			app.submit(Map.of(boxes().get(0), "on"), "Assign selected");
			assertTrue(app.text().contains("Review: Guides"), app.text());

			openRecord("GD2");
			app.follow("Add case link");
			// Reusing C-100 with an empty description links the existing case, so its description
			// stays "Printer jam". The join then shows three links: C-100 to GD1 and GD2, and
			// C-200 to GD1.
			app.submit(Map.of("Case number", "C-100", "Description", ""), "Add");
			assertTrue(app.text().contains("C-100 Printer jam Assign | Delete New case"), app.text());
			assertEquals("C-100|GD1;C-100|GD2;C-200|GD1", query("SELECT l.CASEVALUE, c.DOCUMENTID FROM CASELINKCONTENT j JOIN CASELINK l ON j.CASELINKID = l.RECORDID"
					+ " JOIN CONTENT c ON j.CONTENTID = c.RECORDID ORDER BY 1, 2"));

			// deleting the last link of a case deletes the case; a case still linked elsewhere stays
			openRecord("GD1");
			app.follow("Add case link");
			// The last "Delete" link on the page belongs to C-200, which only GD1 links, so that
			// case row goes too.
			link("Delete");
			assertTrue(app.text().contains("C-100 Printer jam Assign | Delete New case"), app.text());
			// Removes GD1's link to C-100; the CASELINK row stays because GD2 still links it.
			app.follow("Delete");
			assertTrue(app.text().contains("Description New case"), app.text());
			assertEquals("C-100|GD2", query("SELECT l.CASEVALUE, c.DOCUMENTID FROM CASELINKCONTENT j JOIN CASELINK l ON j.CASELINKID = l.RECORDID"
					+ " JOIN CONTENT c ON j.CONTENTID = c.RECORDID"));
			assertEquals("C-100", query("SELECT CASEVALUE FROM CASELINK"));
		}
	}

	/** Content 17: a record rated on the rating form attached to its channel on the channel's page. */
	@Test
	public void rateContent() throws Exception {
		try (WebAppTestSupport a = new WebAppTestSupport()) {
			app = a;
			firstRunAndLogIn();
			channelWithRecord();
			addBob();
			app.follow("Feedback");
			// The lazy .*? takes the first "Add" link after the Ratings heading on the Feedback
			// page.
			Matcher add = Pattern.compile("(?s)<b>Ratings</b>.*?<a href=\"([^\"]*)\">Add</a>").matcher(app.page());
			assertTrue(add.find(), app.page());
			app.get(add.group(1).replace("&amp;", "&"));
			app.submit(Map.of("Name", "Helpfulness", "Reference key", "HELPFUL", "Question", "Was this helpful?", "Type", "Five stars"), "Save");
			app.follow("Repository");
			app.follow("Content channels");
			link("Guides");
			// Attaching the survey stores its record ID in CONTENTCHANNEL.RATINGID, which the join
			// checks.
			app.submit(Map.of("Ratings", "Helpfulness"), "Save");
			assertEquals("HELPFUL", query("SELECT s.REFERENCEKEY FROM CONTENTCHANNEL c JOIN SURVEY s ON c.RATINGID = s.RECORDID WHERE c.REFERENCEKEY = 'GUIDES'"));
			// the owner may not rate: bob owns GD1, ada rates it
			logIn();
			openRecord("GD1");
			app.follow("Change owner");
			app.submit(Map.of(selectName("New owner"), "Baker Bob"), "Save");
			app.follow("Rate");
			// Submitting with no answer is refused with "Answer the required questions."
			app.press("Submit");
			assertTrue(app.text().contains("Answer the required questions."), app.text());
			Matcher star = Pattern.compile("<input type=\"radio\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(app.page());
			// Four finds leave the matcher on the fourth radio button, whose name and value are
			// submitted as the answer.
			for (int i = 0; i < 4; i++) {
				assertTrue(star.find(), app.page());
			}
			app.submit(Map.of(star.group(1), star.group(2)), "Submit");
			assertTrue(app.text().contains("Thank you Your rating was saved."), app.text());
			// The result row ties the survey, GD1 and the rating user together.
			assertEquals("HELPFUL|GD1|ada", query("SELECT s.REFERENCEKEY, c.DOCUMENTID, u.LOGIN FROM SURVEYRESULTS r JOIN SURVEY s ON r.SURVEYID = s.RECORDID"
					+ " JOIN CONTENT c ON r.CONTENTID = c.RECORDID JOIN USERINFORMATION u ON r.USERID = u.RECORDID"));
		}
	}

	/** Content 19: a user subscribed to a channel and to a document (empty name and a missing document refused); the subscription mail job mails the change. */
	@Test
	public void subscriptionsAndTheirMail() throws Exception {
		// Port 0 lets the operating system pick a free port, read back below with
		// getSmtp().getPort(). The server starts before the try, so the finally stops it even if
		// the web application fails.
		com.icegreen.greenmail.util.GreenMail mail = new com.icegreen.greenmail.util.GreenMail(
				new com.icegreen.greenmail.util.ServerSetup(0, "127.0.0.1", com.icegreen.greenmail.util.ServerSetup.PROTOCOL_SMTP));
		mail.start();
		try (WebAppTestSupport a = new WebAppTestSupport()) {
			app = a;
			firstRunAndLogIn();
			app.follow("Tools");
			app.follow("Configuration", 1);
			// The SMTP settings page is reached through its navigation-bar link, unescaped like
			// the hrefs in link.
			Matcher smtp = Pattern.compile("<li><a href=\"([^\"]*)\"><span class=\"navBarItem\">E-mail \\(SMTP\\)</span>").matcher(app.page());
			assertTrue(smtp.find(), app.page());
			app.get(smtp.group(1).replace("&amp;", "&"));
			app.press("Override");
			// Points the application's outgoing mail at the local GreenMail server.
			app.submit(Map.of("Administrator e-mail", "ops@example.com", "SMTP host", "127.0.0.1:" + mail.getSmtp().getPort()), "Save");
			channelWithRecord();
			addBob();
			// addBob leaves the new user's page open, so these subscriptions belong to the second
			// administrator, as the assertion shows.
			app.follow("Subscriptions");
			app.press("Add subscription");
			// The Type select's generated name is read once and reused on the later subscription
			// forms.
			String type = selectName("<tr><td>Type</td><td>");
			app.submit(Map.of("Name", "", type, "Channel"), "Save");
			assertTrue(app.text().contains("Enter a name."), app.text());
			// "Choose" moves to a second step where the channel, and for a document the ID, are
			// given.
			app.submit(Map.of("Name", "Guides news", type, "Channel"), "Choose");
			app.submit(Map.of("Channel", "Guides"), "Save");
			assertTrue(app.text().contains("Subscriptions of Bob Baker: 1 Bob Baker Name Type Status Modified Guides news Channel Active"), app.text());
			app.press("Add subscription");
			app.submit(Map.of("Name", "Setup guide", type, "Document"), "Choose");
			// GD9 matches no record, so the save is refused.
			app.submit(Map.of("Channel", "Guides", "Document ID", "GD9"), "Save");
			assertTrue(app.text().contains("No document has this ID."), app.text());
			app.submit(Map.of("Document ID", "GD1"), "Save");
			assertTrue(app.text().contains("Subscriptions of Bob Baker: 2"), app.text());
			// an edit looks up a changed document ID
			link("Setup guide");
			app.submit(Map.of("Document ID", "GD9"), "Save");
			assertTrue(app.text().contains("No document has this ID."), app.text());
			app.submit(Map.of("Document ID", "GD1"), "Save");
			assertTrue(app.text().contains("Subscriptions of Bob Baker: 2"), app.text());
			// The rows show SUBSCRIPTIONTYPE 1 for the channel and 2 for the document
			// subscription.
			assertEquals("Guides news|1;Setup guide|2", query("SELECT NAME, SUBSCRIPTIONTYPE FROM SUBSCRIPTION ORDER BY NAME"));

			// the record is published: the repository's "immediately" subscription job (first run a minute after the
			// repository was made) mails bob
			openRecord("GD1");
			app.press("Create version and publish");
			// Waits up to 120000 ms for at least two messages; false on timeout fails the test.
			assertTrue(mail.waitForIncomingEmail(120000, 2), "no subscription mail");
			StringBuilder got = new StringBuilder();
			// Collects the first recipient, subject and body of every message, used as the failure
			// text and for the checks below.
			for (jakarta.mail.internet.MimeMessage m : mail.getReceivedMessages()) {
				got.append(m.getAllRecipients()[0]).append(": ").append(m.getSubject()).append(" / ").append(com.icegreen.greenmail.util.GreenMailUtil.getBody(m)).append("\n");
			}
			// The check runs over all messages together, so the user, the subscription name and
			// GD1 may come from different messages.
			assertTrue(got.toString().contains("bob@example.com") && got.toString().contains("Guides news") && got.toString().contains("GD1"), got.toString());
		} finally {
			mail.stop();
		}
	}

	/** Content 16: talkback messages of a record, in the message board's list and editor: two added (one a reply), edited, one deleted; the review page counts them. */
	@Test
	public void talkbackMessages() throws Exception {
		try (WebAppTestSupport a = new WebAppTestSupport()) {
			app = a;
			firstRunAndLogIn();
			channelWithRecord();
			// The link text carries the message count, here 0 for the new record.
			app.follow("Messages (0)");
			assertTrue(app.text().contains("Messages Document GD1 0.1 New message | Back"), app.text());
			app.follow("New message");
			app.submit(Map.of("Title", "Is this current?", "Message", "Asking."), "Save");
			app.press("Cancel");
			// The only message is the question, so the last "Reply" link replies to it.
			link("Reply");
			app.submit(Map.of("Title", "Yes", "Message", "Checked."), "Save");
			app.press("Cancel");
			// The last "Edit" link belongs to the reply, which is renamed "Yes, it is".
			link("Edit");
			app.submit(Map.of("Title", "Yes, it is"), "Save");
			assertTrue(app.text().matches("(?s).*Document GD1 0.1 - Is this current\\? \\(Ada Admin, [^)]*\\) Edit Reply Delete Yes, it is \\(Ada Admin, .*"), app.text());
			link("Back");
			app.follow("Messages (2)");
			// The last "Delete" link removes the reply, leaving one message, as "Messages (1)"
			// shows.
			link("Delete");
			link("Back");
			assertTrue(app.text().contains("Review: Guides") && app.text().contains("Messages (1)"), app.text());
		}
	}

	/** Content 23: global search and replace: found through the index, listed, exported, queued, started, stopped and restarted, summarised. */
	@Test
	public void globalSearchAndReplace() throws Exception {
		try (WebAppTestSupport a = new WebAppTestSupport()) {
			app = a;
			firstRunAndLogIn();
			channelWithRecord();
			app.press("Create version and publish");
			app.follow("Add");
			app.submit(Map.of("Title", "Install guide"), "Save");
			app.press("Create version and publish");

			app.follow("Tools");
			app.follow("Search and replace");
			// An empty search text is refused with "Enter the text to find."
			app.submit(Map.of("Find", "", "Replace with", "manual"), "Find");
			assertTrue(app.text().contains("Enter the text to find."), app.text());
			// the index is written in the background
			for (int i = 0; i < 20 && !app.text().contains("Documents found: 2"); i++) {
				Thread.sleep(500);
				app.follow("Tools");
				app.follow("Search and replace");
				app.submit(Map.of("Find", "guide", "Replace with", "manual"), "Find");
				app.awaitProgress();
			}
			assertTrue(app.text().contains("Documents found: 2"), app.text());
			// Each row shows the document ID, the channel, the locale and the live version 1.0.
			assertTrue(app.text().matches(".*GD\\d Guides English \\(United States\\) Live \\(1\\.0\\) GD\\d Guides.*"), app.text());
			app.press("Continue");
			assertTrue(app.text().contains("Replace \"guide\" with \"manual\" in 2 selected documents."), app.text());
			app.press("Export to Excel");
			app.awaitProgress();
			app.follow("Download spreadsheet");
			assertEquals(200, app.status());
			// A non-empty body without "<html" shows the download is a file, not an error page.
			assertTrue(app.page().length() > 0 && !app.page().contains("<html"), app.page());

			logIn();
			app.follow("Tools");
			app.follow("Search and replace");
			app.submit(Map.of("Find", "guide", "Replace with", "manual"), "Find");
			app.awaitProgress();
			app.press("Continue");
			// The new report starts as Stopped with 2 documents, before any replacement runs.
			app.press("Replace");
			assertTrue(app.text().contains("Reports found: 1"), app.text());
			assertTrue(app.text().contains("guide manual Stopped Ada Admin 2"), app.text());
			link("Start");
			link("Stop");
			assertTrue(app.text().contains("guide manual Stopped"), app.text());
			app.follow("guide");
			assertTrue(app.text().contains("Status Stopped"), app.text());
			// a stop takes effect after the document in hand: let that run end before starting again
			String replaced = "";
			for (int i = 0; i < 60; i++) {
				Thread.sleep(1000);
				String now = query("SELECT COUNT(*) FROM CONTENTTEXT WHERE XML LIKE '%manual%'");
				if (now.equals(replaced) && !now.equals("0")) {
					break;
				}
				replaced = now;
			}
			link("Start");
			// Waits at most 60 × 500 ms for both records' text to contain "manual"; the extra
			// second gives the report time to reach Completed.
			for (int i = 0; i < 60 && !query("SELECT COUNT(*) FROM CONTENTTEXT WHERE XML LIKE '%manual%'").equals("2"); i++) {
				Thread.sleep(500);
			}
			Thread.sleep(1000);
			app.follow("Tools");
			app.follow("Replace reports");
			assertTrue(app.text().contains("guide manual Completed Ada Admin 2"), app.text());
			app.follow("guide");
			assertTrue(app.text().contains("Status Completed") && app.text().contains("Documents selected 2 Documents pending 0 Documents updated 2"), app.text());
			// GD2's title "Install guide" became "Install manual" in its latest version.
			assertEquals("<GUIDES><TITLE>Install manual</TITLE></GUIDES>", query("SELECT XML FROM CONTENTTEXT WHERE DOCUMENTID = 'GD2' AND LATESTVERSION = 'Y'"));
			app.follow("Export to Excel");
			app.awaitProgress();
			app.follow("Download spreadsheet");
			assertEquals(200, app.status());
			assertTrue(app.page().length() > 0 && !app.page().contains("<html"), app.page());
		}
	}

	/**
	 * Content 20: the translation batch monitor made from the batches page (a history over the hourly cap refused) and given its
	 * directories by editing it; a batch made (no name refused), edited to approve (kept on a later edit), two records added,
	 * viewed, exported to the export directory, cancelled and deleted.
	 */
	@Test
	public void translationBatches() throws Exception {
		// The temporary folder holds the monitor's directories and is deleted in the finally,
		// whatever happens.
		java.io.File dirs = java.nio.file.Files.createTempDirectory("batches").toFile();
		try (WebAppTestSupport a = new WebAppTestSupport()) {
			app = a;
			firstRunAndLogIn();
			french();
			channelWithRecord();
			app.press("Create version and publish");
			app.follow("Add");
			app.submit(Map.of("Title", "FAQ"), "Save");
			app.press("Create version and publish");

			app.follow("Tools");
			app.follow("Translation batches");
			// The "Every" row holds a text input for the interval and a select for its unit; both
			// names are generated.
			Matcher every = Pattern.compile("<td>Every</td><td><input type=\"checkbox\"[^>]*/> <input type=\"text\" name=\"([^\"]*)\"[^>]*/> <select name=\"([^\"]*)\"").matcher(app.page());
			assertTrue(every.find(), app.page());
			// A HashMap copy is needed because Map.of is immutable and "Keep history (days)" is
			// put in later.
			Map<String, String> job = new java.util.HashMap<String, String>(Map.of("Job", "com.renrevia.services.batchjobs.ContentBatchMonitor",
					"Name", "Translation monitor", "Reference key", "TRANSMON", every.group(1), "1", every.group(2), "Hours"));
			app.submit(job, "Save");
			// Hourly jobs may keep history for at most 5 days, so the save without a valid value
			// is refused.
			assertTrue(app.text().contains("Keep history (days) (at most 5 for minutes or hours, 30 for days or weeks, 90 otherwise) Invalid value"), app.text());
			job.put("Keep history (days)", "3");
			app.submit(job, "Save");
			assertTrue(app.text().contains("Translation batches found: 0"), app.text());
			app.follow("Tools");
			app.follow("Batch jobs");
			app.follow("Translation monitor");
			String d = dirs.getAbsolutePath();
			// The parameters are joined with "+": the in, out, done and failed directories, then
			// an e-mail address.
			app.submit(Map.of("Parameters", d + "/in+" + d + "/out+" + d + "/done+" + d + "/failed+ada@example.com"), "Save");
			// A retention of 3 is kept, and the one-hour interval is stored as DELAY 60; the LIKE
			// checks the parameters were saved.
			assertEquals("3|60", query("SELECT RETENTION, DELAY FROM BATCHJOB WHERE REFERENCEKEY = 'TRANSMON' AND JOBPARAMETERS LIKE '%/out+%'"));

			app.follow("Translation batches");
			app.press("Add batch");
			Matcher fr = Pattern.compile("<input type=\"checkbox\" name=\"([^\"]*)\"[^>]*/> French \\(France\\)").matcher(app.page());
			assertTrue(fr.find(), app.page());
			app.submit(Map.of("Name", "", "Channel", "Guides"), "Save");
			// Both errors show at once: no name and no locale.
			assertTrue(app.text().contains("Enter a name.") && app.text().contains("Select at least one locale."), app.text());
			app.submit(Map.of("Name", "Spring", "Description", "French texts", "Channel", "Guides", fr.group(1), "on"), "Save");
			assertTrue(app.text().contains("French texts Guides French (France) 0 In process 0% Add documents | Cancel batch"), app.text());
			// edited to approve the imported records, then edited again and saved as it shows: approve stays
			app.follow("French texts");
			// Unchecking "Put into workflow" and checking "Approve" stores WORKFLOWRESOLUTION "A".
			app.submit(Map.of(box("Put into workflow"), "", box("Approve"), "on"), "Save");
			assertEquals("A", query("SELECT WORKFLOWRESOLUTION FROM CONTENTBATCHREQUEST"));
			app.follow("French texts");
			// Saving the edit form unchanged must keep "A", as the check below asserts.
			app.press("Save");
			assertEquals("A", query("SELECT WORKFLOWRESOLUTION FROM CONTENTBATCHREQUEST"), app.text());
			app.follow("Add documents");
			findByDocumentId("GD");
			// Both found records are added, so the batch shows 2 documents.
			app.submit(Map.of(boxes().get(0), "on", boxes().get(1), "on"), "Add to batch");
			assertTrue(app.text().contains("French texts Guides French (France) 2 In process 0% View | Add documents | Export | Cancel batch"), app.text());
			app.follow("View");
			assertTrue(app.text().contains("Documents found: 2"), app.text());
			app.followLast("Translation batches");
			link("Export");
			app.awaitProgress();
			assertTrue(app.text().contains("Summary Items 2 Errors 0 Skipped 0"), app.text());
			// The export writes a zip named after the batch, Spring, into the out directory.
			assertTrue(new java.io.File(dirs, "out/Spring.zip").isFile());
			app.followLast("Translation batches");
			assertTrue(app.text().contains("French texts Guides French (France) 2 Exported"), app.text());
			link("Cancel batch");
			// Cancelling sets the batch's STATUS to "C".
			assertEquals("Spring|C", query("SELECT NAME, STATUS FROM CONTENTBATCHREQUEST"));
			app.submit(Map.of(boxes().get(0), "on"), "Delete");
			assertTrue(app.text().contains("You are about to delete 1 record. Do you want to continue? Spring"), app.text());
			app.press("Delete");
			assertTrue(app.text().contains("Translation batches found: 0"), app.text());
			// Deleting the batch also deletes its CONTENTBATCHDOCUMENT rows: both counts are 0.
			assertEquals("0|0", query("SELECT (SELECT COUNT(*) FROM CONTENTBATCHREQUEST), (SELECT COUNT(*) FROM CONTENTBATCHDOCUMENT)"));
		} finally {
			org.apache.commons.io.FileUtils.deleteQuietly(dirs);
		}
	}

	/** Content 21 and 22: a channel's master records exported for translation to a zip (same source and target refused); that zip, translated, imported in two steps (no file refused; no notify field the import never reads). */
	@Test
	public void translationExportAndImport() throws Exception {
		try (WebAppTestSupport a = new WebAppTestSupport()) {
			app = a;
			firstRunAndLogIn();
			french();
			channelWithRecord();
			app.follow("Add");
			app.submit(Map.of("Title", "FAQ"), "Save");

			app.follow("Tools");
			app.follow("Export translations");
			// The same source and target locale is refused.
			app.submit(Map.of("Channel", "Guides", "Source locale", "English (United States)", "Target locale", "English (United States)"), "Export");
			assertTrue(app.text().contains("Select a target locale other than the so"), app.text());
			app.submit(Map.of("Channel", "Guides", "Source locale", "English (United States)", "Target locale", "French (France)", "exportRecords", "master"), "Export");
			app.awaitProgress();
			// Both master records are exported; the summary names the download
			// ACME_GUIDES_en_to_fr.
			assertTrue(app.text().contains("Summary Items 2 Errors 0 Skipped 0 ACME_GUIDES_en_to_fr"), app.text());
			// the zip: the channel folder, GD1's text translated in it
			app.follow("ACME_GUIDES_en_to_fr");
			assertEquals(200, app.status());
			// GD1 was never published, so one CONTENTTEXT row is expected, and its RECORDID names
			// GD1's files in the zip.
			String gd1 = query("SELECT RECORDID FROM CONTENTTEXT WHERE DOCUMENTID = 'GD1'");
			java.util.List<String> names = new java.util.ArrayList<String>();
			java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
			// Copies every entry into a new zip and replaces only GD1's XML with a French title,
			// standing in for a translated file.
			try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(app.bytes()));
					java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(bytes)) {
				for (java.util.zip.ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
					names.add(e.getName());
					byte[] content = in.readAllBytes();
					out.putNextEntry(new java.util.zip.ZipEntry(e.getName()));
					out.write(e.getName().endsWith(gd1 + ".xml") ? "<GUIDES><TITLE>Guide d'installation</TITLE></GUIDES>".getBytes("UTF-8") : content);
				}
			}
			// The zip holds a GUIDES folder with channel.properties, readme.txt and, per text
			// record, a folder with its .xml and .properties files.
			assertTrue(names.containsAll(java.util.List.of("GUIDES/channel.properties", "GUIDES/readme.txt", "GUIDES/" + gd1 + "/" + gd1 + ".xml",
					"GUIDES/" + gd1 + "/" + gd1 + ".properties")), names.toString());

			// Step one refuses no file
			logIn();
			app.follow("Tools");
			app.follow("Import translations");
			assertTrue(!app.text().contains("Mail me"), app.text());
			// "Next" with no file attached is refused with "Choose a file."
			app.press("Next");
			assertTrue(app.text().contains("Choose a file."), app.text());
			app.attach("File (zip)", "ACME_GUIDES_en_to_fr.zip", bytes.toByteArray());
			app.submit(Map.of(), "Next");
			assertTrue(app.text().contains("Translation import: owner Keep the current owners"), app.text());
			// "current" keeps the existing owners of the imported records.
			app.submit(Map.of("owner", "current"), "Import");
			app.awaitProgress();
			assertTrue(app.text().contains("Summary Items 2 Errors 0 Skipped 0"), app.text());
			// The import added a fr_FR text for GD1 holding the translated XML.
			assertEquals("<GUIDES><TITLE>Guide d'installation</TITLE></GUIDES>", query("SELECT XML FROM CONTENTTEXT WHERE DOCUMENTID = 'GD1' AND LOCALEID = 'fr_FR'"));
		}
	}

	/** Content 15: a record's metadata edited through its metadata schema, and its owner changed (no owner chosen is refused). */
	@Test
	public void metadataAndOwner() throws Exception {
		try (WebAppTestSupport a = new WebAppTestSupport()) {
			app = a;
			firstRunAndLogIn();
			channelWithRecord();
			addBob();
			logIn();
			openRecord("GD1");
			app.follow("Edit metadata");
			app.submit(Map.of("Audience", "Partners"), "Save");
			assertTrue(app.text().contains("Title Setup guide Audience Partners"), app.text());
			// Metadata is stored as XML in CONTENT.METADATAXML under a META root.
			assertEquals("<META><AUDIENCE>Partners</AUDIENCE></META>", query("SELECT METADATAXML FROM CONTENT WHERE DOCUMENTID = 'GD1'"));

			app.follow("Change owner");
			// The placeholder entry is refused with "Select a user."
			app.submit(Map.of(selectName("New owner"), "-- Select --"), "Save");
			assertTrue(app.text().contains("Select a user."), app.text());
			app.submit(Map.of(selectName("New owner"), "Baker Bob"), "Save");
			assertTrue(app.text().contains("Owner Bob Baker"), app.text());
			assertEquals("bob", query("SELECT u.LOGIN FROM CONTENT c JOIN USERINFORMATION u ON c.OWNERID = u.RECORDID WHERE c.DOCUMENTID = 'GD1'"));
		}
	}

	/** Content 18: replacement tokens listed, filtered, added (duplicate refused), edited, previewed, translated, deleted, and listed from XMLForm. */
	@Test
	public void replacementTokens() throws Exception {
		try (WebAppTestSupport a = new WebAppTestSupport()) {
			app = a;
			firstRunAndLogIn();
			// French is made active first so COMPANY can be translated into it later.
			french();
			logIn();

			tokenList();
			assertTrue(app.text().contains("Replacement tokens found: 0"), app.text());
			app.press("Add token");
			app.submit(Map.of("Name", "", "Text", "x"), "Save");
			assertTrue(app.text().contains("Enter a name."), app.text());
			// A token is rich text by default; the page text drops its tags, showing "Acme Inc".
			app.submit(Map.of("Name", "COMPANY", "Text", "<b>Acme</b> Inc"), "Save");
			assertTrue(app.text().contains("Name COMPANY Locale English (United States) Text Acme Inc"), app.text());
			tokenList();
			app.press("Add token");
			// Switching to text makes PHONE a plain text token, listed with type "Text".
			app.press("Switch to text");
			app.submit(Map.of("Name", "PHONE", "Text", "555-1234"), "Save");
			tokenList();
			app.press("Add token");
			// A second PHONE in the same locale is refused.
			app.submit(Map.of("Name", "PHONE", "Text", "dup"), "Save");
			assertTrue(app.text().contains("A token with this name already exists in English (United States)."), app.text());

			tokenList();
			assertTrue(app.text().contains("found: 2 COMPANY Acme Inc Rich text Ada Admin"), app.text());
			assertTrue(app.text().contains("PHONE 555-1234 Text Ada Admin"), app.text());
			// The select right after the first closing select tag is the filter's condition; "Name
			// contains" with "ONE" matches PHONE but not COMPANY, giving one result.
			app.submit(Map.of(selectName("</select>"), "Name contains", matchField(), "ONE"), "Filter");
			assertTrue(app.text().contains("found: 1 PHONE"), app.text());

			// preview, edit (empty text refused)
			app.follow("PHONE");
			app.press("Edit");
			// Empty replacement text is refused on edit.
			app.submit(Map.of("Text", ""), "Save");
			assertTrue(app.text().contains("Enter the replacement text."), app.text());
			app.submit(Map.of("Text", "555-9999"), "Save");
			assertTrue(app.text().contains("Name PHONE Locale English (United States) Text 555-9999"), app.text());

			// translate into French (empty text refused), then preview the English text
			tokenList();
			app.follow("COMPANY");
			app.submit(Map.of(selectName("Translate into"), "French (France)"), "Translate");
			// The rich text editor's field is named richTextTokenText; an empty value is refused
			// here too.
			app.submit(Map.of("richTextTokenText", ""), "Save");
			assertTrue(app.text().contains("Enter the replacement text."), app.text());
			app.submit(Map.of("richTextTokenText", "<i>Acme</i> SA"), "Save");
			tokenList();
			app.submit(Map.of(selectName("Locale"), "French (France)"), "Filter");
			assertTrue(app.text().contains("COMPANY Acme SA Rich text"), app.text());
			// One REPLACEMENTTOKENS row, COMPANY.EN_US, holds both locales' texts in
			// LOCALIZEDTOKENS.
			assertEquals("COMPANY.EN_US|en_US|<b>Acme</b> Inc;COMPANY.EN_US|fr_FR|<i>Acme</i> SA", query("SELECT t.TOKENNAME, lo.LOCALECODE, l.REPLACEMENTTEXT"
					+ " FROM LOCALIZEDTOKENS l JOIN REPLACEMENTTOKENS t ON l.TOKENOWNER = t.RECORDID JOIN LOCALE lo ON l.LOCALEID = lo.RECORDID"
					+ " WHERE t.TOKENNAME LIKE 'COMPANY%' ORDER BY lo.LOCALECODE"));

			// delete: nothing selected is refused; the confirmation lists the token
			tokenList();
			// Pressing Delete with nothing checked is refused.
			app.press("Delete");
			assertTrue(app.text().contains("Select the tokens to delete."), app.text());
			// Picks the checkbox in the row whose first link is PHONE.
			Matcher box = Pattern.compile("<input type=\"checkbox\" name=\"([^\"]*)\"[^>]*/></td>\\s*<td><a[^>]*>PHONE").matcher(app.page());
			assertTrue(box.find(), app.page());
			app.submit(Map.of(box.group(1), "on"), "Delete");
			assertTrue(app.text().contains("Delete the selected replacement tokens? PHONE"), app.text());
			app.press("Delete");
			assertTrue(app.text().contains("Replacement tokens found: 1 COMPANY"), app.text());
			assertEquals("COMPANY.EN_US", query("SELECT TOKENNAME FROM REPLACEMENTTOKENS"));

			// the token list from the record form
			app.follow("Repository");
			app.follow("Add content channel");
			app.submit(Map.of("Name", "News", "Reference key", "NEWS", "ID prefix", "NW"), "Save");
			app.follow("Schema");
			addAttribute("Body", "BODY", 0);
			logIn();
			app.follow("Content");
			app.follow("Add");
			// The record form links to the token list, which shows the token's text in the
			// record's locale.
			app.follow("Replacement tokens");
			// the link carries the record's locale code: the token's text in that locale shows
			assertTrue(app.text().contains("Replacement tokens found: 1 COMPANY Acme Inc Rich text Ada Admin"), app.text());

			// a record's review shows the token's text as markup (the field's own text escaped); the token opens for editing
			logIn();
			app.follow("Content");
			app.follow("Add");
			// "{{COMPANY}}" refers to the token, and "<now>" is plain field text.
			app.submit(Map.of("Body", "Call {{COMPANY}} <now>"), "Save");
			// The token is shown as its own markup inside a replacementtoken span, while the
			// field's "<now>" is escaped.
			assertTrue(app.page().contains("<span class=\"replacementtoken\"><b>Acme</b> Inc</span></a> &lt;now&gt;"), app.page());
			// The token's text is a link that opens the token's form with COMPANY filled in.
			app.follow("Acme Inc");
			assertTrue(app.text().contains("New replacement token") && app.page().contains("value=\"COMPANY\""), app.page());
		}
	}
}
