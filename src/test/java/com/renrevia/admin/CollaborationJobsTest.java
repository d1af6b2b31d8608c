/*
 * Drives the administration pages of the Feedback tab end to end through one shared web
 * application session and an in-process GreenMail SMTP server, then checks each outcome in
 * database rows read over JDBC or in received mail. The class keeps a single instance, so the app,
 * the mail server and every row made persist from test to test. Tests run in the order of their
 * Order values, not their order in the file, and later ones rely on boards, topics, filters,
 * views, newsletters and message board topics made by earlier ones. Navigation goes through small
 * regex helpers that find links, check boxes and field names in the last page, and rows flattens
 * query results into strings with columns joined by a bar.
 */
package com.renrevia.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The jobs of the Feedback tab, run from CollaborationHome and
 * CollaborationNavBar in one webapp as a browser runs them, each checked in the database (or the mail
 * received by the GreenMail SMTP server standing in for the mail host).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class CollaborationJobsTest {

	/**
	 * Shared by every test; created once in the setup and closed after the last test.
	 */
	private WebAppTestSupport app;
	/**
	 * Receives the mail the app sends once its SMTP host is pointed at this server in the
	 * newsletter test.
	 */
	private GreenMail mail;

	@BeforeAll
	public void firstRepositoryAndLogin() throws Exception {
		// Port 0 lets the server bind to a free port; the newsletter test reads it back with
		// getSmtp().getPort() when it sets the app's SMTP host.
		mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		app = new WebAppTestSupport();
		// The first page of a fresh app is the form that creates the first repository and its
		// administrator; the reference key and user name given here are the ones every later login
		// and query uses.
		app.get("/");
		app.submit(Map.of("Name", "Acme Support", "Reference key", "ACME", "Default locale", "English (United States)",
				"First name", "Ada", "Last name", "Admin", "E-mail", "ada@example.com", "User name", "ada",
				"Password", "Secret#2026x", "Retype password", "Secret#2026x"), null);
		// Logs in with the account just created in a new browser, and every test starts from this
		// logged-in session.
		app.newBrowser();
		app.get("/");
		app.submit(Map.of("User name", "ada", "Password", "Secret#2026x", "Repository", "ACME"), "Log in");
	}

	@AfterAll
	public void stop() throws Exception {
		// Guards the case where setup failed before the app was created.
		if (app != null) {
			app.close();
		}
		mail.stop();
	}

	/** Feedback tab, then the link of the navigation bar's section. */
	private void nav(String section, String link) throws Exception {
		// Starts from the Feedback tab so the lookup below searches the page that tab returns.
		app.follow("Feedback");
		// Lazy match from the bold section heading: for section Discussion boards and link List it
		// takes the first List link after that heading, not one under an earlier section.
		app.get(href("(?s)<b>" + Pattern.quote(section) + "</b>.*?<a href=\"([^\"]*)\">" + Pattern.quote(link) + "</a>"));
	}

	/** The first group of the pattern on the last page. */
	private String href(String regex) {
		// Always searches the page of the last request, so the pattern must match there.
		Matcher m = Pattern.compile(regex).matcher(app.page());
		// Fails with the whole page in the message, which shows what the page held instead.
		assertTrue(m.find(), "No " + regex + " on the page:\n" + app.page());
		// Links in the page escape the ampersands of their query strings, so &amp; is turned back
		// into & before the link is requested.
		return m.group(1).replace("&amp;", "&");
	}

	/** Follows the link named linkText in the table row that shows rowText. */
	private void followInRow(String rowText, String linkText) throws Exception {
		// The tempered part (?:(?!</tr>).)*? cannot cross the end of a row, so rowText and the
		// link must sit in the same tr; a Forums link in another board's row is never picked.
		app.get(href("(?s)<tr[^>]*>(?:(?!</tr>).)*?" + Pattern.quote(rowText) + "(?:(?!</tr>).)*?<a href=\"([^\"]*)\">" + Pattern.quote(linkText) + "</a>"));
	}

	/** The check box (name = value) of the table row that shows rowText, as a field to submit. */
	private Map<String, String> checkInRow(String rowText) {
		// Matches only rows whose first cell holds the check box, followed later in that same row
		// by rowText.
		Matcher m = Pattern.compile("(?s)<tr[^>]*>\\s*<td>\\s*<input type=\"checkbox\" name=\"([^\"]*)\" value=\"([^\"]*)\"/>(?:(?!</tr>).)*?"
				+ Pattern.quote(rowText)).matcher(app.page());
		assertTrue(m.find(), "No check box in the row of " + rowText + ":\n" + app.page());
		// A map of the box's name to its value, which submit sends as if the box were ticked.
		return Map.of(m.group(1), m.group(2));
	}

	/** The name of the first field of tag after the text on the last page. */
	private String fieldAfter(String text, String tag) {
		// Callers may add the following '<' to the text, as in 'Filter <', so only an occurrence
		// of the word directly followed by a tag counts.
		int at = app.page().indexOf(text);
		assertTrue(at >= 0, "No " + text + " on the page:\n" + app.page());
		Matcher m = Pattern.compile("<" + tag + "[^>]*name=\"([^\"]*)\"").matcher(app.page());
		// find(at) searches from the text's position, so the answer is the first such field after
		// it, not the first on the page.
		assertTrue(m.find(at), "No " + tag + " after " + text);
		return m.group(1);
	}

	private List<String> rows(String sql) throws Exception {
		List<String> result = new ArrayList<String>();
		// Each query gets its own connection from the app, closed with the result set once all
		// rows are read.
		try (Connection c = app.connection(); ResultSet rs = c.createStatement().executeQuery(sql)) {
			int columns = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= columns; i++) {
					// Columns are joined with '|' and a SQL NULL comes out as the text null, as
					// StringBuilder appends a null String that way; GENERAL, a title and a NULL
					// become GENERAL|Password reset (edited)|null.
					row.append(i > 1 ? "|" : "").append(rs.getString(i));
				}
				result.add(row.toString());
			}
		}
		return result;
	}

	/**
	 * Changes rows directly on a connection of its own, for states the tests set up without going
	 * through the pages.
	 */
	private void sql(String statement) throws Exception {
		try (Connection c = app.connection()) {
			c.createStatement().execute(statement);
		}
	}

	private void addBoard(String name, String key) throws Exception {
		nav("Discussion boards", "Add");
		// Saves a board with only name, key and locale; its ban days are left to the default,
		// which the first test expects to be 30.
		app.submit(Map.of("Name", name, "Reference key", key, "Locales", "English (United States)"), "Save");
	}

	/** Discussion boards → the board's forums. */
	private void forums(String board) throws Exception {
		nav("Discussion boards", "List");
		// Opens the board's forum list from the Forums link in that board's row.
		followInRow(board, "Forums");
	}

	@Test
	@Order(1)
	public void discussionBoardsAddEditDeleteRecompute() throws Exception {
		addBoard("Support Board", "SUPPORT");
		// A new board's list row shows its name with three zero counts.
		assertTrue(app.text().contains("Support Board 0 0 0"), app.text());
		// The key support differs from SUPPORT only in case and is still rejected, so board keys
		// compare without case.
		addBoard("Duplicate", "support");
		assertTrue(app.text().contains("This reference key is already used."), app.text());
		// Still on the error page, the same form is resubmitted with a new name and key and 7 ban
		// days; the ban field's name is found after the label Ban author for.
		app.submit(Map.of("Name", "Product Board", "Reference key", "PRODUCT", fieldAfter("Ban author for", "input"), "7"), "Save");
		addBoard("Temp Board", "TEMP");

		app.follow("Product Board");
		app.submit(Map.of("Name", "Product Board Renamed", fieldAfter("Ban author for", "input"), "14"), "Save");
		// Delete with no box ticked only shows the warning.
		app.press("Delete");
		assertTrue(app.text().contains("Select the discussion boards to delete."), app.text());
		// Ticks Temp Board and presses Delete; the next press of Delete carries out the deletion.
		app.submit(checkInRow("Temp Board"), "Delete");
		app.press("Delete");
		followInRow("Support Board", "Recompute statistics");
		// Two boards remain once Temp Board is gone.
		assertTrue(app.text().contains("Discussion Boards (2)"), app.text());
		// Ordered by key: the renamed board keeps the 14 ban days from its edit, the first board
		// has the default 30.
		assertEquals(List.of("PRODUCT|Product Board Renamed|14", "SUPPORT|Support Board|30"),
				rows("SELECT d.REFERENCEKEY, r.NAME, d.BANDAYS FROM DISCUSSIONBOARD d JOIN DISCUSSIONBOARDRESOURCE r ON r.DISCUSSIONID = d.RECORDID ORDER BY 1"));
	}

	@Test
	@Order(2)
	public void forumsWithSecurityOverrideAndRevert() throws Exception {
		forums("Support Board");
		app.press("Add forum");
		app.submit(Map.of("Name", "General", "Reference key", "GENERAL", "Description", "General questions"), "Save");
		app.press("Add forum");
		// Forum keys also compare without case: general clashes with GENERAL.
		app.submit(Map.of("Name", "Billing", "Reference key", "general"), "Save");
		assertTrue(app.text().contains("This reference key is already used."), app.text());
		app.submit(Map.of("Name", "Billing", "Reference key", "BILLING"), "Save");
		assertTrue(app.text().contains("Forums (2)"), app.text());

		app.follow("General");
		app.press("Override board security");
		app.press("Save");
		// OVERRIDE becomes Y once the forum takes its own security.
		assertEquals(List.of("Y"), rows("SELECT OVERRIDE FROM DBFORUM WHERE REFERENCEKEY = 'GENERAL'"));
		app.follow("General");
		app.press("Use board security");
		app.press("Save");
		// Switching back stores N again, and Billing was never changed.
		assertEquals(List.of("BILLING|N", "GENERAL|N"), rows("SELECT REFERENCEKEY, OVERRIDE FROM DBFORUM ORDER BY 1"));
	}

	@Test
	@Order(3)
	public void topicsAddEditCloseMovePublishModerate() throws Exception {
		forums("Support Board");
		followInRow("Billing", "Topics");
		app.press("Add topic");
		// Each of these saves fails on one field: an empty title first, then the placeholder
		// locale.
		app.submit(Map.of("Locale", "English (United States)", "Title", "", "Text", "I forgot my password."), "Save");
		assertTrue(app.text().contains("Enter a title."), app.text());
		app.submit(Map.of("Locale", "-- Select --", "Title", "Password reset", "Text", "I forgot my password."), "Save");
		assertTrue(app.text().contains("Select a locale."), app.text());
		app.submit(Map.of("Locale", "English (United States)", "Title", "Password reset", "Text", "I forgot my password."), "Save");
		// A saved topic starts open and published.
		assertTrue(app.text().contains("Status Open Published Yes"), app.text());
		app.press("Close topic");
		assertTrue(app.text().contains("Status Closed"), app.text());
		app.press("Open topic");
		app.press("Unpublish");
		assertTrue(app.text().contains("Published No"), app.text());
		app.press("Publish");
		app.press("Edit");
		app.submit(Map.of("Title", "Password reset (edited)"), "Save");
		app.press("Move");
		// redirectValue(1) is the second radio button of the redirect group; the move then leaves
		// a placeholder topic behind.
		app.submit(Map.of("Move to", "Support Board: General", "redirect", redirectValue(1)), "Save");
		// Ordered by date added: the moved topic, now in GENERAL with no redirect, then the newer
		// placeholder in BILLING titled This topic has moved, whose REDIRECTEDTOPICID points back
		// at it.
		assertEquals(List.of("GENERAL|Password reset (edited)|null", "BILLING|This topic has moved|Password reset (edited)"),
				rows("SELECT f.REFERENCEKEY, t.TITLE, (SELECT r.TITLE FROM DBTOPIC r WHERE r.RECORDID = t.REDIRECTEDTOPICID)"
						+ " FROM DBTOPIC t JOIN DBFORUM f ON f.RECORDID = t.FORUMID ORDER BY t.DATEADDED"));

		// a reader's abuse report on a board that takes them, and the moderation flag it raised
		sql("UPDATE DISCUSSIONBOARD SET ALLOWABUSE = 'Y' WHERE REFERENCEKEY = 'SUPPORT'");
		// One abuse report of TYPE 1 on the moved topic, written directly rather than through a
		// reader's page.
		sql("INSERT INTO DBABUSE(RECORDID, DATEADDED, TYPE, COMMENTS, TOPICID) SELECT 'ABUSE000000000000000000000000001', NOW(), 1, 'Spam link',"
				+ " RECORDID FROM DBTOPIC WHERE TITLE = 'Password reset (edited)'");
		// Raises the moderation flag by hand, so the topic is listed under Waiting for moderation.
		sql("UPDATE DBTOPIC SET MODERATE = 'Y' WHERE TITLE = 'Password reset (edited)'");
		// Logs in again in a new browser before the pages read the rows written above.
		app.newBrowser();
		app.get("/");
		app.submit(Map.of("User name", "ada", "Password", "Secret#2026x", "Repository", "ACME"), "Log in");
		forums("Support Board");
		followInRow("General", "Topics");
		// The filter select is found by name after its label; the flagged topic is then listed
		// with its author's name.
		app.submit(Map.of(fieldAfter("Filter <", "select"), "Waiting for moderation"), "Filter");
		assertTrue(app.text().contains("Password reset (edited) Ada Admin"), app.text());
		app.follow("Password reset (edited)");
		assertTrue(app.text().contains("Abuse reports 1"), app.text());
		// The report is listed as Active before moderation is cleared.
		app.follow("Abuse list");
		assertTrue(app.text().contains("Active"), app.text());
		app.press("Done");
		app.press("Clear moderation");
		// Clearing moderation brings the count of reports shown to 0.
		assertTrue(app.text().contains("Abuse reports 0"), app.text());
		// The report row stays: clearing sets MODERATE to N and changes the report's TYPE from 1
		// to 2.
		assertEquals(List.of("N|2"), rows("SELECT t.MODERATE, a.TYPE FROM DBTOPIC t JOIN DBABUSE a ON a.TOPICID = t.RECORDID"));
	}

	/** The value of the n-th radio button of the group "redirect" on the last page. */
	private String redirectValue(int n) {
		Matcher m = Pattern.compile("type=\"radio\" name=\"redirect\" value=\"([^\"]*)\"").matcher(app.page());
		// Loops n + 1 times so the match left in m is the n-th button counting from 0; n = 1 gives
		// the second.
		for (int i = 0; i <= n; i++) {
			assertTrue(m.find(), app.page());
		}
		return m.group(1);
	}

	@Test
	@Order(4)
	public void messagesAddReplyMarkPublishDelete() throws Exception {
		forums("Support Board");
		followInRow("General", "Topics");
		// Sets the filter to all topics so the topic is listed whatever its moderation state.
		app.submit(Map.of(fieldAfter("Filter <", "select"), "All topics"), "Filter");
		followInRow("Password reset (edited)", "Messages");
		app.press("Add message");
		// An empty title fails with the general correction message.
		app.submit(Map.of("Title", "", "Text", "Use the link."), "Save");
		assertTrue(app.text().contains("Please correct the fields marked below."), app.text());
		app.submit(Map.of("Title", "Try the reset link", "Text", "Use the Forgot password link."), "Save");
		// Marks and then clears the solved mark, then marks helpful, so the stored row ends with
		// HELPFULANSWER Y and SOLVEDANSWER N.
		app.press("Mark as solved answer");
		app.press("Clear answer mark");
		app.press("Mark as helpful");
		app.press("Unpublish");
		app.press("Publish");
		app.press("Back");
		followInRow("Try the reset link", "Reply");
		// Reply from the list opens a form that names the parent message.
		assertTrue(app.text().contains("Reply to: Try the reset link"), app.text());
		app.submit(Map.of("Title", "Re: reset", "Text", "That worked."), "Save");
		app.press("Back");
		app.submit(Map.of(), "Add message");
		app.submit(Map.of("Title", "Off topic", "Text", "Spam"), "Save");
		app.press("Back");
		// The third message is deleted, leaving Messages (2).
		app.submit(checkInRow("Off topic"), "Delete");
		app.press("Delete");
		assertTrue(app.text().contains("Messages (2)"), app.text());
		// Ordered by date added: the first message has no parent, so its parent title is null; the
		// reply's parent is the first message.
		assertEquals(List.of("Try the reset link|Y|Y|N|null", "Re: reset|Y|N|N|Try the reset link"),
				rows("SELECT m.TITLE, m.PUBLISHED, m.HELPFULANSWER, m.SOLVEDANSWER, p.TITLE FROM DBMESSAGE m LEFT JOIN DBMESSAGE p ON p.RECORDID = m.PARENTID"
						+ " ORDER BY m.DATEADDED"));

		// the board bans the author of the topic for its ban days (30)
		app.press("Back");
		// Opens the topic itself, whose author is the logged-in administrator.
		app.follow("Password reset (edited)");
		app.press("Ban author");
		assertTrue(app.text().contains("The author is banned until"), app.text());
		// BANUNTILDATE must lie more than 29 days ahead, which holds for 30 ban days however long
		// the test runs.
		assertEquals(List.of("Y|TRUE"), rows("SELECT BANNED, BANUNTILDATE > DATEADD('DAY', 29, NOW()) FROM USERINFORMATION WHERE LOGIN = 'ada'"));
	}

	@Test
	@Order(5)
	public void messageFiltersAddActivateReorderDelete() throws Exception {
		nav("Discussion boards", "List");
		followInRow("Support Board", "Message filters");
		app.press("Add custom filter");
		// Both required fields left empty give both messages at once.
		app.submit(Map.of("Name", "", "Class", ""), "Save");
		assertTrue(app.text().contains("Enter a name.") && app.text().contains("Enter the filter class."), app.text());
		app.submit(Map.of("Name", "Profanity", "Class", "com.acme.filters.ProfanityFilter"), "Save");
		app.press("Add custom filter");
		app.submit(Map.of("Name", "Links", "Class", "com.acme.filters.LinkFilter"), "Save");
		followInRow("Profanity", "Up");
		followInRow("Links", "Deactivate");
		// After Up on Profanity and deactivating Links, the table shows Links inactive with an
		// Activate link.
		assertTrue(app.text().contains("Links No Activate"), app.text());
		// Only filters tied to a board are read; Links ends with sort order 0 and inactive,
		// Profanity with 1 and still active.
		assertEquals(List.of("Links|0|N", "Profanity|1|Y"), rows("SELECT FILTERNAME, SORTORDER, ACTIVE FROM DBMESSAGEFILTER WHERE DISCUSSIONBOARDID IS NOT NULL ORDER BY SORTORDER"));
		app.submit(checkInRow("Links"), "Delete");
		// Confirms the deletion, leaving Profanity as the only board filter.
		app.press("Delete");
		assertEquals(List.of("Profanity"), rows("SELECT FILTERNAME FROM DBMESSAGEFILTER WHERE DISCUSSIONBOARDID IS NOT NULL"));
	}

	@Test
	@Order(6)
	public void messageBoardTopicAndMessage() throws Exception {
		nav("Discussion boards", "Add message board topic");
		// A message board topic is refused without a title.
		app.submit(Map.of("Reference key", "MB-WELCOME", "Title", ""), "Save");
		assertTrue(app.text().contains("Title is required."), app.text());
		app.submit(Map.of("Reference key", "MB-WELCOME", "Title", "Welcome"), "Save");
		assertTrue(app.text().contains("Message board Records found: 1 Topic Welcome"), app.text());
		followInRow("Welcome", "Messages");
		app.press("Add message");
		app.submit(Map.of("Title", "Hello everyone", "Message", "First post."), "Save");
		assertTrue(app.text().contains("Hello everyone (Ada Admin)"), app.text());
		// The topic and its message are stored as content with text XML; the query drops the
		// closing TALKBACK tag and everything from the AUTHOR element on, so only title and
		// message remain to compare, and gives the parent's identifier (Welcome for the message,
		// null for the topic).
		assertEquals(List.of("Welcome|null|<DISCUSSION><TOPIC_NAME>Welcome</TOPIC_NAME>", "Hello everyone|Welcome|<TALKBACK><TITLE>Hello everyone</TITLE><MESSAGE>First post.</MESSAGE>"),
				rows("SELECT t.INDEXMASTERIDENTIFIERS, (SELECT p.INDEXMASTERIDENTIFIERS FROM CONTENTTEXT p WHERE p.CONTENTID = c.PARENTID), REGEXP_REPLACE(t.XML, '(?s)<AUTHOR.*|</TALKBACK>', '')"
						+ " FROM CONTENT c JOIN CONTENTTEXT t ON t.CONTENTID = c.RECORDID ORDER BY t.DATEADDED"));
	}

	@Test
	@Order(12)
	public void messageBoardRepliesListedAsThread() throws Exception {
		nav("Discussion boards", "Add message board topic");
		app.submit(Map.of("Reference key", "MB-THREADS", "Title", "Threads", "Views", "Acme Support"), "Save");
		followInRow("Threads", "Messages");
		for (String title : List.of("First question", "Second question")) {
			app.press("Add message");
			app.submit(Map.of("Title", title, "Message", "Text of " + title), "Save");
			app.press("Cancel");
		}
		// Takes the first Reply link after the bold title First question, which answers that
		// message.
		app.get(href("(?s)First question</b>.*?<a href=\"([^\"]*)\">Reply</a>"));
		app.submit(Map.of("Title", "An answer", "Message", "Here it is."), "Save");
		app.press("Cancel");
		// Second question was posted before the reply, yet the reply must follow its parent
		// directly and come before Second question, so the list is threaded rather than ordered by
		// posting.
		assertTrue(app.text().matches("(?s).*First question \\(Ada Admin, .*?\\) Edit Reply Delete\\s*An answer \\(Ada Admin, .*?Second question.*"), app.text());
	}

	@Test
	@Order(13)
	public void defaultMessageFiltersAppliedToPostedMessage() throws Exception {
		nav("Discussion boards", "List");
		followInRow("Support Board", "Message filters");
		// Adds two built-in filters next to the custom Profanity filter left by the filters test.
		app.press("Add filter");
		app.submit(Map.of("Filter", "Hide e-mail addresses"), "Save");
		app.press("Add filter");
		assertTrue(app.text().contains("Filter Remove links Active"), app.text());
		app.submit(Map.of("Filter", "Remove links"), "Save");
		// Three filters: Profanity from the earlier test, listed first, then the two added here.
		assertTrue(app.text().contains("Message Filters (3) Filter Active Profanity Yes Deactivate | Up Hide e-mail addresses Yes"), app.text());
		forums("Support Board");
		followInRow("General", "Topics");
		followInRow("Password reset (edited)", "Messages");
		app.press("Add message");
		// The message is posted in the topic moved into General of the Support Board, whose active
		// filters apply when it is saved.
		app.submit(Map.of("Title", "Ask us", "Text", "Write to help@acme.example or see https://acme.example/reset"), "Save");
		// The stored body has the address and the link replaced, showing both added filters ran.
		assertEquals(List.of("Write to [e-mail address hidden] or see [link removed]"), rows("SELECT BODY FROM DBMESSAGE WHERE TITLE = 'Ask us'"));
	}

	@Test
	@Order(14)
	public void newsletterLogsListTheSends() throws Exception {
		nav("Newsletters", "List");
		app.follow("View Logs");
		// The log row comes from the send in the newsletter test, which runs before this one; it
		// shows date, time, name, subject, sender and Done.
		assertTrue(app.text().matches("(?s).*Newsletter logs \\d{4}-\\d\\d-\\d\\d [\\d:.]+ Weekly news Acme weekly news@example.com Done.*"), app.text());
	}

	@Test
	@Order(15)
	public void messageBoardMessageTranslatedThroughTheDelegate() throws Exception {
		for (String locale : List.of("fr_FR|French (France)", "de_DE|German (Germany)")) {
			// Each entry is a locale code and its description, split on '|'.
			String[] l = locale.split("\\|");
			// Copies the formats and encoding of en_US into the new locale, which is not made the
			// group default.
			sql("INSERT INTO LOCALE (RECORDID, DATEADDED, DATEMODIFIED, LOCALECODE, LOCALEDESC, LOCALEVALUE, TIMEFORMAT, TIMEFORMATDISPLAY, DATEFORMAT, DATEFORMATDISPLAY,"
					+ " ENCODING, ACTIVE, GROUPDEFAULT, RIGHT2LEFT, SPELLCHECKING) SELECT '" + l[0] + "', DATEADDED, DATEMODIFIED, '" + l[0] + "', '" + l[1] + "', 2,"
					+ " TIMEFORMAT, TIMEFORMATDISPLAY, DATEFORMAT, DATEFORMATDISPLAY, ENCODING, ACTIVE, 'N', RIGHT2LEFT, SPELLCHECKING FROM LOCALE WHERE RECORDID = 'en_US'");
			// Makes the locale available to the repository created in the setup.
			sql("INSERT INTO SITELOCALE (SITEID, LOCALEID) SELECT RECORDID, '" + l[0] + "' FROM SITE WHERE REFERENCEKEY = 'ACME'");
		}
		// Logs in again after the direct inserts, before the pages are used.
		app.newBrowser();
		app.get("/");
		app.submit(Map.of("User name", "ada", "Password", "Secret#2026x", "Repository", "ACME"), "Log in");
		nav("Discussion boards", "Message board topics");
		followInRow("Welcome", "Messages");
		app.press("Add message");
		app.submit(Map.of("Title", "Good morning", "Message", "Coffee is ready."), "Save");
		// Only French is translated; German gets no text.
		followInRow("French (France)", "Translate");
		app.press("Translate automatically");
		app.press("Save and publish");
		// One French text, version 1.0, published and based on en_US, with each field prefixed
		// [fr] by the automatic translation.
		assertEquals(List.of("fr_FR|1|0|Y|en_US|<TALKBACK><TITLE>[fr] Good morning</TITLE><MESSAGE>[fr] Coffee is ready.</MESSAGE></TALKBACK>"),
				rows("SELECT LOCALEID, MAJORVERSION, MINORVERSION, PUBLISHED, BASEDLOCALEID, XML FROM CONTENTTEXT WHERE LOCALEID = 'fr_FR'"));
	}

	@Test
	@Order(7)
	public void faqTopicAndQuestion() throws Exception {
		nav("FAQ", "Add FAQ topic");
		app.submit(Map.of("Reference key", "FAQ-PW", "Title", "Passwords"), "Save");
		assertTrue(app.text().contains("Topic Passwords Questions"), app.text());
		nav("FAQ", "Add FAQ topic");
		// FAQ topic keys compare without case too.
		app.submit(Map.of("Reference key", "faq-pw", "Title", "Again"), "Save");
		assertTrue(app.text().contains("Another topic already uses this reference key."), app.text());
		nav("FAQ", "List");
		followInRow("Passwords", "Questions");
		app.press("Add question");
		// The question is given the topic Passwords, so the unassigned list below stays empty.
		app.submit(Map.of("Topic", "Passwords", "Question", "How do I reset my password?", "Answer", "Use the Forgot password link."), "Save");
		nav("FAQ", "List");
		followInRow("Passwords", "Questions");
		assertTrue(app.text().contains("Records found: 1 Question Published Answered How do I reset my password?"), app.text());
		nav("FAQ", "List");
		app.follow("Unassigned questions");
		assertTrue(app.text().contains("Unassigned FAQ Questions Records found: 0"), app.text());
	}

	@Test
	@Order(8)
	public void surveysQuestionsAnswersAndUserForms() throws Exception {
		app.follow("Repository");
		// Adds the view Partners that the survey, user form and newsletter steps below use.
		app.get(href("(?s)<b>Views</b>.*?<a href=\"([^\"]*)\">Add</a>"));
		app.submit(Map.of("View Name", "Partners", "Reference key", "PARTNERS"), "Save");
		nav("Surveys", "Add");
		// The empty reference key fails the save; the privilege check box, the first one after the
		// Privileges heading, is ticked in the same submit.
		app.submit(Map.of("Name", "Customer satisfaction", "Reference key", "", href("(?s)<h3>Privileges</h3>.*?<input type=\"checkbox\" name=\"([^\"]*)\""), "on"), "Save");
		assertTrue(app.text().contains("Please correct the fields marked below."), app.text());
		// the privilege checked before the error is shown unchecked and saved so
		app.submit(Map.of("Name", "Customer satisfaction", "Reference key", "CSAT", "Views", "Partners"), "Save");
		assertTrue(app.text().contains("Survey: Customer satisfaction Type Survey Reference key CSAT Status Unlocked Owner Ada Admin"
				+ " Display from Open Display until Open"), app.text());
		// No role privilege row exists after the save.
		assertEquals(List.of("0"), rows("SELECT COUNT(*) FROM SECURITYROLESURVEYPRIVILEGE"));
		app.follow("Publish");
		// Publishing locks the survey and sets PUBLISHED to Y; unpublishing sets it back to N.
		assertTrue(app.text().contains("Status Locked"), app.text());
		assertEquals(List.of("Y"), rows("SELECT PUBLISHED FROM SURVEY"));
		app.follow("Unpublish");
		assertEquals(List.of("N"), rows("SELECT PUBLISHED FROM SURVEY"));
		nav("Surveys", "List");
		app.follow("Customer satisfaction");
		app.follow("Questions");
		app.press("Add question");
		app.submit(Map.of("Question", "How satisfied are you?", "Reference key", "Q1", "Type", "Radio buttons"), "Save");
		app.follow("Answers");
		app.press("Add answer");
		app.submit(Map.of("Answer", "Very satisfied", "Reference key", "VS", "Value", "5"), "Save");
		app.press("Add answer");
		// The answer key VS is already used within this question.
		app.submit(Map.of("Answer", "Unsatisfied", "Reference key", "VS", "Value", "1"), "Save");
		assertTrue(app.text().contains("This reference key is already used."), app.text());
		app.submit(Map.of("Answer", "Unsatisfied", "Reference key", "UNS", "Value", "1"), "Save");
		assertTrue(app.text().contains("Answers (2)"), app.text());
		nav("Surveys", "List");
		followInRow("Customer satisfaction", "Add response");
		// The response form must not hold an empty result detail paragraph.
		assertFalse(app.page().matches("(?s).*<div class=\"resultDetail\">\\s*<p></p>.*"), app.page());
		// The backreference \1 requires the next radio to share the first one's name, so the match
		// is the Very satisfied button of a group that has more answers.
		Matcher radio = Pattern.compile("<input type=\"radio\" name=\"([^\"]*)\" value=\"([^\"]*)\"/> Very satisfied<br>\\s*<input type=\"radio\" name=\"\\1\"")
				.matcher(app.page());
		assertTrue(radio.find(), app.page());
		// Submits that button's name and value, choosing Very satisfied.
		app.submit(Map.of(radio.group(1), radio.group(2)), "Save");
		assertTrue(app.text().contains("Responses (1)"), app.text());
		// The stored answer is VS with its value 5.
		assertEquals(List.of("VS|5"), rows("SELECT a.REFERENCEKEY, d.VALUE FROM SURVEYRESULTSDETAILS d JOIN SURVEYANSWER a ON a.RECORDID = d.ANSWERID"));
		nav("User forms", "Add");
		// CSAT is taken by the survey, so a user form can't reuse it: keys are checked across both
		// types.
		app.submit(Map.of("Name", "Contact us", "Reference key", "CSAT", "Type", "User form", "Views", "Partners"), "Save");
		assertTrue(app.text().contains("This reference key is already used."), app.text());
		app.submit(Map.of("Name", "Contact us", "Reference key", "CONTACT", "Type", "User form", "Views", "Acme Support"), "Save");
		// Ordered by key: the user form of type USERFORM in the setup's repository view, the
		// survey of type SURVEY in Partners.
		assertEquals(List.of("CONTACT|USERFORM|ACME", "CSAT|SURVEY|PARTNERS"), rows("SELECT s.REFERENCEKEY, l.SYSTEMVALUE, v.REFERENCEKEY FROM SURVEY s"
				+ " JOIN LOOKUPCODE l ON l.RECORDID = s.SURVEYTYPEID JOIN SITE v ON v.RECORDID = s.SITEID ORDER BY 1"));
		// Both answers belong to question Q1.
		assertEquals(List.of("Q1|UNS", "Q1|VS"), rows("SELECT q.REFERENCEKEY, a.REFERENCEKEY FROM SURVEYANSWER a JOIN SURVEYQUESTION q"
				+ " ON q.RECORDID = a.SURVEYQUESTIONID ORDER BY 2"));
	}

	@Test
	@Order(9)
	public void ratingsPredefinedAndCustom() throws Exception {
		nav("Ratings", "Add");
		app.submit(Map.of("Name", "Helpfulness", "Reference key", "HELPFUL", "Question", "Was this helpful?", "Type", "Five stars"), "Save");
		assertTrue(app.text().contains("Ratings (1) Helpfulness"), app.text());
		nav("Ratings", "Add");
		// Apply switches the form to the custom type before its fields are filled.
		app.submit(Map.of("Type", "Custom"), "Apply");
		app.submit(Map.of("Name", "Quality", "Reference key", "QUALITY", "Question", "How good?"), "Save");
		// Five stars stores RATINGTYPE 4 with five answers; a custom rating stores 0 and no
		// answers.
		assertEquals(List.of("HELPFUL|4|5", "QUALITY|0|0"), rows("SELECT s.REFERENCEKEY, s.RATINGTYPE, (SELECT COUNT(*) FROM SURVEYQUESTION q JOIN SURVEYANSWER a"
				+ " ON a.SURVEYQUESTIONID = q.RECORDID WHERE q.SURVEYID = s.RECORDID) FROM SURVEY s WHERE s.RATINGTYPE IS NOT NULL ORDER BY 1"));
	}

	@Test
	@Order(10)
	public void newsletterSentToSubscribersWithBodiesFromItsUrls() throws Exception {
		app.follow("Tools");
		app.follow("Configuration", 1);
		app.get(href("<li><a href=\"([^\"]*)\"><span class=\"navBarItem\">E-mail \\(SMTP\\)</span>"));
		// Overrides the SMTP settings and points the host at the GreenMail port.
		app.press("Override");
		app.submit(Map.of("Administrator e-mail", "ops@example.com", "SMTP host", "127.0.0.1:" + mail.getSmtp().getPort()), "Save");

		// Both newsletter bodies are fetched from this page of the app itself, so the HTML part of
		// the mail holds that page.
		String body = "http://localhost:" + app.port() + "/wa/repositoryInfo?site=ACME";
		nav("Newsletters", "Add");
		app.submit(Map.of("Newsletter Name", "Weekly news", "Reference key", "WEEKLY", "Subject", "Acme weekly", "From (e-mail)", "not-an-address",
				"Text body URL", body, "HTML body URL", body), "Save");
		// The invalid sender fails; the resubmit below fixes the sender and adds the view
		// Partners.
		assertTrue(app.text().contains("Enter a valid e-mail address."), app.text());
		app.submit(Map.of("From (e-mail)", "news@example.com", "Views", "Partners"), "Save");
		assertEquals(List.of("PARTNERS"), rows("SELECT v.REFERENCEKEY FROM NEWSLETTER n JOIN SITE v ON v.RECORDID = n.OWNERSITEID"));
		nav("Newsletters", "Add");
		app.submit(Map.of("Newsletter Name", "Partner digest", "Reference key", "WEEKLY", "Subject", "Digest", "From (e-mail)", "news@example.com",
				"Text body URL", body, "HTML body URL", body, "Views", "Partners"), "Save");
		// The key WEEKLY clashes with the first newsletter.
		assertTrue(app.text().contains("Another newsletter already uses this reference key."), app.text());
		nav("Newsletter forms", "Add");
		app.submit(Map.of("Name", "Newsletter signup", "Reference key", "SIGNUP", "Type", "Newsletter form", "Views", "Partners"), "Save");
		app.follow("Assign newsletters");
		// The multiple select is found by name and given Weekly news.
		app.submit(Map.of(href("<select name=\"([^\"]*)\" multiple"), "Weekly news"), "Save");
		assertTrue(app.text().contains("Newsletters Weekly news"), app.text());
		// a reader who signed up through the form
		sql("INSERT INTO SURVEYRESULTS(RECORDID, DATEADDED, SURVEYID, USERID, LOCALEID) SELECT 'RESULT00000000000000000000000001', NOW(), s.RECORDID, u.RECORDID,"
				+ " 'en_US' FROM SURVEY s, USERINFORMATION u WHERE s.REFERENCEKEY = 'SIGNUP' AND u.LOGIN = 'ada'");
		// Links that signup result to the newsletter WEEKLY, making the administrator's account a
		// subscriber.
		sql("INSERT INTO SURVEYRESULTSNEWSLETTER SELECT 'RESULT00000000000000000000000001', RECORDID FROM NEWSLETTER WHERE REFERENCEKEY = 'WEEKLY'");

		nav("Newsletters", "List");
		followInRow("Weekly news", "Send");
		// Sending runs in the background, so the test polls below.
		assertTrue(app.text().contains("The newsletter is being sent to its subscribers."), app.text());
		// Waits up to 100 × 100 ms, about 10 seconds, for two messages.
		for (int i = 0; i < 100 && mail.getReceivedMessages().length < 2; i++) {
			Thread.sleep(100);
		}
		// one copy for the sender (To) and one for the subscriber (Bcc)
		assertEquals(2, mail.getReceivedMessages().length);
		for (MimeMessage m : mail.getReceivedMessages()) {
			assertEquals("Acme weekly", m.getSubject());
			// Body part 1, the second part of the multipart, holds the HTML fetched from the body
			// URL.
			assertTrue(((MimeMultipart) m.getContent()).getBodyPart(1).getContent().toString().contains("<h2>Repository ACME</h2>"));
		}
		// DATELASTSENT is set after the mails go out; waits up to 50 × 100 ms, about 5 seconds,
		// for it.
		for (int i = 0; i < 50 && rows("SELECT DATELASTSENT FROM NEWSLETTER WHERE DATELASTSENT IS NOT NULL").isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(1, rows("SELECT DATELASTSENT FROM NEWSLETTER WHERE DATELASTSENT IS NOT NULL").size());
	}

	@Test
	@Order(11)
	public void recommendationsPerformedAsContentOrRejected() throws Exception {
		app.follow("Repository");
		app.follow("Add content channel");
		// ID prefix KB gives the first document of the channel the ID KB1.
		app.submit(Map.of("Name", "Knowledge base", "Reference key", "KB", "ID prefix", "KB"), "Save");
		nav("Recommendations", "Add");
		app.submit(Map.of("Title", "", "Priority", "High", "Channel", "Knowledge base", "Recommendation", "x"), "Save");
		// An empty title fails the save.
		assertTrue(app.text().contains("Enter a title."), app.text());
		app.submit(Map.of("Title", "Document the password reset", "Case number", "CASE-1", "Priority", "High", "Channel", "Knowledge base",
				"Recommendation", "Please write an article on resetting passwords.", "Views", "Acme Support"), "Save");
		nav("Recommendations", "Add");
		app.submit(Map.of("Title", "Duplicate request", "Case number", "CASE-2", "Priority", "Low", "Channel", "Knowledge base",
				"Recommendation", "Same as CASE-1", "Views", "Acme Support"), "Save");
		// The list row shows case number, title, priority, New status and the creator's login.
		assertTrue(app.text().contains("Recommendations (2)") && app.text().contains("CASE-2 Duplicate request Low New ada"), app.text());

		followInRow("Document the password reset", "Perform");
		// Performing opens the content editor for the chosen channel; saving creates document KB1.
		app.submit(Map.of(fieldAfter("Channel <", "select"), "Knowledge base"), "Create or edit content");
		app.submit(Map.of("Views", "Acme Support"), "Save");
		assertTrue(app.text().contains("Document ID KB1"), app.text());
		nav("Recommendations", "List");
		followInRow("Duplicate request", "Perform");
		// Rejecting picks a reason, then the next press confirms it.
		app.submit(Map.of(fieldAfter("Reject as", "select"), "Rejected: not valid"), "Reject");
		app.press("Reject Recommendation");
		assertTrue(app.text().contains("CASE-2 Duplicate request Low Rejected: not valid"), app.text());
		// Collects subject and first recipient of each received mail, the newsletter copies
		// included.
		List<String> sent = new ArrayList<String>();
		for (MimeMessage m : mail.getReceivedMessages()) {
			sent.add(m.getSubject() + " " + m.getAllRecipients()[0]);
		}
		assertTrue(sent.contains("Your recommendation was rejected: Duplicate request ada@example.com"), sent.toString());
		// Ordered by case: the performed recommendation has STATUS 6 and document KB1, the
		// rejected one STATUS 3 and no document; both record the administrator as completing user.
		assertEquals(List.of("CASE-1|6|KB1|ada", "CASE-2|3|null|ada"),
				rows("SELECT CASENUMBER, STATUS, DOCUMENTID, COMPLETEDUSERNAME FROM CONTENTRECOMMENDATION ORDER BY 1"));
		nav("Recommendations", "Find");
		// Only the performed one has status Completed, matching STATUS 6.
		app.submit(Map.of("Status", "Completed"), "Find");
		assertTrue(app.text().contains("Recommendations (1)") && app.text().contains("Document the password reset"), app.text());
	}
}
