/*
 * Drives the administration webapp over HTTP to check the Inbox tab's task actions, the task
 * portlet, task search, and a few template-only pages. One class-wide setup builds the repository
 * through its own forms, routes mail to a local GreenMail server and creates a second console
 * user. After that, each test creates its own tasks by saving messages, recommendations or
 * records, and then acts on them. Pages are read with regular expressions over the raw HTML.
 * Results are checked either against the page text or against the database through `scalar`, which
 * runs plain SQL on the webapp's connection.
 */
package com.renrevia.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The Inbox tab's task jobs on tasks raised by the jobs that raise them (an
 * unpublished discussion message, a recommendation, a record saved in a channel with a workflow), and the
 * pages no Java code opens that a template links where their own code shows the place. One webapp for the
 * class: the repository, a discussion topic, a channel with a one-step workflow and a second user are made
 * once; each test raises its own tasks.
 */
public class TaskJobsTest {

	/**
	 * Shared by every test and by the static helpers. Because the repository is never reset, tasks
	 * raised by one test stay visible to later ones, so counts are compared against the database
	 * rather than fixed numbers.
	 */
	private static WebAppTestSupport app;
	/**
	 * Port 0 with `dynamicPort()` lets GreenMail pick a free port, which the setup then reads back
	 * to configure the repository's SMTP host.
	 */
	private static GreenMail smtp;

	/**
	 * The steps depend on their order: first-run form, then login, SMTP override,
	 * board/forum/topic, channel with a Title attribute, then the workflow and its step, and only
	 * then attaching the workflow to the channel, so that records saved there get a task.
	 */
	@BeforeAll
	static void repositoryWithBoardChannelWorkflowAndUser() throws Exception {
		// The server must be running before the SMTP override is saved, so that task notifications
		// raised later reach it.
		smtp = new GreenMail(new ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		smtp.start();
		app = new WebAppTestSupport();
		// The first request on a fresh webapp shows the first-run form; it is submitted with no
		// named button.
		app.get("/");
		app.submit(Map.of("Name", "Acme Support", "Reference key", "ACME", "Default locale", "English (United States)",
				"First name", "Ada", "Last name", "Admin", "E-mail", "ada@example.com", "User name", "ada",
				"Password", "Secret#2026x", "Retype password", "Secret#2026x"), null);
		logIn();
		// task notifications go through the repository's SMTP server
		app.follow("Tools");
		app.followLast("Configuration");
		app.follow("E-mail (SMTP)");
		app.press("Override");
		// Host and port are combined into one field, using the port GreenMail actually bound.
		app.submit(Map.of("SMTP host", "localhost:" + smtp.getSmtp().getPort()), "Save");
		// a discussion board, a forum and a topic
		app.follow("Feedback");
		// `nav` picks the link inside the named side-menu section, because several sections offer
		// a link with the same text.
		nav("Discussion boards", "Add");
		app.submit(Map.of("Name", "Support board", "Reference key", "SUPPORT", "Locales", "English (United States)"), "Save");
		app.follow("Forums");
		app.press("Add forum");
		app.submit(Map.of("Name", "Printers", "Reference key", "PRINTERS"), "Save");
		app.follow("Topics");
		app.press("Add topic");
		app.submit(Map.of("Title", "Paper jam", "Text", "My printer jams."), "Save");
		// a channel with a required title, whose workflow has one step
		app.follow("Repository");
		app.follow("Add content channel");
		// The NW prefix is what the document IDs returned by `record` start with.
		app.submit(Map.of("Name", "News", "Reference key", "NEWS", "ID prefix", "NW"), "Save");
		app.follow("Schema");
		app.follow("Add attribute");
		app.submit(Map.of("Name", "Title", "Type", "Text field"), "Apply type");
		// The Title attribute is the only field that `record` fills in.
		app.submit(Map.of("Name", "Title", "Reference key", "TITLE"), "Save");
		nav("Workflows", "Add");
		app.submit(Map.of("Name", "Editorial review", "Reference key", "EDIT"), "Save");
		app.follow("Steps");
		app.follow("Add step");
		app.submit(Map.of("Name", "Edit check", "Reference key", "CHECK"), "Save");
		app.follow("Repository");
		app.follow("Content channels");
		app.follow("News");
		// Setting the channel's workflow makes each later save in News raise a workflow task at
		// the "Edit check" step.
		app.submit(Map.of("Workflow", "Editorial review"), "Save");
		// a second console user
		app.follow("Users");
		app.follow("Add user");
		// This second console user is the assignee in the assignment and portlet tests, and a user
		// choice in the search test.
		app.submit(Map.of("User name", "cara", "First name", "Cara", "Last name", "Cole", "E-mail", "cara@example.com", "Password",
				"Passw0rd#1x", "Retype password", "Passw0rd#1x", "Locale", "English (United States)", "Roles", "User", "Default view",
				"Acme Support"), null);
	}

	/** Each test starts logged in as the repository's administrator (a new session: the channels it may add to are read at login). */
	@BeforeEach
	void newSession() throws Exception {
		// A fresh browser per test, so no filters, selections or page state carry over from the
		// previous test.
		logIn();
	}

	@AfterAll
	static void stop() throws Exception {
		// The webapp is closed before the mail server stops.
		app.close();
		smtp.stop();
	}

	/**
	 * Raises one task of each kind (moderation, recommendation, workflow) and walks them through
	 * filtering, assigning, ignoring, restoring, closing and opening.
	 */
	@Test
	public void inboxListsRaisedTasksFiltersAssignsIgnoresRestoresClosesAndOpensThem() throws Exception {
		unpublishedMessage("Try another tray");
		recommendation("Printer drivers");
		String task = record("Toner recycling");
		app.follow("Inbox");
		// `row` strips option tags, so the selected priority is checked on the raw HTML of the row
		// from `rowMatching` instead.
		assertTrue(row("Try another tray").contains("Forum moderation") && row("Printer drivers").contains("Content recommendation")
				&& rowMatching("Printer drivers").group(1).contains("selected>High<") && row(task).contains("Workflow Edit check") && row(task).contains("New"), app.text());

		// filter the available tasks by type, then by channel
		app.follow("Forum moderation");
		assertTrue(app.text().contains("Try another tray") && !app.text().contains("Printer drivers"), app.text());
		assertTrue(app.page().contains("<img src=\"/resources/application/images/checkBoxOn.gif\" alt=\"\"/> Forum moderation"), app.page());
		app.press("Filter");
		assertTrue(app.text().contains("Try another tray") && !app.text().contains("Printer drivers"), app.text());
		// Following the link a second time clears the type filter before the channel filter is
		// applied.
		app.follow("Forum moderation");
		app.submit(Map.of(selectWith("News"), "News"), "Filter");
		// The trailing space after the document ID keeps it from matching a longer ID that starts
		// with the same characters, such as NW1 inside NW12.
		assertTrue(app.text().contains(task + " ") && !app.text().contains("Printer drivers"), app.text());
		// Posting the select's no-selection value removes the channel filter, so all the raised
		// tasks are listed again.
		app.submit(Map.of(selectWith("News"), "WONoSelectionString"), "Filter");

		// assign one, then two at once; unassign one
		rowLink("Try another tray", "Assign");
		// `rowBox` returns the first check box name in each row; both names go in one submit to
		// assign two tasks at once.
		app.submit(Map.of(rowBox("Printer drivers"), "on", rowBox(task + " "), "on"), "Assign selected");
		assertTrue(row("Try another tray").contains("Assigned") && row("Printer drivers").contains("Assigned") && row(task + " ").contains("Assigned"),
				app.text());
		// a checked filter of the assigned tasks stays applied when the skills selector is toggled
		app.follow("High");
		app.press("Skills");
		assertTrue(app.text().contains("Printer drivers") && !app.text().contains("Try another tray"), app.text());
		app.follow("High");
		app.submit(Map.of(rowBox(task + " "), "on"), "Unassign");
		assertTrue(row(task + " ").contains("Unassigned"), app.text());

		// ignore a task: it leaves the open list and is restored from the closed ones; close another
		rowLink("Printer drivers", "Ignore");
		assertTrue(!app.text().contains("Printer drivers"), app.text());
		app.submit(Map.of(selectWith("Closed"), "Closed"), "Filter");
		assertTrue(row("Printer drivers").contains("Ignored"), app.text());
		rowLink("Printer drivers", "Restore");
		// Restoring returns the task to the status it had before it was ignored, which was
		// Assigned.
		assertTrue(row("Printer drivers").contains("Assigned"), app.text());
		app.submit(Map.of(rowBox("Printer drivers"), "on"), "Close");
		// The status column is compared with the number stored after Close.
		assertEquals("4", scalar("SELECT STATUS FROM TASK WHERE TASKNAME = 'Printer drivers'"));

		// opening a task goes through TaskHandler to the page of its record
		rowLink("Try another tray", "Open");
		assertTrue(app.text().contains("Task: Forum moderation") && app.text().contains("Text of Try another tray"), app.text());
		app.follow("Inbox");
		rowLink(task + " ", "Open");
		assertTrue(app.text().contains("Task: Workflow") && app.text().contains("Toner recycling"), app.text());
		recommendation("Scanner setup");
		app.follow("Inbox");
		rowLink("Scanner setup", "Open");
		assertTrue(app.text().contains("Recommendation: Scanner setup") && app.text().contains("Task: Content recommendation"), app.text());
		// Saving content from a recommendation task completes both the task and the
		// recommendation; the two status codes asserted below are the ones the database holds
		// afterwards.
		app.press("Create or edit content");
		app.submit(Map.of("Title", "Scanner setup guide"), "Save");
		assertEquals("4", scalar("SELECT t.STATUS FROM TASK t JOIN CONTENTRECOMMENDATION r ON r.RECORDID = t.RECOMMENDATIONID WHERE r.TITLE = 'Scanner setup'"));
		assertEquals("6", scalar("SELECT STATUS FROM CONTENTRECOMMENDATION WHERE TITLE = 'Scanner setup'"));
		// The checked-box image used by the filter links must be served by the webapp as a
		// resource.
		app.get("/resources/application/images/checkBoxOn.gif");
		assertEquals(200, app.status());
	}

	/**
	 * An empty user choice fails validation first; then two assignments are made, and the history
	 * row count covers them plus one more row.
	 */
	@Test
	public void historyAndAssignmentWithUserPriorityAndComment() throws Exception {
		String task = record("Duplex printing");
		app.follow("Inbox");
		rowLink(task + " ", "Assign to...");
		app.submit(Map.of("User", "-- Select --", "Priority", "None"), "Assign");
		assertTrue(app.text().contains("Please correct the fields marked below."), app.text());
		app.submit(Map.of("User", "Cara Cole", "Priority", "Medium", "Comment", "Please check the duplex notes"), "Assign");
		// Restricts the task list to the assignee so the task's row and its History link can be
		// found.
		app.submit(Map.of(selectWith("Cole Cara"), "Cole Cara"), "User");
		rowLink(task + " ", "History");
		assertTrue(app.text().contains("Assigned Medium Cara Cole Ada Admin Please check the duplex notes"), app.text());
		app.follow("Modify Assignment");
		app.submit(Map.of("User", "Ada Admin", "Priority", "High", "Comment", "Taking it over"), "Assign");
		assertTrue(app.text().contains("Assigned High Ada Admin Ada Admin Taking it over"), app.text());
		// Three TASKSTATUS rows after two assignments: each assignment adds one row to the task's
		// history.
		assertEquals("3", scalar("SELECT COUNT(*) FROM TASKSTATUS s JOIN TASK t ON t.RECORDID = s.TASKID WHERE t.TASKNAME = '" + task + "'"));
	}

	/**
	 * Raises a moderation task, checks that its notification mail goes out, then drives the task
	 * portlet through assign, reassign, open and clear.
	 */
	@Test
	public void taskPortletAssignsToMeReassignsOpensAndClears() throws Exception {
		// GreenMail keeps the mails from earlier tests, so the count before this test is the
		// baseline.
		int mails = smtp.getReceivedMessages().length;
		unpublishedMessage("Clean the rollers");
		// the moderators are told of the new task
		assertTrue(smtp.waitForIncomingEmail(5000, mails + 1));
		boolean toAda = false;
		// Only the messages received after the baseline are checked, for one whose first recipient
		// is the administrator's address.
		for (int i = mails; i < smtp.getReceivedMessages().length; i++) {
			toAda |= "ada@example.com".equals(smtp.getReceivedMessages()[i].getAllRecipients()[0].toString());
		}
		assertTrue(toAda);
		assertTrue(portlet().contains("Task: Forum moderation Status New Assigned to Unassigned"), app.page());
		portletLink("Assign to me");
		assertTrue(portlet().contains("Status Assigned Assigned to Ada Admin"), portlet());
		portletLink("Reassign");
		app.submit(Map.of("User", "Cara Cole", "Comment", "For Cara"), "Assign");
		assertTrue(portlet().contains("Assigned to Cara Cole") && portlet().contains("For Cara"), portlet());
		portletLink("Open");
		assertTrue(app.text().contains("Clean the rollers Forum moderation Date Status"), app.text());
		app.follow("Back");
		portletLink("Clear");
		// Clearing removes the portlet from the page altogether.
		assertTrue(!app.page().contains("taskPortlet"), app.page());
		// The task's status and the message's moderation flag are read together as one string,
		// such as "4 N".
		assertEquals("4 N", scalar("SELECT t.STATUS || ' ' || m.MODERATE FROM TASK t JOIN DBMESSAGE m ON m.RECORDID = t.MESSAGEID WHERE m.TITLE = 'Clean the rollers'"));
	}

	/**
	 * Searches workflow tasks twice, as the administrator and as the second user, comparing each
	 * found count with a database count.
	 */
	@Test
	public void taskSearchAndItsResults() throws Exception {
		record("Paper sizes");
		String task = record("Ink levels");
		app.follow("Inbox");
		app.follow("Find tasks");
		// A HashMap so the second search can change the user select; the selects are addressed by
		// position, and the other boxes and the Unassigned field are posted empty.
		Map<String, String> search = new HashMap<String, String>(Map.of(box("Workflow"), "on", box("Translation"), "", box("Low"), "",
				field("Unassigned"), "", select(0), "0", select(1), "0"));
		app.submit(search, "Search");
		assertTrue(app.text().matches(".*Tasks Found \\((\\d+)\\).*") && app.text().contains("Workflow") && app.text().contains("New, Unassigned"),
				app.text());
		// Takes the number in "Tasks Found (n)" from the normalized page text.
		int found = Integer.parseInt(app.text().replaceAll(".*Tasks Found \\((\\d+)\\).*", "$1"));
		// Counted from the database, because tasks from other tests in this class also match the
		// search.
		assertEquals(scalar("SELECT COUNT(*) FROM TASK WHERE ENTITYNAME = 'WorkflowTask' AND STATUS < 3"), String.valueOf(found));
		app.follow(task);
		assertTrue(app.text().contains(task + " Workflow Date Status"), app.text());
		app.follow("Back");
		app.follow("New search");
		assertTrue(app.text().contains("Find tasks"), app.text());
		// available to a console user of the repository (no administrator): its unassigned tasks
		search.put(select(1), "Cara Cole");
		app.submit(search, "Search");
		assertEquals(scalar("SELECT COUNT(*) FROM TASK WHERE ENTITYNAME = 'WorkflowTask' AND STATUS < 3 AND USERASSIGNEDID IS NULL"),
				app.text().replaceAll(".*Tasks Found \\((\\d+)\\).*", "$1"), app.text());
	}

	/**
	 * Locks a new user through failed logins, opens the resulting task from the Inbox, and checks
	 * that changing the user's status completes the task.
	 */
	@Test
	public void inactiveAccountTaskOpensTheLockedUsersAndIsClearedByActivation() throws Exception {
		app.follow("Users");
		app.follow("Add user");
		Map<String, String> dave = new HashMap<String, String>(Map.of("User name", "dave", "First name", "Dave", "Last name", "Dunn", "E-mail",
				"dave@example.com", "Password", "Passw0rd#1x", "Retype password", "Passw0rd#1x", "Locale", "English (United States)", "Roles",
				"User", "Default view", "Acme Support"));
		// The translation test adds a second locale; if it has already run, the user form asks for
		// working locales as well.
		if (app.page().contains("<td>Working locales</td>")) {
			dave.put("Working locales", "English (United States)"); // asked for once the repository has a second locale
		}
		app.submit(dave, null);
		// A new browser, so the failed logins run outside the administrator's session.
		app.newBrowser();
		app.get("/");
		// Tries at most ten wrong passwords, stopping as soon as the lock message appears.
		for (int i = 0; i < 10 && !app.text().contains("Your account is locked."); i++) {
			app.submit(Map.of("User name", "dave", "Password", "wrong" + i, "Repository", "ACME"), "Log in");
		}
		assertTrue(app.text().contains("Your account is locked."), app.text());
		logIn();
		app.follow("Inbox");
		assertTrue(row("dave").contains("Inactive account"), app.text());
		rowLink("dave", "Open");
		assertTrue(app.text().contains("Locked Users (1)") && row("dave").contains("Locked"), app.text());
		rowLink("dave", "Change status");
		assertEquals("4", scalar("SELECT STATUS FROM TASK WHERE ENTITYNAME = 'InactiveAccountTask' AND TASKNAME = 'dave'"));
	}

	/**
	 * Adds an active French locale to the repository, saves a record, requests its translation,
	 * and completes the task by saving the translated title.
	 */
	@Test
	public void translationTaskOpensTheTranslationFormAndIsDoneWhenTheTranslationIsSaved() throws Exception {
		app.follow("Tools");
		app.follow("Add locale");
		app.submit(Map.of(select(0), "French (France)"), "Fill in");
		app.submit(Map.of("Active", "on"), "Save");
		app.follow("Repository");
		app.follow("Manage");
		app.follow("Edit");
		app.submit(Map.of("Supported locales", "French (France)"), "Save");
		String task = record("Paper trays");
		// Still on the saved record's page: ticking French requests the translation task.
		app.submit(Map.of(box("French (France)"), "on"), "Request translation of version 0.1");
		app.follow("Inbox");
		assertTrue(row(task + " French (France)").contains("Translation"), app.text());
		rowLink(task + " French (France)", "Open");
		assertTrue(app.text().contains("Task: Translation") && app.text().contains("Source Translation Title Paper trays"), app.text());
		// The translation form is the last form on the page; the first text input inside it is the
		// translated Title field.
		Matcher title = Pattern.compile("<input type=\"text\" name=\"([^\"]*)\"").matcher(app.page().substring(app.page().lastIndexOf("<form")));
		assertTrue(title.find(), app.page());
		app.submit(Map.of(title.group(1), "Bacs papier"), "Save");
		assertTrue(app.text().contains("Document ID " + task), app.text());
		assertEquals("4", scalar("SELECT STATUS FROM TASK WHERE ENTITYNAME = 'TranslationTask' AND TASKNAME = '" + task + "'"));
		// Saving the translation adds one text row for the document in fr_FR.
		assertEquals("1", scalar("SELECT COUNT(*) FROM CONTENTTEXT WHERE DOCUMENTID = '" + task + "' AND LOCALEID = 'fr_FR'"));
	}

	/**
	 * Opens pages that are reached only through links in templates, and checks each one's heading
	 * or text.
	 */
	@Test
	public void pagesReachedOnlyThroughTemplatesOpen() throws Exception {
		app.followLast("Configuration");
		assertTrue(app.text().contains("Configuration Add parameter"), app.text());
		app.follow("Add UI text");
		assertTrue(app.text().contains("UI text"), app.text());
		app.followLast("Data");
		assertTrue(app.page().contains("<h2>Data</h2>"), app.page());
		// the reports nav bar of a user form's responses opens the data form reports
		app.follow("Feedback");
		nav("User forms", "Add");
		app.submit(Map.of("Name", "Contact us", "Reference key", "CONTACT"), "Save");
		app.follow("Feedback");
		nav("User forms", "List");
		app.follow("Responses");
		app.follow("Data form reports");
		assertTrue(app.text().contains("Data Form Reports") && app.text().contains("Contact us Results"), app.text());
	}

	// helpers

	private static void logIn() throws Exception {
		app.newBrowser();
		app.get("/");
		app.submit(Map.of("User name", "ada", "Password", "Secret#2026x", "Repository", "ACME"), "Log in");
	}

	/** A message saved unpublished on the topic: it waits for moderation. */
	private static void unpublishedMessage(String title) throws Exception {
		app.follow("Feedback");
		nav("Discussion boards", "List");
		app.follow("Forums");
		app.follow("Topics");
		app.follow("Messages");
		app.press("Add message");
		app.submit(Map.of("Title", title, "Text", "Text of " + title, "Publish", ""), "Save");
	}

	private static void recommendation(String title) throws Exception {
		app.follow("Feedback");
		nav("Recommendations", "Add");
		// Choosing the channel first with Apply loads the form with its title, priority and text
		// fields.
		app.submit(Map.of("Channel", "News"), "Apply");
		app.submit(Map.of("Title", title, "Priority", "High", "Recommendation", "Please write about " + title), "Save");
	}

	/** A record saved in the News channel, whose workflow puts it in its first step; its task's name (the document ID). */
	private static String record(String title) throws Exception {
		app.follow("Content");
		app.follow("Add");
		app.submit(Map.of("Title", title), "Save");
		assertTrue(app.text().contains("Current step: Edit check"), app.text());
		return scalar("SELECT TASKNAME FROM TASK WHERE CONTENTTEXTID = (SELECT RECORDID FROM CONTENTTEXT WHERE XML LIKE '%>" + title + "<%')");
	}

	/** Follows the entry link of a side menu section. */
	private static void nav(String section, String link) throws Exception {
		// Dot-all mode with a lazy group keeps the search within one section, up to its first
		// closing div.
		Matcher block = Pattern.compile("(?s)<div class=\"navSection\"><b>" + Pattern.quote(section) + "</b>(.*?)</div>").matcher(app.page());
		assertTrue(block.find(), app.page());
		Matcher a = Pattern.compile("<a href=\"([^\"]*)\"[^>]*>" + Pattern.quote(link) + "</a>").matcher(block.group(1));
		assertTrue(a.find(), block.group(1));
		// Hrefs in the HTML carry escaped ampersands, which are unescaped before the request.
		app.get(a.group(1).replace("&amp;", "&"));
	}

	/**
	 * Returns the matcher positioned on the first row whose tag-stripped, whitespace-collapsed
	 * text contains the given text; if none does, it fails with the page text.
	 */
	private static Matcher rowMatching(String text) {
		Matcher m = Pattern.compile("(?s)<tr class=\"[^\"]*\">(.*?)</tr>").matcher(app.page());
		while (m.find()) {
			if (m.group(1).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").contains(text)) {
				return m;
			}
		}
		throw new AssertionError("No row " + text + ":\n" + app.text());
	}

	/** The text of the first table row containing text. */
	private static String row(String text) {
		// Option labels are removed first so the priority and status names offered by a select do
		// not show up in the row text.
		return rowMatching(text).group(1).replaceAll("<option[^>]*>[^<]*</option>", " ").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
	}

	private static void rowLink(String text, String link) throws Exception {
		// Matches only anchors whose single attribute is the href.
		Matcher a = Pattern.compile("<a href=\"([^\"]*)\">" + Pattern.quote(link) + "</a>").matcher(rowMatching(text).group(1));
		assertTrue(a.find(), row(text));
		app.get(a.group(1).replace("&amp;", "&"));
	}

	private static String rowBox(String text) {
		Matcher box = Pattern.compile("<input type=\"checkbox\" name=\"([^\"]*)\"").matcher(rowMatching(text).group(1));
		assertTrue(box.find(), row(text));
		return box.group(1);
	}

	/** The name of the n-th select of the page. */
	private static String select(int n) {
		// Calls find n+1 times, so n = 1 returns the second select; a page with fewer selects
		// fails the assertion.
		Matcher m = Pattern.compile("<select name=\"([^\"]*)\"").matcher(app.page());
		for (int i = 0; i <= n; i++) {
			assertTrue(m.find(), app.page());
		}
		return m.group(1);
	}

	/** The name of the first select of the page that offers the option. */
	private static String selectWith(String option) {
		// The tempered token keeps each match inside one select element, so an option from a later
		// select is never taken.
		Matcher m = Pattern.compile("(?s)<select name=\"([^\"]*)\"[^>]*>((?:(?!</select>).)*)</select>").matcher(app.page());
		while (m.find()) {
			if (m.group(2).contains(">" + option + "</option>")) {
				return m.group(1);
			}
		}
		throw new AssertionError("No select with " + option + ":\n" + app.page());
	}

	/** The check box followed by the label. */
	private static String box(String label) {
		// Expects the label to follow the self-closing input after a single space.
		Matcher m = Pattern.compile("<input type=\"checkbox\" name=\"([^\"]*)\"[^>]*/> " + Pattern.quote(label)).matcher(app.page());
		assertTrue(m.find(), app.page());
		return m.group(1);
	}

	/** The field in the row labelled label. */
	private static String field(String label) {
		// The input must be the first element in the cell after the label cell.
		Matcher m = Pattern.compile("<td>" + Pattern.quote(label) + "</td><td><input [^>]*name=\"([^\"]*)\"").matcher(app.page());
		assertTrue(m.find(), app.page());
		return m.group(1);
	}

	private static String portlet() {
		Matcher m = Pattern.compile("(?s)<div class=\"taskPortlet\">(.*?)</div>").matcher(app.page());
		// Returns an empty string when there is no portlet, so the assertions can still print it.
		return m.find() ? m.group(1).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim() : "";
	}

	private static void portletLink(String link) throws Exception {
		Matcher m = Pattern.compile("(?s)<div class=\"taskPortlet\">(.*?)</div>").matcher(app.page());
		assertTrue(m.find(), app.page());
		Matcher a = Pattern.compile("<a href=\"([^\"]*)\">" + Pattern.quote(link) + "</a>").matcher(m.group(1));
		assertTrue(a.find(), m.group(1));
		app.get(a.group(1).replace("&amp;", "&"));
	}

	private static String scalar(String sql) throws Exception {
		// Returns the first column of the first row as a string; the assertion fails if the query
		// returns no rows.
		try (Connection c = app.connection(); ResultSet rs = c.createStatement().executeQuery(sql)) {
			assertTrue(rs.next(), sql);
			return rs.getString(1);
		}
	}
}
