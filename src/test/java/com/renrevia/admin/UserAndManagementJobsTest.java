/*
 * Drives the Users and Tools tabs of the administration webapp as a browser would, on one
 * repository created by a first-run submit before all tests. Each test logs in on a fresh browser
 * and opens its tab. It then fills in forms whose field names are found by regular expressions
 * over the page, and checks the results against page text, files under `IM_HOME` or the database
 * through `row` and `sql`. The tests share the repository and run in no fixed order, so each one
 * uses its own logins, keys and names. A few steps change the database directly to set up cases
 * the forms cannot.
 */
package com.renrevia.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Users tab (console users, roles, user groups, work teams, passwords) and the Tools tab
 * (locales, batch jobs, ...), each driven as a browser drives it on one repository made by the first run.
 */
public class UserAndManagementJobsTest {

	/**
	 * Shared by every test and helper; the repository it holds keeps the changes made by each
	 * test.
	 */
	private static WebAppTestSupport app;

	/**
	 * Only the first-run form is submitted here; the tests log in for themselves.
	 */
	@BeforeAll
	public static void firstRun() throws Exception {
		app = new WebAppTestSupport();
		app.get("/");
		app.submit(Map.of("Name", "Acme Support", "Reference key", "ACME", "Default locale", "English (United States)",
				"First name", "Ada", "Last name", "Admin", "E-mail", "ada@example.com", "User name", "ada",
				"Password", "Secret#2026x", "Retype password", "Secret#2026x"), null);
	}

	@AfterAll
	public static void stop() throws Exception {
		app.close();
	}

	/** Add two console users (one with a taken user name), find, preview, edit roles, replace an avatar, lift a ban, keep the schedule on edit, set a password. */
	@Test
	public void consoleUsers() throws Exception {
		logIn("ada", "Secret#2026x", "Users");
		addUser("bob", "Bob", "Builder");
		assertTrue(app.text().contains("Edit | Change password"), app.text());
		addUser("carol", "Carol", "Chen");
		// A taken login combined with an empty last name produces both errors in a single submit.
		addUser("carol", "Caroline", "");
		assertTrue(app.text().contains("This user name is already used.") && app.text().contains("Required"), app.text());

		// A view is added under Repository and must be offered in Find users; it is deleted again
		// afterwards.
		click("Repository", 0);
		click("Add", 0);
		app.submit(Map.of("View Name", "Partners", "Reference key", "PARTNERS"), "Save");
		click("Users", 0);
		click("Find users", 0);
		assertTrue(app.page().contains(">Partners</option>"), app.page());
		click("Repository", 0);
		click("List", 0);
		// A check box is posted with its own name as its value.
		app.submit(Map.of(checkBoxInRow("Partners"), checkBoxInRow("Partners")), "Delete");
		app.press("Delete");
		// A new browser session before continuing in the Users tab.
		logIn("ada", "Secret#2026x", "Users");
		click("Find users", 0);
		// The trailing asterisk acts as a wildcard, matching only one of the added last names
		// here.
		app.submit(Map.of("Last name", "Ch*"), "Search");
		assertTrue(app.text().contains("Users (1)") && app.text().contains("Chen, Carol"), app.text());
		app.follow("Chen, Carol");
		click("Edit", 0);
		app.submit(Map.of("First name", "Caroline", "Roles", "Administrator"), "Save");
		assertTrue(app.text().contains("Roles Administrator"), app.text());
		assertEquals("Caroline Administrator", row("SELECT u.FIRSTNAME, r.NAME FROM USERINFORMATION u JOIN USERROLE ur ON ur.USERID = u.RECORDID"
				+ " JOIN SECURITYROLERESOURCE r ON r.ROLEID = ur.ROLEID WHERE u.LOGIN = ?", "carol"));
		// The same decoded bytes are uploaded twice under two file names; only the stored file
		// name is checked.
		byte[] png = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
		click("Edit", 0);
		app.attach("Avatar", "first.png", png);
		app.submit(Map.of(), "Save");
		click("Edit", 0);
		// On the second edit, the file field's generated name is taken from the page, where the
		// first file name is shown beside it.
		Matcher file = Pattern.compile("<input type=\"file\" name=\"([^\"]*)\"").matcher(app.page());
		assertTrue(file.find() && app.text().contains("Avatar first.png"), app.page());
		app.attach(file.group(1), "second.png", png);
		app.submit(Map.of(), "Save");
		assertEquals("second.png", row("SELECT USERIMAGE FROM USERINFORMATION WHERE LOGIN = ?", "carol"));

		// The ban and the schedule value are set directly in the database, since the test only
		// needs the ban to be lifted and the schedule to survive an edit.
		sql("UPDATE USERINFORMATION SET BANNED = 'Y', BANUNTILDATE = DATEADD('DAY', 7, CURRENT_TIMESTAMP) WHERE LOGIN = ?", "bob");
		sql("UPDATE USERINFORMATION SET SUBSCRIPTIONSCHEDULE = 2 WHERE LOGIN = ?", "bob");
		// The second link labelled Users on the page.
		click("Users", 1);
		app.follow("Builder, Bob");
		click("Lift ban", 0);
		assertEquals("N", row("SELECT BANNED FROM USERINFORMATION WHERE LOGIN = ?", "bob"));
		click("Edit", 0);
		// Saving without changing any field must keep the schedule value set directly in the
		// database.
		app.submit(Map.of(), "Save");
		assertEquals("2", row("SELECT SUBSCRIPTIONSCHEDULE FROM USERINFORMATION WHERE LOGIN = ?", "bob"));

		// The second link labelled Change password on the page.
		click("Change password", 1);
		app.submit(Map.of("New password", "abc", "Retype password", "abc"), "Save");
		// A short password is refused by the password policy before a valid one is saved.
		assertTrue(app.text().contains("The password does not meet the password policy."), app.text());
		app.submit(Map.of("New password", "BobPass#2027", "Retype password", "BobPass#2027"), "Save");
		logIn("bob", "BobPass#2027", "Users");
		assertTrue(app.text().contains("Welcome, Bob Builder"), app.text());
	}

	/** A user changes their own password; a wrong current password is refused. */
	@Test
	public void ownPassword() throws Exception {
		logIn("ada", "Secret#2026x", "Users");
		addUser("dave", "Dave", "Dent");
		logIn("dave", "Passw0rd#1x", "Users");
		click("Change password", 0);
		app.submit(Map.of("Current password", "wrong", "New password", "Dave#Pass2027", "Retype password", "Dave#Pass2027"), "Save");
		assertTrue(app.text().contains("The current password is not correct."), app.text());
		app.submit(Map.of("Current password", "Passw0rd#1x", "New password", "Dave#Pass2027", "Retype password", "Dave#Pass2027"), "Save");
		logIn("dave", "Dave#Pass2027", "Users");
		assertTrue(app.text().contains("Welcome, Dave Dent"), app.text());
	}

	/** With passwords expiring after a day, a user whose password is two days old must set a new one at login. */
	@Test
	public void expiredPassword() throws Exception {
		logIn("ada", "Secret#2026x", "Users");
		addUser("gina", "Gina", "Gray");
		click("Configuration", 0);
		click("Configuration", 1);
		click("Expert mode", 0);
		rowLink("OK_PASSWORD_EXPIRY", "Edit");
		app.submit(Map.of("Value", "1"), "Save");
		sql("UPDATE USERINFORMATION SET DATEADDED = DATEADD('DAY', -2, CURRENT_TIMESTAMP) WHERE LOGIN = ?", "gina");
		// No tab is given, because this login lands on the expired-password form instead of the
		// normal page.
		logIn("gina", "Passw0rd#1x", null);
		assertTrue(app.text().contains("Your password has expired."), app.text());
		app.submit(Map.of("Current password", "Passw0rd#1x", "New password", "Gina#Pass2027", "Retype password", "Gina#Pass2027"), "Save");
		logIn("gina", "Gina#Pass2027", "Inbox");
		assertTrue(app.text().contains("Welcome, Gina Gray") && !app.text().contains("Your password has expired."), app.text());
	}

	/** A console role with two activities; a second one without a name and with the same key is refused. */
	@Test
	public void roles() throws Exception {
		logIn("ada", "Secret#2026x", "Users");
		click("Add role", 0);
		String view = checkBox("View Users"), edit = checkBox("Edit Users");
		app.submit(Map.of("Name", "Help desk", "Reference key", "HELPDESK", view, view, edit, edit), "Save");
		// LISTAGG with ORDER BY gives a stable comma-separated list of the role's activity values.
		assertEquals("EDIT_USERS,VIEW_USERS", row("SELECT LISTAGG(a.SYSTEMVALUE, ',') WITHIN GROUP (ORDER BY a.SYSTEMVALUE) FROM SECURITYROLE r"
				+ " JOIN SECURITYROLEACTIVITY ra ON ra.ROLEID = r.RECORDID JOIN SECUREDACTIVITY a ON a.RECORDID = ra.SECUREDACTIVITYID WHERE r.REFERENCEKEY = ?", "HELPDESK"));
		click("Roles", 0);
		assertTrue(app.text().contains("Help desk"), app.text());
		click("Add role", 0);
		app.submit(Map.of("Name", "", "Reference key", "HELPDESK"), "Save");
		assertTrue(app.text().contains("Required") && app.text().contains("This reference key is already used."), app.text());
	}

	/** Two user groups, one renamed; a taken reference key is refused. */
	@Test
	public void userGroups() throws Exception {
		logIn("ada", "Secret#2026x", "Users");
		click("Add user group", 0);
		app.submit(Map.of("Name", "Support agents", "Reference key", "AGENTS"), "Save");
		click("Add user group", 0);
		app.submit(Map.of("Name", "Escalation", "Reference key", "ESC"), "Save");
		app.follow("Escalation");
		app.submit(Map.of("Name", "Escalation team"), "Save");
		assertTrue(app.text().contains("User Groups (2)") && app.text().contains("Escalation team"), app.text());
		assertEquals("Escalation team", row("SELECT r.NAME FROM TAG t JOIN TAGRESOURCE r ON r.TAGID = t.RECORDID WHERE t.REFERENCEKEY = ?", "ESC"));
		click("Add user group", 0);
		app.submit(Map.of("Name", "Other", "Reference key", "AGENTS"), "Save");
		assertTrue(app.text().contains("A user group with this reference key already exists."), app.text());
		click("Add role", 0);
		// The second link labelled User groups, reached from the role form; Show list must list
		// both groups.
		click("User groups", 1);
		app.press("Show list");
		assertTrue(app.text().contains("Escalation team") && app.text().contains("Support agents"), app.text());
	}

	/** Two work teams, two members added to one (the team and a sub-team's parent shown by name); a taken reference key is refused. */
	@Test
	public void workTeams() throws Exception {
		logIn("ada", "Secret#2026x", "Users");
		addUser("erin", "Erin", "Eames");
		addUser("fred", "Fred", "Flint");
		click("Add work team", 0);
		app.submit(Map.of("Name", "Tier one", "Reference key", "TIER1"), "Save");
		click("Add work team", 0);
		app.submit(Map.of("Name", "Tier two", "Reference key", "TIER2"), "Save");
		assertTrue(app.text().contains("Work Teams (2)"), app.text());
		rowLink("Tier one", "Add sub-team");
		assertTrue(app.text().contains("Parent: Tier one"), app.text());
		app.press("Cancel");
		// The team's member-count link reads 0 before any member is added.
		rowLink("Tier one", "0");
		click("Add members", 0);
		assertTrue(app.text().contains("Work team: Tier one"), app.text());
		app.submit(Map.of("Last name", "*"), "Search");
		// Each member's check box is found by the link text in the next cell of its row.
		String erin = checkBoxBefore("Eames, Erin"), fred = checkBoxBefore("Flint, Fred");
		app.submit(Map.of(erin, erin, fred, fred), "Add to team");
		assertTrue(app.text().contains("Tier one: Team Members (2)") && app.text().contains("Erin Eames"), app.text());
		assertEquals("2", row("SELECT COUNT(*) FROM USERWORKTEAM uw JOIN WORKTEAM w ON w.RECORDID = uw.WORKTEAMID WHERE w.REFERENCEKEY = ?", "TIER1"));
		click("Add work team", 0);
		app.submit(Map.of("Name", "Again", "Reference key", "TIER1"), "Save");
		assertTrue(app.text().contains("A work team with this reference key already exists."), app.text());
	}

	/** Two locales added (one active), one edited; a taken code is refused. */
	@Test
	public void locales() throws Exception {
		logIn("ada", "Secret#2026x", "Tools");
		addLocale("French (France)", true);
		addLocale("German (Germany)", false);
		// The regex also checks the listing order: the active French entry comes before the
		// inactive German one.
		assertTrue(app.text().matches(".*Active .*fr_FR French \\(France\\).* Inactive de_DE German \\(Germany\\).*"), app.text());
		app.follow("de_DE");
		app.submit(Map.of("Description", "Deutsch", "Active", checkBoxName("Active")), "Save");
		assertEquals("Deutsch Y", row("SELECT LOCALEDESC, ACTIVE FROM LOCALE WHERE LOCALECODE = ?", "de_DE"));
		addLocale("French (France)", false);
		assertTrue(app.text().contains("This locale code is already used."), app.text());
	}

	/** A daily export job on the Quartz scheduler: it runs, its history shows the zip, a run by hand its summary; deactivated, activated, deleted; a taken name is refused; a run by hand keeps a job's next run, also after a restart. */
	@Test
	public void batchJobs() throws Exception {
		logIn("ada", "Secret#2026x", "Tools");
		addBatchJob("Nightly export");
		assertTrue(app.text().contains("Nightly export Export All Data"), app.text());
		for (int i = 0; i < 120 && "0".equals(row("SELECT COUNT(*) FROM BATCHSTATUS s JOIN BATCHJOB j ON j.RECORDID = s.BATCHJOBSID WHERE j.JOBNAME = ?", "Nightly export")); i++) {
			Thread.sleep(250);
		}
		click("Batch jobs", 0);
		assertTrue(app.page().contains("<td><img src=\"/resources/application/images/green.gif\" alt=\"\"/></td>"), app.page());
		rowLink("Nightly export", "History");
		// The history text must name an existing zip file after SUCCESS, with no literal br markup
		// in the text.
		Matcher zip = Pattern.compile("status SUCCESS: .*?(/\\S*\\.zip)").matcher(app.text());
		assertTrue(zip.find() && new java.io.File(zip.group(1)).isFile() && !app.text().contains("<br>"), app.text());
		click("Back", 0);
		rowLink("Nightly export", "Run");
		app.awaitProgress();
		// Summary lines are separated by real br tags, not escaped ones.
		assertTrue(app.page().contains("CHANNELS - 0 <br>") && !app.page().contains("&lt;br&gt;"), app.page());
		app.submit(Map.of(checkBoxInRow("Nightly export"), checkBoxInRow("Nightly export")), "Deactivate");
		assertEquals("F", row("SELECT ISACTIVE FROM BATCHJOB WHERE JOBNAME = ?", "Nightly export"));
		app.submit(Map.of(checkBoxInRow("Nightly export"), checkBoxInRow("Nightly export")), "Activate");
		assertEquals("T", row("SELECT ISACTIVE FROM BATCHJOB WHERE JOBNAME = ?", "Nightly export"));
		// `addBatchJob` uses the same name, so the name check refuses the second job.
		addBatchJob("Nightly export");
		assertTrue(app.text().contains("Nightly export is already used."), app.text());
		// an interval of 0 is refused before the job's schedule is touched
		click("Batch jobs", 0);
		click("Nightly export", 0);
		// The Every row holds a check box followed by a text field; an interval of 0 in that field
		// must be refused.
		Matcher every = Pattern.compile("<td>Every</td><td><input type=\"checkbox\" name=\"([^\"]*)\"[^>]*/> <input type=\"text\" name=\"([^\"]*)\"").matcher(app.page());
		assertTrue(every.find(), app.page());
		app.submit(Map.of(every.group(1), every.group(1), every.group(2), "0"), "Save");
		assertTrue(app.text().contains("Invalid interval"), app.text());
		click("Batch jobs", 0);
		// The job is deactivated before it is deleted.
		app.submit(Map.of(checkBoxInRow("Nightly export"), checkBoxInRow("Nightly export")), "Deactivate");
		app.submit(Map.of(checkBoxInRow("Nightly export"), checkBoxInRow("Nightly export")), "Delete");
		app.press("Delete");
		assertEquals("0", row("SELECT COUNT(*) FROM BATCHJOB WHERE JOBNAME = ?", "Nightly export"));

		// a run by hand records the next run of the job's trigger: kept, and there again after a restart
		click("Batch jobs", 0);
		// A job whose next fire time must remain in the future after a run by hand, both before
		// and after the restart.
		rowLink("Subscription e-mail: daily", "Run");
		String next = "SELECT NEXTFIRETIME > CURRENT_TIMESTAMP FROM BATCHJOB WHERE JOBNAME = ?";
		assertEquals("TRUE", row(next, "Subscription e-mail: daily"));
		click("Log out", 0);
		// Logging out before the restart; a fresh login follows.
		app.restart();
		logIn("ada", "Secret#2026x", "Tools");
		click("Batch jobs", 0);
		rowLink("Subscription e-mail: daily", "Run");
		assertEquals("TRUE", row(next, "Subscription e-mail: daily"));
	}

	/** A web user with the web role, listed among the web users and stored as no console user. */
	@Test
	public void webUsers() throws Exception {
		logIn("ada", "Secret#2026x", "Users");
		click("Add web user", 0);
		app.submit(Map.of("User name", "wendy", "First name", "Wendy", "Last name", "Web", "E-mail", "wendy@example.com",
				"Password", "Passw0rd#1x", "Retype password", "Passw0rd#1x", "Locale", "English (United States)", "Roles", "User",
				"Default view", "Acme Support"), "Save");
		click("Web users", 0);
		assertTrue(app.text().contains("Web, Wendy wendy Active"), app.text());
		assertEquals("N User", row("SELECT u.ADMINUSER, r.NAME FROM USERINFORMATION u JOIN USERROLE ur ON ur.USERID = u.RECORDID"
				+ " JOIN SECURITYROLERESOURCE r ON r.ROLEID = ur.ROLEID WHERE u.LOGIN = ?", "wendy"));
	}

	/** The repository overrides the default reputation model, renames a level and reverts to the default. */
	@Test
	public void reputationModel() throws Exception {
		logIn("ada", "Secret#2026x", "Users");
		click("Reputation", 0);
		click("Override", 0);
		click("Edit", 0);
		Matcher level = Pattern.compile("<input type=\"text\" name=\"([^\"]*)\" value=\"Newcomer\"").matcher(app.page());
		assertTrue(level.find(), app.page());
		app.submit(Map.of(level.group(1), "Rookie"), "Save");
		String query = "SELECT c.TYPE, r.NAME FROM SITE s JOIN REPUTATIONCONFIG c ON c.OWNERSITE = s.RECORDID JOIN REPUTATIONLEVEL l ON l.REPUTATIONID = c.RECORDID"
				+ " JOIN REPUTATIONLEVELRESOURCE r ON r.REPUTATIONLEVELID = l.RECORDID WHERE s.REFERENCEKEY = ? AND l.REPUTATIONLEVEL = 1";
		assertEquals("1 Rookie", row(query, "ACME"));
		// The overridden model has five levels in total.
		assertEquals("5", row("SELECT COUNT(*) FROM SITE s JOIN REPUTATIONCONFIG c ON c.OWNERSITE = s.RECORDID JOIN REPUTATIONLEVEL l ON l.REPUTATIONID = c.RECORDID"
				+ " WHERE s.REFERENCEKEY = ?", "ACME"));
		click("Revert", 0);
		assertEquals("0 Newcomer", row(query, "ACME"));
	}

	/** The repository is indexed into IM_HOME/index/ACME and the indexer status shows. */
	@Test
	public void searchIndex() throws Exception {
		logIn("ada", "Secret#2026x", "Tools");
		click("Search index", 0);
		click("Index repository", 0);
		assertTrue(app.text().contains("Indexer status") && app.text().contains("Queue"), app.text());
		java.io.File index = new java.io.File(System.getProperty("IM_HOME"), "index/ACME");
		for (int i = 0; i < 50 && !new java.io.File(index, "segments_1").isFile(); i++) {
			Thread.sleep(100);
		}
		assertTrue(new java.io.File(index, "segments_1").isFile(), java.util.Arrays.toString(index.list()));
	}

	/** The administration's own log file: browsed, its first lines, a search in it, downloaded. */
	@Test
	public void logFiles() throws Exception {
		logIn("ada", "Secret#2026x", "Tools");
		click("Log files", 0);
		app.follow("IMADMIN");
		app.follow("admin.log");
		// The view select is searched for after the first h2 heading, skipping any select earlier
		// on the page.
		Matcher choice = Pattern.compile("<select name=\"([^\"]*)\"").matcher(app.page().substring(app.page().indexOf("<h2>")));
		assertTrue(choice.find(), app.page());
		app.submit(Map.of(choice.group(1), "First lines"), "Show");
		assertTrue(app.page().contains("Installation folder"), app.page());
		Matcher find = Pattern.compile("Find <input type=\"text\" name=\"([^\"]*)\"").matcher(app.page());
		assertTrue(find.find(), app.page());
		app.submit(Map.of(find.group(1), "Application started"), "Search");
		assertTrue(app.page().contains("Application started"), app.page());
		click("Download (zip)", 0);
		assertEquals(200, app.status());
		// A ZIP archive starts with "PK"; the entry name appears in its bytes.
		assertTrue(app.page().startsWith("PK") && app.page().contains("admin.log"), app.page());
	}

	/** A notification overridden for the repository (its file), one with an empty subject refused, reverted. */
	@Test
	public void notificationTemplates() throws Exception {
		logIn("ada", "Secret#2026x", "Tools");
		click("Notifications", 0);
		assertTrue(app.text().contains("1. Workflow 2. Translation"), app.text());
		click("Review date", 0);
		assertTrue(app.text().contains("${ASSIGNEE}: the name of the assignee"), app.text());
		app.press("Override");
		app.submit(Map.of("Subject", "Review due: ${DOCUMENTID}"), "Save");
		java.io.File file = new java.io.File(System.getProperty("IM_HOME"), "config/notifications/ACME/en_US/TASK_TYPE_REVIEWDATETASK.properties");
		assertTrue(org.apache.commons.io.FileUtils.readFileToString(file, "UTF-8").contains("subject=Review due\\: ${DOCUMENTID}"));
		click("Review date", 0);
		app.submit(Map.of("Subject", ""), "Save");
		assertTrue(app.text().contains("Subject Required"), app.text());

		addLocale("French (France)", true);
		// Adds fr_FR to the repository's locales directly; MERGE with KEY leaves an existing row
		// in place. The login that follows picks up the change.
		sql("MERGE INTO SITELOCALE (SITEID, LOCALEID) KEY (SITEID, LOCALEID) SELECT RECORDID, 'fr_FR' FROM SITE WHERE REFERENCEKEY = ?", "ACME");
		logIn("ada", "Secret#2026x", "Tools");
		click("Notifications", 0);
		click("Review date", 0);
		Matcher language = Pattern.compile("Language: <select name=\"([^\"]*)\"").matcher(app.page());
		assertTrue(language.find(), app.page());
		app.submit(Map.of(language.group(1), "French (France)"), "Translate");
		// In the translation form, the subject row has a cell with the source text before the
		// input.
		Matcher subject = Pattern.compile("<td>Subject</td><td>[^<]*</td><td><input type=\"text\" name=\"([^\"]*)\"").matcher(app.page());
		assertTrue(subject.find(), app.page());
		app.submit(Map.of(subject.group(1), "Révision due : ${DOCUMENTID}"), "Save");
		assertEquals("Révision due : ${DOCUMENTID}", row("SELECT SUBJECT FROM NOTIFICATION WHERE LOCALEID = ? AND TASKTYPE IS NOT NULL", "fr_FR"));
		click("Notifications", 0);
		click("Review date", 0);
		app.press("Revert");
		assertTrue(!file.exists() && app.page().contains("Document review due"), app.text());
	}

	/** Two activities renamed. */
	@Test
	public void securedActivityNames() throws Exception {
		logIn("ada", "Secret#2026x", "Tools");
		click("Activities", 0);
		app.submit(Map.of(activityField("VIEW_USERS"), "See users", activityField("EDIT_USERS"), "Change users"), "Save");
		assertEquals("See users", row("SELECT r.NAME FROM SECUREDACTIVITY a JOIN SECUREDACTIVITYRESOURCE r ON r.SECUREDACTIVITYID = a.RECORDID"
				+ " WHERE a.SYSTEMVALUE = ?", "VIEW_USERS"));
		assertEquals("Change users", row("SELECT r.NAME FROM SECUREDACTIVITY a JOIN SECUREDACTIVITYRESOURCE r ON r.SECUREDACTIVITYID = a.RECORDID"
				+ " WHERE a.SYSTEMVALUE = ?", "EDIT_USERS"));
	}

	// ---- helpers ----

	private void logIn(String user, String password, String tab) throws Exception {
		app.newBrowser();
		app.get("/");
		app.submit(Map.of("User name", user, "Password", password, "Repository", "ACME"), "Log in");
		if (tab != null) {
			click(tab, 0);
		}
	}

	/**
	 * Each added user gets the Administrator role and the same fixed password that the tests log
	 * in with later; the e-mail address is derived from the login.
	 */
	private void addUser(String login, String first, String last) throws Exception {
		click("Add user", 0);
		app.submit(Map.of("User name", login, "First name", first, "Last name", last, "E-mail", login + "@example.com",
				"Password", "Passw0rd#1x", "Retype password", "Passw0rd#1x", "Locale", "English (United States)", "Roles", "Administrator",
				"Default view", "Acme Support"), "Save");
	}

	/**
	 * Fill in prefills the form from the chosen locale; the code it shows is read back and posted
	 * again. Active is ticked only when asked.
	 */
	private void addLocale(String locale, boolean active) throws Exception {
		click("Add locale", 0);
		Matcher select = Pattern.compile("<select name=\"([^\"]*)\"").matcher(app.page().substring(app.page().indexOf("<h2>")));
		select.find();
		app.submit(Map.of(select.group(1), locale), "Fill in");
		Map<String, String> fields = new HashMap<String, String>(Map.of("Code", valueOf("Code")));
		if (active) {
			fields.put("Active", checkBoxName("Active"));
		}
		app.submit(fields, "Save");
	}

	/**
	 * Every job uses key NIGHTLY and runs every 1 day with 7 days of history; the check box and
	 * interval fields are found by the names in the Every row.
	 */
	private void addBatchJob(String name) throws Exception {
		click("Add batch job", 0);
		Matcher every = Pattern.compile("<td>Every</td><td><input type=\"checkbox\" name=\"([^\"]*)\"[^>]*/> <input type=\"text\" name=\"([^\"]*)\"[^>]*/> <select name=\"([^\"]*)\"").matcher(app.page());
		assertTrue(every.find(), app.page());
		app.submit(Map.of("Job", "com.renrevia.services.batchjobs.ExportAllData", "Name", name, "Reference key", "NIGHTLY",
				every.group(1), every.group(1), every.group(2), "1", every.group(3), "Days", "Keep history (days)", "7"), "Save");
	}

	/** The name of the text field in the row of an activity. */
	private static String activityField(String systemValue) {
		Matcher m = Pattern.compile("<td>" + systemValue + "</td><td><input type=\"text\" name=\"([^\"]*)\"").matcher(app.page());
		assertTrue(m.find(), "No activity " + systemValue);
		return m.group(1);
	}

	/** The name of the check box in the table row that shows text. */
	private static String checkBoxInRow(String text) {
		Matcher rows = Pattern.compile("(?s)<tr[^>]*>(.*?)</tr>").matcher(app.page());
		while (rows.find()) {
			Matcher c = Pattern.compile("<input type=\"checkbox\" name=\"([^\"]*)\"").matcher(rows.group(1));
			if (rows.group(1).contains(text) && c.find()) {
				return c.group(1);
			}
		}
		throw new AssertionError("No check box in the row " + text + ":\n" + app.text());
	}

	/** Follows the n-th link (from 0) whose text is exactly text. */
	private static void click(String text, int n) throws Exception {
		Matcher m = Pattern.compile("(?s)<a\\s[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>").matcher(app.page());
		List<String> found = new ArrayList<String>();
		while (m.find()) {
			if (m.group(2).replaceAll("<[^>]*>", " ").replace("&amp;", "&").trim().equals(text)) {
				found.add(m.group(1).replace("&amp;", "&"));
			}
		}
		assertTrue(found.size() > n, "No link \"" + text + "\" on:\n" + app.text());
		app.get(found.get(n));
	}

	/** Follows the link with text link in the table row that shows rowText. */
	private static void rowLink(String rowText, String link) throws Exception {
		Matcher rows = Pattern.compile("(?s)<tr[^>]*>(.*?)</tr>").matcher(app.page());
		while (rows.find()) {
			if (rows.group(1).contains(rowText)) {
				Matcher a = Pattern.compile("(?s)<a\\s[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>").matcher(rows.group(1));
				while (a.find()) {
					if (a.group(2).replaceAll("<[^>]*>", " ").trim().equals(link)) {
						app.get(a.group(1).replace("&amp;", "&"));
						return;
					}
				}
			}
		}
		throw new AssertionError("No row \"" + rowText + "\" with link \"" + link + "\" on:\n" + app.text());
	}

	/** The name of the check box just before the text label (as in "[x] View Users"). */
	private static String checkBox(String label) {
		// Whitespace is allowed around the label; the label must be followed by a tag.
		Matcher m = Pattern.compile("<input type=\"checkbox\" name=\"([^\"]*)\"[^>]*>\\s*" + Pattern.quote(label) + "\\s*<").matcher(app.page());
		assertTrue(m.find(), "No check box " + label);
		return m.group(1);
	}

	/** The name of the check box in the table row whose link shows text. */
	private static String checkBoxBefore(String text) {
		// The check box and the link sit in adjacent cells of one row.
		Matcher m = Pattern.compile("(?s)<input type=\"checkbox\" name=\"([^\"]*)\"[^>]*>[^<]*</td>\\s*<td><a[^>]*>" + Pattern.quote(text) + "<").matcher(app.page());
		assertTrue(m.find(), "No check box for " + text);
		return m.group(1);
	}

	/** The name of the check box labelled label. */
	private static String checkBoxName(String label) {
		Matcher m = Pattern.compile("<td>" + Pattern.quote(label) + "</td><td><input type=\"checkbox\" name=\"([^\"]*)\"").matcher(app.page());
		assertTrue(m.find(), "No check box " + label);
		return m.group(1);
	}

	/** The value the text field labelled label shows. */
	private static String valueOf(String label) {
		Matcher m = Pattern.compile("<td>" + Pattern.quote(label) + "</td><td><input type=\"text\" name=\"[^\"]*\" value=\"([^\"]*)\"").matcher(app.page());
		assertTrue(m.find(), "No field " + label);
		return m.group(1);
	}

	/** The first row of a query, its columns joined by spaces. */
	private static String row(String query, Object... args) throws Exception {
		try (Connection c = app.connection(); PreparedStatement s = c.prepareStatement(query)) {
			for (int i = 0; i < args.length; i++) {
				s.setObject(i + 1, args[i]);
			}
			try (ResultSet rs = s.executeQuery()) {
				assertTrue(rs.next(), "No row for " + query);
				StringBuilder b = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					b.append(i > 1 ? " " : "").append(rs.getString(i));
				}
				return b.toString();
			}
		}
	}

	/**
	 * Runs one update with its parameters bound in order, on its own connection.
	 */
	private static void sql(String statement, Object... args) throws Exception {
		try (Connection c = app.connection(); PreparedStatement s = c.prepareStatement(statement)) {
			for (int i = 0; i < args.length; i++) {
				s.setObject(i + 1, args[i]);
			}
			s.executeUpdate();
		}
	}
}
