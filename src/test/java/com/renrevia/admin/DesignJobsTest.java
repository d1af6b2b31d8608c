/*
 * Drives one shared web application through its administration pages the way a browser would, then
 * checks each result directly in the database or on disk. Every test follows the same path: the
 * helpers find a tab, side-menu link, row action or generated field name in the HTML of the last
 * response, the test submits a form or follows a link through the shared WebAppTestSupport, and
 * value() runs SQL to confirm what was stored. All helpers read app.page() or app.text(), so each
 * one acts on whatever page the previous call left open. The repository and its administrator are
 * created once, before all tests. Each test then begins from a new login and adds its own items
 * under distinct reference keys, so the tests rely on one another only where they count rows
 * across the whole database.
 */
package com.renrevia.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Test;

/**
 * The Repository tab's design jobs (repositories, views, channels, schemas, workflow steps) and the
 * workflow jobs, each run from the side menu as a browser would, checked in the database. One webapp for
 * the class: the first repository and its administrator are created once; each test makes its own items. The
 * test with published content runs first, while the repository has no views (a record then needs no view).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class DesignJobsTest {

	/**
	 * Shared by every test and helper: created in firstRunAndLogin and closed in stop. Its current
	 * page is the implicit input of every helper below.
	 */
	private static WebAppTestSupport app;

	@BeforeAll
	static void firstRunAndLogin() throws Exception {
		// The root page of a fresh webapp serves the first-run form, so this single submit creates
		// the repository keyed ACME and its administrator; the null button leaves the choice of
		// submit button to WebAppTestSupport.
		app = new WebAppTestSupport();
		app.get("/");
		app.submit(Map.of("Name", "Acme Support", "Reference key", "ACME", "Default locale", "English (United States)",
				"First name", "Ada", "Last name", "Admin", "E-mail", "ada@example.com", "User name", "ada",
				"Password", "Secret#2026x", "Retype password", "Secret#2026x"), null);
	}

	/** Each test starts logged in as the repository's administrator. */
	@BeforeEach
	void logIn() throws Exception {
		// Runs before every test, including the ordered first one, so each test begins on the page
		// shown after a login.
		logIn("ada", "Secret#2026x", "ACME");
	}

	/**
	 * The login path used by every test except those for the super user, who goes through
	 * logInAsSuperUser instead.
	 */
	private static void logIn(String user, String password, String repository) throws Exception {
		// The new browser is opened before the root page is requested, so the login form comes
		// from this browser rather than from the previous test's last page.
		app.newBrowser();
		app.get("/");
		app.submit(Map.of("User name", user, "Password", password, "Repository", repository), "Log in");
	}

	@AfterAll
	static void stop() throws Exception {
		app.close();
	}

	/**
	 * Designs 6 and 3 with content: a published record is found by a channel query's test (count and results),
	 * and regenerating the channel's content XML writes its live and staging files again (local file transfer).
	 */
	@Test
	@Order(1)
	public void queryTestFindsPublishedRecordAndXmlIsRegenerated() throws Exception {
		// The first test counts published text rows across the whole database, so it must run
		// before any other test publishes content; its Order(1) places it ahead of every test
		// without an Order.
		nav("Channels", "Add content channel");
		app.submit(Map.of("Name", "News", "Reference key", "NEWS", "ID prefix", "NW"), "Save");
		follow("Schema", linkIndex("News", "Schema"));
		// Gives the schema a single TITLE text field, so the content form offers a Title field and
		// the generated XML holds one TITLE element.
		addAttribute(0, "Title", "TITLE", "Text field");
		// The Content tab is opened from a fresh login of the same administrator, made after the
		// channel and its schema exist.
		logIn();
		tab("Content");
		follow("Add", 0);
		app.submit(Map.of("Title", "First news"), "Save and publish");
		// Exactly one row is expected because no test has published anything before this one.
		assertEquals("1", value("SELECT COUNT(*) FROM CONTENTTEXTPUB"));

		nav("Channels", "Content channels");
		follow("Queries", linkIndex("News", "Queries"));
		app.follow("Add query");
		app.submit(Map.of("Name", "All news", "Reference key", "ALLNEWS", "Type", "General query"), "Set type");
		// The locale select's name is generated, so it is taken from the raw HTML. The same name
		// is then reused for both the Count and the Show results submits.
		Matcher locale = Pattern.compile("Locale <select name=\"([^\"]*)\"").matcher(app.page());
		assertTrue(locale.find(), app.page());
		app.submit(Map.of(locale.group(1), "English (United States)"), "Count");
		assertTrue(app.text().contains("1 found"), app.text());
		app.submit(Map.of(locale.group(1), "English (United States)"), "Show results");
		// "NW1" is the ID prefix NW given at creation followed by the channel's first counter
		// value, and 1.0 is the record's version.
		assertTrue(app.text().contains("Records found (1)") && app.text().contains("1. NW1 1.0"), app.text());

		// IM_HOME is a JVM system property that the build must set. The content folder is removed
		// so that every file listed below can only come from the regeneration.
		File content = new File(System.getProperty("IM_HOME"), "resources/ACME/content");
		org.apache.commons.io.FileUtils.deleteDirectory(content);
		nav("Channels", "Content channels");
		follow("Regenerate XML", linkIndex("News", "Regenerate XML"));
		// The job runs in steps. Each pass waits 200 ms and follows Continue, up to 50 times
		// (about 10 s of sleeping), and stops as soon as the completion message appears.
		for (int i = 0; i < 50 && !app.text().contains("The content XML files were written."); i++) {
			Thread.sleep(200);
			app.follow("Continue");
		}
		// The test fails here if the 50 passes ran out before the message appeared.
		assertTrue(app.text().contains("The content XML files were written."), app.text());
		List<String> written = new ArrayList<String>();
		// Files are listed recursively from the content folder with no extension filter.
		for (File f : org.apache.commons.io.FileUtils.listFiles(content, null, true)) {
			// Each entry becomes "relative path=file text". Any run of 32 uppercase hex
			// characters, such as a record ID used as a folder name, becomes "*", so the expected
			// value does not depend on generated IDs.
			written.add(content.toPath().relativize(f.toPath()).toString().replaceAll("[0-9A-F]{32}", "*") + "=" + org.apache.commons.io.FileUtils.readFileToString(f, "UTF-8"));
		}
		// Sorting makes the comparison independent of the order in which the file system lists
		// files.
		java.util.Collections.sort(written);
		// One live file under the record's locale folder and one staging file two ID-named folders
		// deep, both with the same XML built from the channel key and the TITLE attribute.
		assertEquals("[live/*/en_US/NW1.xml=<NEWS><TITLE>First news</TITLE></NEWS>, staging/*/*/NW1.xml=<NEWS><TITLE>First news</TITLE></NEWS>]", written.toString());
	}

	/** Design 1: preview, edit (a required name, auto-assign), and a repository attribute filled in on the edit page. */
	@Test
	public void repositoryEditWithItsAttributes() throws Exception {
		// The Manage review page shows the repository's current name, which the edit below
		// changes.
		nav("Repository", "Manage");
		assertTrue(app.text().contains("Review: Acme Support"), app.text());
		app.follow("Repository attributes");
		// Index 0 follows the first "Add attribute" link on the repository attributes page.
		follow("Add attribute", 0);
		// Attribute forms take two submits: Apply type redraws the form for the chosen type, then
		// Save stores it.
		app.submit(Map.of("Name", "Region", "Reference key", "REGION", "Type", "Text field"), "Apply type");
		app.submit(Map.of("Name", "Region", "Reference key", "REGION"), "Save");
		assertTrue(app.text().contains("Region (Text field)"), app.text());

		nav("Repository", "Manage");
		app.follow("Edit");
		// An empty name must be refused with a message while the edit form stays open, so the next
		// submit still targets that form.
		app.submit(Map.of("Name", ""), "Save");
		assertTrue(app.text().contains("Enter a name."), app.text());
		// The box's value is read from the page because a checked box sends its own value
		// attribute. The Region field exists on this page only because of the attribute added
		// above.
		app.submit(Map.of("Name", "Acme Support Desk", "Auto-assign on start", checkbox("Auto-assign on start"), "Region", "EMEA"), "Save");
		assertTrue(app.text().contains("Review: Acme Support Desk") && app.text().contains("Region EMEA"), app.text());
		// The auto-assign flag is stored as Y.
		assertEquals("Y", value("SELECT AUTOASSIGNONINIT FROM SITE WHERE REFERENCEKEY = 'ACME'"));
		// The name is held in SITERESOURCE rather than in SITE itself.
		assertEquals("Acme Support Desk", value("SELECT r.NAME FROM SITERESOURCE r JOIN SITE s ON r.SITEID = s.RECORDID WHERE s.REFERENCEKEY = 'ACME'"));
		// Repository attribute values are kept as XML, one element per attribute reference key.
		assertTrue(value("SELECT p.XMLCONTENT FROM SITEPROPERTY p JOIN SITE s ON p.SITEID = s.RECORDID WHERE s.REFERENCEKEY = 'ACME'")
				.contains("<REGION>EMEA</REGION>"));
	}

	/** Design 2: views and a sub-view in the tree, a duplicate key refused, a view deleted from the list (its edit page offers no Delete). */
	@Test
	public void viewsTreeAddEditDelete() throws Exception {
		// Each new view returns to the side menu, so every add starts from the Repository tab.
		nav("Views", "Add");
		app.submit(Map.of("View Name", "Partners", "Reference key", "PARTNERS"), "Save");
		nav("Views", "Add");
		app.submit(Map.of("View Name", "Customers", "Reference key", "CUST"), "Save");
		nav("Views", "Add");
		// CUST is reused on purpose, and the error message is the only outcome checked.
		app.submit(Map.of("View Name", "Other", "Reference key", "CUST"), "Save");
		assertTrue(app.text().contains("already uses this reference key"), app.text());
		nav("Views", "List");
		// linkIndex selects the "Add sub-view" link of the Partners row rather than the first such
		// link on the page.
		follow("Add sub-view", linkIndex("Partners", "Add sub-view"));
		app.submit(Map.of("View Name", "Gold Partners", "Reference key", "GOLD"), "Save");
		// The sub-view is a SITE row whose PARENTID points at the PARTNERS row.
		assertEquals("PARTNERS", value("SELECT p.REFERENCEKEY FROM SITE s JOIN SITE p ON s.PARENTID = p.RECORDID WHERE s.REFERENCEKEY = 'GOLD'"));

		nav("Views", "List");
		app.follow("Customers");
		// The raw HTML is searched, because a button's label appears as its value attribute and
		// not in the page text.
		assertFalse(app.page().contains("value=\"Delete\""), app.page());
		app.submit(Map.of("View Name", "Customers EU"), "Save");
		assertTrue(app.text().contains("Customers EU"), app.text());
		// The list's row checkbox is found by the row's new name, which also confirms that the
		// rename was saved.
		String box = rowBox("Customers EU");
		// A checked box sends its name as its value here, and the Delete submit leads to a
		// confirmation page that the press below accepts.
		app.submit(Map.of(box, box), "Delete");
		app.press("Delete");
		assertEquals("0", value("SELECT COUNT(*) FROM SITE WHERE REFERENCEKEY = 'CUST'"));
		assertEquals("1", value("SELECT COUNT(*) FROM SITE WHERE REFERENCEKEY = 'PARTNERS'"));
		tab("Repository");
		// The trailing space stops "1" from matching the start of a larger count.
		assertTrue(app.text().contains("Views: 1 "), app.text());
	}

	/** Design 3: content channels added (each with its schema), a duplicate key refused, one renamed, one deleted. */
	@Test
	public void contentChannelsAddEditDelete() throws Exception {
		nav("Channels", "Add content channel");
		// Counter and Versions to keep are set here and read back after the rename, which shows
		// that an edit of the name keeps them.
		app.submit(Map.of("Name", "Release Notes", "Reference key", "RN", "ID prefix", "RN-", "Counter", "100", "Versions to keep", "5"), "Save");
		nav("Channels", "Add content channel");
		app.submit(Map.of("Name", "Scratch", "Reference key", "SCRATCH"), "Save");
		nav("Channels", "Add content channel");
		app.submit(Map.of("Name", "Quotes", "Reference key", "Q"), "Save");
		// With no ID prefix given, the stored prefix equals the reference key.
		assertEquals("Q", value("SELECT COUNTERPREFIX FROM CONTENTCHANNEL WHERE REFERENCEKEY = 'Q'"));
		nav("Channels", "Add content channel");
		app.submit(Map.of("Name", "Other", "Reference key", "RN"), "Save");
		assertTrue(app.text().contains("This reference key is already used."), app.text());
		// Resubmitting the same error page with an empty name checks that the name is validated on
		// the add form as well.
		app.submit(Map.of("Name", "", "Reference key", "NEW"), "Save");
		assertTrue(app.text().contains("Enter a name."), app.text());

		nav("Channels", "Content channels");
		app.follow("Release Notes");
		app.submit(Map.of("Name", "Product Release Notes"), "Save");
		assertTrue(app.text().contains("Product Release Notes"), app.text());
		// The three columns are joined with "|" so one string compares them all: prefix RN-,
		// counter 100, 5 versions.
		assertEquals("RN-|100|5", value("SELECT COUNTERPREFIX || '|' || COUNTER || '|' || NUMBEROFVERSIONS FROM CONTENTCHANNEL WHERE REFERENCEKEY = 'RN'"));
		// Each channel has exactly one XMLSCHEMA row owned by it from the moment it is created.
		assertEquals("1", value("SELECT COUNT(*) FROM XMLSCHEMA s JOIN CONTENTCHANNEL c ON s.OWNERID = c.RECORDID WHERE c.REFERENCEKEY = 'SCRATCH'"));

		// The Delete link of the Scratch row opens a confirmation, and the press below confirms
		// it.
		follow("Delete", linkIndex("Scratch", "Delete"));
		app.press("Delete");
		assertEquals("0", value("SELECT COUNT(*) FROM CONTENTCHANNEL WHERE REFERENCEKEY = 'SCRATCH'"));
		// Only the chosen channel is removed; RN is still there.
		assertEquals("1", value("SELECT COUNT(*) FROM CONTENTCHANNEL WHERE REFERENCEKEY = 'RN'"));
	}

	/** Design 4: a channel's schema: attributes and a node with a child attribute, a duplicate key refused, one edited, one deleted. */
	@Test
	public void schemaAttributesTree() throws Exception {
		nav("Channels", "Add content channel");
		app.submit(Map.of("Name", "Articles", "Reference key", "ART"), "Save");
		follow("Schema", linkIndex("Articles", "Schema"));
		// The first "Add attribute" link adds at the schema's top level.
		addAttribute(0, "Title", "TITLE", "Text field");
		addAttribute(0, "Body", "BODY", "Text area");
		addAttribute(0, "Draft", "DRAFT", "Yes/No");
		follow("Add attribute", 0);
		app.submit(Map.of("Name", "Summary", "Reference key", "SUMMARY", "Type", "Rich text"), "Apply type");
		// The editor height is stored exactly as typed, "50%" included.
		app.submit(Map.of("Name", "Summary", "Reference key", "SUMMARY", "Editor height (pixels)", "50%", "Editor type", "Level 1 (basic)"), "Save");
		// Attributes are addressed by XPath, built as "//" plus the channel key and then each
		// reference key below it.
		assertEquals("50%", value("SELECT TEXTHEIGHT FROM SCHEMAATTRIBUTE WHERE XPATH = '//ART/SUMMARY'"));
		follow("Add node", 0);
		app.submit(Map.of("Name", "Details", "Reference key", "DETAILS"), "Save");
		// Index 1 is the second "Add attribute" link, which now belongs to the DETAILS node, so
		// PRODUCT is stored as //ART/DETAILS/PRODUCT.
		addAttribute(1, "Product", "PRODUCT", "Text field");
		// TITLE is reused at the top level, so the form is refused and then cancelled.
		addAttribute(0, "Other title", "TITLE", "Text field");
		assertTrue(app.text().contains("Another attribute under the same parent already uses this reference key."), app.text());
		app.press("Cancel");

		app.follow("Title");
		// Renaming keeps the reference key, so the XPath stays //ART/TITLE, and Required is stored
		// as MINOCCURS 1.
		app.submit(Map.of("Name", "Headline", "Required", checkbox("Required")), "Save");
		follow("Delete", linkIndex("Draft", "Delete"));
		app.press("Delete");
		// The list also contains //ART, the schema's own root row, and no longer contains
		// //ART/DRAFT after the delete.
		assertEquals("//ART,//ART/BODY,//ART/DETAILS,//ART/DETAILS/PRODUCT,//ART/SUMMARY,//ART/TITLE", value("SELECT LISTAGG(a.XPATH, ',') WITHIN GROUP (ORDER BY a.XPATH)"
				+ " FROM SCHEMAATTRIBUTE a JOIN XMLSCHEMA s ON a.SCHEMAID = s.RECORDID JOIN CONTENTCHANNEL c ON s.OWNERID = c.RECORDID WHERE c.REFERENCEKEY = 'ART'"));
		assertEquals("1", value("SELECT a.MINOCCURS FROM SCHEMAATTRIBUTE a WHERE a.XPATH = '//ART/TITLE'"));
	}

	/** Workflow 1: workflows added, a duplicate key refused, one renamed, an unused one deleted. */
	@Test
	public void workflowsAddRenameDelete() throws Exception {
		nav("Workflows", "Add");
		app.submit(Map.of("Name", "Legal review", "Reference key", "LEGAL"), "Save");
		nav("Workflows", "Add");
		app.submit(Map.of("Name", "Unused", "Reference key", "UNUSED"), "Save");
		nav("Workflows", "Add");
		app.submit(Map.of("Name", "Again", "Reference key", "LEGAL"), "Save");
		assertTrue(app.text().contains("This reference key is already used."), app.text());
		nav("Workflows", "List");
		app.follow("Legal review");
		app.submit(Map.of("Name", "Legal and compliance review"), "Save");
		assertTrue(app.text().contains("Legal and compliance review"), app.text());
		// The Unused workflow has no steps, so it can be deleted.
		follow("Delete", linkIndex("Unused", "Delete"));
		assertTrue(app.text().contains("Do you really want to delete it?"), app.text());
		// The confirmation offers Delete as a link. The last Delete link on the page is the
		// confirming one.
		app.followLast("Delete");
		assertEquals("0", value("SELECT COUNT(*) FROM WORKFLOW WHERE REFERENCEKEY = 'UNUSED'"));
		// As with repositories, the workflow's name is stored in a resource table.
		assertEquals("Legal and compliance review", value("SELECT r.NAME FROM WORKFLOWRESOURCE r JOIN WORKFLOW w ON r.WORKFLOWID = w.RECORDID WHERE w.REFERENCEKEY = 'LEGAL'"));
	}

	/** Design 8: a workflow's steps added (one rejecting to another), a duplicate key refused, reordered, one deleted. */
	@Test
	public void workflowStepsReorderAndDelete() throws Exception {
		nav("Workflows", "Add");
		app.submit(Map.of("Name", "Steps flow", "Reference key", "STEPS"), "Save");
		follow("Steps", linkIndex("Steps flow", "Steps"));
		app.follow("Add step");
		// 2 days are stored in minutes: 2 × 24 × 60 = 2880, as checked below.
		app.submit(Map.of("Name", "Write", "Reference key", "S_WRITE", "Notify after (days)", "2"), "Save");
		app.follow("Add step");
		// The rejection target is chosen by the step's name, and the stored link is checked by key
		// at the end.
		app.submit(Map.of("Name", "Check", "Reference key", "S_CHECK", "Reject to", "Write"), "Save");
		app.follow("Add step");
		app.submit(Map.of("Name", "Spare", "Reference key", "S_SPARE"), "Save");
		app.follow("Add step");
		// S_CHECK is reused, and the refused form is cancelled so the step list is shown again.
		app.submit(Map.of("Name", "Again", "Reference key", "S_CHECK"), "Save");
		assertTrue(app.text().contains("This reference key is already used."), app.text());
		app.press("Cancel");

		// The first Down link belongs to the first step, Write, so it swaps places with Check.
		follow("Down", 0);
		assertTrue(app.text().indexOf("Check") < app.text().indexOf("Write"), app.text());
		follow("Delete", linkIndex("Spare", "Delete"));
		assertTrue(app.text().contains("Do you really want to delete it?"), app.text());
		app.followLast("Delete");
		// Ordered by SORTORDER, the remaining steps read S_CHECK then S_WRITE, which confirms that
		// both the move and the delete of S_SPARE were saved.
		assertEquals("S_CHECK,S_WRITE", value("SELECT LISTAGG(s.REFERENCEKEY, ',') WITHIN GROUP (ORDER BY s.SORTORDER) FROM WORKFLOWSTEP s"
				+ " JOIN WORKFLOW w ON s.WORKFLOWID = w.RECORDID WHERE w.REFERENCEKEY = 'STEPS'"));
		assertEquals("2880", value("SELECT DEFAULTNOTIFICATIONQUEUETIME FROM WORKFLOWSTEP WHERE REFERENCEKEY = 'S_WRITE'"));
		assertEquals("S_WRITE", value("SELECT r.REFERENCEKEY FROM WORKFLOWSTEPREJECTION j JOIN WORKFLOWSTEP s ON j.WORKFLOWSTEPID = s.RECORDID"
				+ " JOIN WORKFLOWSTEP r ON j.REJECTIONSTEPID = r.RECORDID WHERE s.REFERENCEKEY = 'S_CHECK'"));
	}

	/** Workflow 2: a step's conditions added (the step shown by name; jump to a later step or publish), missing and duplicate names refused, reordered, one deleted. */
	@Test
	public void stepConditionsAddReorderDelete() throws Exception {
		nav("Workflows", "Add");
		app.submit(Map.of("Name", "Conditional", "Reference key", "COND"), "Save");
		follow("Steps", linkIndex("Conditional", "Steps"));
		// Adds three steps with keys C_FIRST, C_SECOND and C_THIRD.
		for (String step : new String[] { "First", "Second", "Third" }) {
			app.follow("Add step");
			app.submit(Map.of("Name", step, "Reference key", "C_" + step.toUpperCase()), "Save");
		}
		// Opens the conditions of the first step, First.
		follow("Conditions", 0);
		app.follow("Add condition");
		// The add page shows the owning step by its name.
		assertTrue(app.text().contains("Add condition First Name"), app.text());
		app.submit(Map.of("Name", "English only", "Condition", "The document has any of the selected values", "Go to step", "Third",
				"Document", "Any document", "Locales", "English (United States)"), "Save");
		app.follow("Add condition");
		// Saved first with an empty name and then with a taken name; each resubmit of this page
		// changes only the name field.
		app.submit(Map.of("Name", "", "Condition", "The document has all of the selected values", "Go to step", "Publish",
				"Document", "Master documents only"), "Save");
		assertTrue(app.text().contains("Enter a name."), app.text());
		app.submit(Map.of("Name", "English only"), "Save");
		assertTrue(app.text().contains("A condition with this name already exists."), app.text());
		app.submit(Map.of("Name", "Masters"), "Save");
		app.follow("Add condition");
		app.submit(Map.of("Name", "Translations", "Condition", "The document has all of the selected values", "Go to step", "Publish",
				"Document", "Translated documents only"), "Save");
		// The list numbers conditions in order. "3. Translations" proves there are three: English
		// only, Masters, Translations.
		assertTrue(app.text().contains("1. English only") && app.text().contains("3. Translations"), app.text());

		// The first Down link moves English only below Masters. The query below sorts by name, so
		// the new order itself is not checked.
		follow("Down", 0);
		follow("Delete", linkIndex("Masters", "Delete"));
		app.press("Delete");
		// Each condition becomes name:contains:evaluate-all:target, with the target being the
		// advance step's key or else "publish" when JUMPTOPUBLISH is Y. "Any of the selected
		// values" stores EVALUATEALL N, and "all of" stores Y.
		assertEquals("English only:Y:N:C_THIRD,Translations:Y:Y:publish", value("SELECT LISTAGG(c.CONDITIONNAME || ':' || c.CONDITIONCONTAINS || ':' || c.EVALUATEALL"
				+ " || ':' || COALESCE(a.REFERENCEKEY, CASE WHEN c.JUMPTOPUBLISH = 'Y' THEN 'publish' END), ',') WITHIN GROUP (ORDER BY c.CONDITIONNAME)"
				+ " FROM WORKFLOWCONDITION c JOIN WORKFLOWSTEP s ON c.WORKFLOWSTEPID = s.RECORDID LEFT JOIN WORKFLOWSTEP a ON c.ADVANCESTEPID = a.RECORDID"
				+ " WHERE s.REFERENCEKEY = 'C_FIRST'"));
		// The chosen locale is kept as its code in a separate table.
		assertEquals("en_US", value("SELECT l.LOCALEID FROM WORKFLOWCONDITIONLOCALE l JOIN WORKFLOWCONDITION c ON l.CONDITIONID = c.RECORDID"
				+ " WHERE c.CONDITIONNAME = 'English only'"));
	}


	/** Design 1 (add, delete): the super user, in the system repository, adds a repository with its administrator and deletes it with its records. */
	@Test
	public void repositoryAddAndDeleteBySuperUser() throws Exception {
		logInAsSuperUser();
		// After the login the repository chooser has System selected.
		assertTrue(app.page().matches("(?s).*<option value=\"[^\"]*\" selected>System</option>.*"), app.page());
		nav("Repositories", "Add");
		// Copied into a HashMap because Map.of is immutable and two entries are changed below for
		// the duplicate attempt.
		Map<String, String> beta = new java.util.HashMap<String, String>(Map.of("Name", "Beta Corp", "Reference key", "BETA", "Default locale", "English (United States)",
				"First name", "Bob", "Last name", "Beta", "E-mail", "bob@example.com", "User name", "bob", "Password", "Secret#2026y", "Retype password", "Secret#2026y"));
		app.submit(beta, "Save");
		assertTrue(app.text().contains("Beta Corp"), app.text());
		// Creating a repository writes a sitetree.js file under its reference key, whose tree has
		// no children yet.
		assertEquals("var renreviaSiteTree = {ref:\"BETA\",name:\"Beta Corp\",children:[]};\n", org.apache.commons.io.FileUtils.readFileToString(
				new File(System.getProperty("IM_HOME"), "resources/BETA/resources/sitetree.js"), "UTF-8"));
		nav("Repositories", "Add");
		beta.put("Name", "Beta again");
		beta.put("User name", "bob2");
		// Only the name and the user name change, so the repeated BETA key is what gets refused.
		app.submit(beta, "Save");
		assertTrue(app.text().contains("A repository with this reference key already exists."), app.text());
		// The new user is the repository's administrator, and the repository starts with an object
		// count of 0.
		assertEquals("Y|0", value("SELECT u.ADMINUSER || '|' || s.OBJECTCOUNT FROM USERINFORMATION u JOIN SITE s ON u.OWNERSITEID = s.RECORDID WHERE u.LOGIN = 'bob'"));
		// The rest of this block works inside the new repository as its own administrator.
		logIn("bob", "Secret#2026y", "BETA");
		nav("Channels", "Add content channel");
		app.submit(Map.of("Name", "Notes", "Reference key", "NOTES"), "Save");
		follow("Schema", linkIndex("Notes", "Schema"));
		addAttribute(0, "Title", "TITLE", "Text field");
		// As in the first test, the Content tab is opened from a fresh login after the schema
		// exists.
		logIn("bob", "Secret#2026y", "BETA");
		tab("Content");
		follow("Add", 0);
		app.submit(Map.of("Title", "A note"), "Save and publish");
		String site = value("SELECT RECORDID FROM SITE WHERE REFERENCEKEY = 'BETA'");
		// Three counts are joined into one string, for the repository's content, its schema
		// attributes (the //NOTES root and //NOTES/TITLE) and its ADD_REPOSITORY log entries, so a
		// single comparison checks all three.
		String left = "SELECT (SELECT COUNT(*) FROM CONTENT WHERE OWNERSITEID = '" + site + "') || (SELECT COUNT(*) FROM SCHEMAATTRIBUTE WHERE XPATH LIKE '//NOTES%')"
				+ " || (SELECT COUNT(*) FROM ACTIVITYLOG WHERE OBJECTID = '" + site + "' AND ACTIVITY = 'ADD_REPOSITORY')";
		// "121" means 1 content record, 2 attributes and 1 log entry.
		assertEquals("121", value(left));

		logInAsSuperUser();
		nav("Repositories", "List");
		follow("Delete", linkIndex("Beta Corp", "Delete"));
		app.press("Delete");
		// The same query gives "000" after the delete, so the records, the schema and the log
		// entry all went with the repository.
		assertEquals("000", value(left));
		assertEquals("0", value("SELECT COUNT(*) FROM SITE WHERE REFERENCEKEY = 'BETA'"));
		assertEquals("0", value("SELECT COUNT(*) FROM USERINFORMATION WHERE LOGIN = 'bob'"));
		// No SITEPROPERTY row is left pointing at a missing SITE row.
		assertEquals("0", value("SELECT COUNT(*) FROM SITEPROPERTY p LEFT JOIN SITE s ON p.SITEID = s.RECORDID WHERE s.RECORDID IS NULL"));
	}

	/** Design 9: categories and a sub-category, a duplicate key refused, one deleted. */
	@Test
	public void categoriesBranchesAndKeywords() throws Exception {
		nav("Categories", "Add");
		// "Save and add another" stays on the add form, so the next submit creates Regions without
		// returning to the menu.
		app.submit(Map.of("Name", "Products", "Reference key", "PRODUCTS", "Description", "Product lines"), "Save and add another");
		app.submit(Map.of("Name", "Regions", "Reference key", "REGIONS"), "Save");
		nav("Categories", "Add");
		app.submit(Map.of("Name", "Again", "Reference key", "PRODUCTS"), "Save");
		// The key PRODUCTS is refused even for a different name.
		assertTrue(app.text().contains("Another category already uses this reference key."), app.text());
		nav("Categories", "List");
		follow("Add sub-category", linkIndex("Products", "Add sub-category"));
		app.submit(Map.of("Name", "Widgets", "Reference key", "WIDGETS"), "Save");
		// Categories are TAG rows, and a sub-category points at its parent through PARENTID.
		assertEquals("PRODUCTS", value("SELECT p.REFERENCEKEY FROM TAG t JOIN TAG p ON t.PARENTID = p.RECORDID WHERE t.REFERENCEKEY = 'WIDGETS'"));

		nav("Categories", "List");
		String box = rowBox("Regions");
		// Regions is selected by its row checkbox, and the confirmation is then accepted.
		app.submit(Map.of(box, box), "Delete");
		app.press("Delete");
		assertEquals("0", value("SELECT COUNT(*) FROM TAG WHERE REFERENCEKEY = 'REGIONS'"));
		assertEquals("1", value("SELECT COUNT(*) FROM TAG WHERE REFERENCEKEY = 'PRODUCTS'"));
	}

	/** Design 11: a static data list with two items (one the default), a duplicate key refused, an item deleted. */
	@Test
	public void dataListWithItems() throws Exception {
		nav("Data lists", "Add");
		app.submit(Map.of("Name", "Severity", "Reference key", "SEVERITY", "Type", "Static"), "Save");
		nav("Data lists", "Add");
		app.submit(Map.of("Name", "Again", "Reference key", "SEVERITY", "Type", "Static"), "Save");
		assertTrue(app.text().contains("This reference key is already used."), app.text());
		nav("Data lists", "List");
		follow("Items", linkIndex("Severity", "Items"));
		// Adds an empty item row and saves it at once to trigger validation.
		app.press("Add item");
		app.press("Save");
		// Splitting with limit -1 keeps trailing parts, so length - 1 is the number of times the
		// message appears; exactly one is expected.
		assertEquals(1, app.text().split("Enter a display text and a value for each item.", -1).length - 1, app.text());
		// Display text fields have size 30 and value fields size 20. The last empty one of each is
		// the blank row, so High = 3 fills it, and Add item opens another row.
		app.submit(Map.of(emptyField("30"), "High", emptyField("20"), "3"), "Add item");
		// The names of the newly added blank row, found the same way.
		String low = emptyField("30"), lowValue = emptyField("20");
		// Cuts the page at the new row's value field and takes the name of the first checkbox
		// after it, which is that row's default box.
		String isDefault = app.page().substring(app.page().indexOf(lowValue)).replaceAll("(?s)^.*?<input type=\"checkbox\" name=\"([^\"]*)\".*$", "$1");
		app.submit(Map.of(low, "Low", lowValue, "1", isDefault, isDefault), "Save");
		// Items in SORTORDER: High with value 3 and not default, then Low with value 1 and
		// default.
		assertEquals("High=3:N,Low=1:Y", value("SELECT LISTAGG(r.NAME || '=' || r.VALUE || ':' || i.ISDEFAULTVALUE, ',') WITHIN GROUP (ORDER BY i.SORTORDER)"
				+ " FROM DATALISTITEM i JOIN DATALISTITEMRESOURCE r ON r.DATALISTITEMID = i.RECORDID JOIN DATALIST d ON i.DATALISTID = d.RECORDID WHERE d.REFERENCEKEY = 'SEVERITY'"));

		nav("Data lists", "List");
		follow("Items", linkIndex("Severity", "Items"));
		// Item texts sit inside input fields, so the row is found by the raw attribute
		// value="High" rather than by page text.
		String high = rowBox("value=\"High\"");
		app.submit(Map.of(high, high), "Delete");
		app.press("Delete");
		assertEquals("Low", value("SELECT LISTAGG(r.NAME, ',') FROM DATALISTITEMRESOURCE r JOIN DATALISTITEM i ON r.DATALISTITEMID = i.RECORDID"
				+ " JOIN DATALIST d ON i.DATALISTID = d.RECORDID WHERE d.REFERENCEKEY = 'SEVERITY'"));
	}

	/** Designs 5, 6, 7: a channel's stylesheets, a query tested and saved (a duplicate key refused), preview URLs. */
	@Test
	public void channelStylesheetsQueriesAndPreviewUrls() throws Exception {
		nav("Channels", "Add content channel");
		app.submit(Map.of("Name", "Manuals", "Reference key", "MAN"), "Save");
		follow("Stylesheets", linkIndex("Manuals", "Stylesheets"));
		// The smallest valid stylesheet; its content is not checked later.
		String xsl = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:template match=\"/\"/></xsl:stylesheet>";
		app.follow("Add stylesheet");
		app.submit(Map.of("Reference key", "WEB", "Name", "Web page", "XSL", xsl), "Save");
		app.follow("Add stylesheet");
		app.submit(Map.of("Reference key", "PRINT", "Name", "Print", "XSL", xsl), "Save");
		assertTrue(app.text().contains("Web page") && app.text().contains("Print"), app.text());
		app.follow("Add stylesheet");
		// Only the key is sent, so the page must report a missing name and a missing XSL for each
		// locale together.
		app.submit(Map.of("Reference key", "OTHER"), "Save");
		assertTrue(app.text().contains("Enter a name for each locale.") && app.text().contains("Enter the XSL for each locale."), app.text());
		// The same error page is resubmitted complete but with the key WEB, so only the duplicate
		// key is refused.
		app.submit(Map.of("Reference key", "WEB", "Name", "Web again", "XSL", xsl), "Save");
		assertTrue(app.text().contains("Another stylesheet of this channel already uses this reference key."), app.text());
		app.press("Cancel");
		app.follow("Print");
		// A rename from the edit page reached through the row link.
		app.submit(Map.of("Name", "Printable page"), "Save");
		assertEquals("Printable page,Web page", value("SELECT LISTAGG(r.NAME, ',') WITHIN GROUP (ORDER BY r.NAME) FROM STYLESHEETRESOURCE r JOIN STYLESHEET s ON r.STYLESHEETID = s.RECORDID"
				+ " JOIN XMLSCHEMA x ON s.XMLSCHEMAID = x.RECORDID JOIN CONTENTCHANNEL c ON x.OWNERID = c.RECORDID WHERE c.REFERENCEKEY = 'MAN'"));

		nav("Channels", "Content channels");
		follow("Queries", linkIndex("Manuals", "Queries"));
		app.follow("Add query");
		app.submit(Map.of("Name", "Everything", "Reference key", "ALL", "Type", "General query"), "Set type");
		Matcher locale = Pattern.compile("Locale <select name=\"([^\"]*)\"").matcher(app.page());
		assertTrue(locale.find(), app.page());
		app.submit(Map.of(locale.group(1), "English (United States)"), "Count");
		// Manuals has no published records, so both Count and Show results report zero.
		assertTrue(app.text().contains("0 found"), app.text());
		app.submit(Map.of(locale.group(1), "English (United States)"), "Show results");
		assertTrue(app.text().contains("Records found (0)"), app.text());
		// Done leaves the test view, and Save stores the query.
		app.follow("Done");
		app.press("Save");
		app.follow("Add query");
		app.submit(Map.of("Name", "Same", "Reference key", "ALL", "Type", "General query"), "Set type");
		app.press("Save");
		// The second query's ALL key is refused, so the query checked below is the one saved
		// earlier.
		assertTrue(app.text().contains("Another query already uses this reference key."), app.text());
		// The type is read through its lookup code, and LEFT(…, 6) shows that the stored XML
		// starts with a query element.
		assertEquals("GENERAL|<query", value("SELECT l.SYSTEMVALUE || '|' || LEFT(q.QUERYXML, 6) FROM QUERY q JOIN CONTENTCHANNEL c ON q.CONTENTCHANNELID = c.RECORDID"
				+ " JOIN LOOKUPCODE l ON q.QUERYTYPEID = l.RECORDID WHERE c.REFERENCEKEY = 'MAN'"));

		nav("Channels", "Content channels");
		follow("Preview URLs", linkIndex("Manuals", "Preview URLs"));
		app.follow("Add preview URL");
		app.submit(Map.of("Name", "Staging", "URL", "http://staging.example.com/man"), "Save");
		app.follow("Add preview URL");
		// Both fields empty give both messages on one page, and the resubmit below then stores
		// Live.
		app.submit(Map.of("Name", "", "URL", ""), "Save");
		assertTrue(app.text().contains("Enter a name.") && app.text().contains("Enter a URL."), app.text());
		app.submit(Map.of("Name", "Live", "URL", "http://www.example.com/man"), "Save");
		// Sorted by name, Live comes before Staging.
		assertEquals("Live=http://www.example.com/man,Staging=http://staging.example.com/man", value("SELECT LISTAGG(p.NAME || '=' || p.URL, ',') WITHIN GROUP (ORDER BY p.NAME)"
				+ " FROM CONTENTPREVIEWURL p JOIN CONTENTCHANNEL c ON p.CONTENTCHANNELID = c.RECORDID WHERE c.REFERENCEKEY = 'MAN'"));
	}

	/** Design 12: custom counters added, a duplicate key refused, one renamed. */
	@Test
	public void customCounters() throws Exception {
		nav("Custom counters", "Add");
		app.submit(Map.of("Name", "Ticket number", "Reference key", "TICKET"), "Save");
		nav("Custom counters", "Add");
		app.submit(Map.of("Name", "Order number", "Reference key", "ORDER"), "Save");
		nav("Custom counters", "Add");
		// ORDER is reused with another name.
		app.submit(Map.of("Name", "Again", "Reference key", "ORDER"), "Save");
		assertTrue(app.text().contains("Another counter already uses this reference key."), app.text());
		nav("Custom counters", "List");
		app.follow("Ticket number");
		app.submit(Map.of("Name", "Support ticket number"), "Save");
		// Counters are kept as TAG rows whose lookup code has system value METRICTAG, and the
		// renamed one now sorts after Order number.
		assertEquals("Order number,Support ticket number", value("SELECT LISTAGG(r.NAME, ',') WITHIN GROUP (ORDER BY r.NAME) FROM TAGRESOURCE r JOIN TAG t ON r.TAGID = t.RECORDID"
				+ " JOIN LOOKUPCODE l ON t.LOOKUPCODEID = l.RECORDID WHERE l.SYSTEMVALUE = 'METRICTAG'"));
	}

	/**
	 * Design 10: the super user gives the system e-mail channel's schema a subject and a message (System channels,
	 * from within the repository); the repository's administrator then writes an event's name, subject and message
	 * for the repository's locale.
	 */
	@Test
	public void emailEventTextPerLocale() throws Exception {
		logInAsSuperUser();
		// The first select on the super user's page is the repository chooser; its name is
		// generated.
		Matcher repository = Pattern.compile("<select name=\"([^\"]*)\"").matcher(app.page());
		assertTrue(repository.find(), app.page());
		// The option's value is taken from the entry whose text starts with the ACME repository's
		// name.
		Matcher acme = Pattern.compile("<option value=\"([^\"]*)\"[^>]*>Acme Support").matcher(app.page());
		assertTrue(acme.find(), app.page());
		// Go switches the super user into that repository, so System channels below are the ones
		// seen from within it.
		app.submit(Map.of(repository.group(1), acme.group(1)), "Go");
		nav("Channels", "System channels");
		follow("Schema", linkIndex("Email Templates", "Schema"));
		// These two schema attributes become the Subject and Message fields of every e-mail event
		// form.
		addAttribute(0, "Subject", "SUBJECT", "Text field");
		addAttribute(0, "Message", "MESSAGE", "Text area");
		assertTrue(app.text().contains("Subject (Text field)") && app.text().contains("Message (Text area)"), app.text());
		nav("E-mails", "Add");
		// The key field and the per-locale name field have generated names, which are found by
		// their labels.
		Matcher key = Pattern.compile("Reference key: <input type=\"text\" name=\"([^\"]*)\"").matcher(app.page());
		Matcher eventName = Pattern.compile("<td>English \\(United States\\)</td><td><input type=\"text\" name=\"([^\"]*)\"").matcher(app.page());
		assertTrue(key.find() && eventName.find(), app.page());
		app.submit(Map.of(key.group(1), "ORDER_SHIPPED", eventName.group(1), "Order shipped"), "Save");
		// The list heading shows a count of 4 followed by the new event's name.
		assertTrue(app.text().contains("E-mail Events (4) Order shipped"), app.text());

		logIn();
		nav("E-mails", "List");
		// After switching back to the repository's administrator, the list offers no "Add e-mail
		// event" link.
		assertTrue(!app.text().contains("Add e-mail event"), app.text());
		app.follow("Password reset");
		Matcher name = Pattern.compile("<td>English \\(United States\\)</td><td><input type=\"text\" name=\"([^\"]*)\"").matcher(app.page());
		assertTrue(name.find(), app.page());
		// Subject and Message are addressed by label because they come from the schema attributes
		// added above.
		app.submit(Map.of(name.group(1), "Your password was reset", "Subject", "Password reset", "Message", "Your password was reset."), "Save");
		assertTrue(app.text().contains("Your password was reset"), app.text());
		// The event's text for en_US is stored as XML, with one element per schema attribute under
		// EMAIL.
		assertEquals("Your password was reset|en_US|<EMAIL><SUBJECT>Password reset</SUBJECT><MESSAGE>Your password was reset.</MESSAGE></EMAIL>",
				value("SELECT r.NAME || '|' || r.LOCALEID || '|' || r.XML FROM EVENTRESOURCE r JOIN EVENT e ON r.EVENTID = e.RECORDID"
				+ " JOIN SITE s ON e.SITEID = s.RECORDID JOIN LOOKUPCODE c ON e.EVENTTYPEID = c.RECORDID WHERE s.REFERENCEKEY = 'ACME' AND c.SYSTEMVALUE = 'PASSWORD_RESET'"));
	}

	// helpers

	/** Logs in as the super user of the system repository (its login answers with redirect.jsp, which sends the browser back to the login form's address). */
	private static void logInAsSuperUser() throws Exception {
		// A new browser before the root page, as in logIn.
		app.newBrowser();
		app.get("/");
		// The form's action is captured before logging in, because the page after the login no
		// longer carries it.
		Matcher form = Pattern.compile("<form[^>]*action=\"([^\"]*)\"").matcher(app.page());
		assertTrue(form.find(), app.page());
		app.submit(Map.of("User name", "admin", "Password", "admin", "Repository", "SYSTEM"), "Log in");
		// When the response is the redirect page, the browser is sent by hand to the captured form
		// address.
		if (app.page().contains("redirect.jsp")) {
			app.get(form.group(1));
		}
	}

	/** The value a browser sends for the checked box labelled label. */
	private static String checkbox(String label) {
		// The label cell must directly precede the cell holding the checkbox, and the box's value
		// attribute must follow its name.
		Matcher m = Pattern.compile("<td>" + Pattern.quote(label) + "</td><td><input type=\"checkbox\" name=\"[^\"]*\" value=\"([^\"]*)\"").matcher(app.page());
		assertTrue(m.find(), app.page());
		return m.group(1);
	}

	/** The name of the checkbox of the list row showing text (the last box before it). */
	private static String rowBox(String text) {
		// Matches a checkbox, then any text that does not start another checkbox, then text. The
		// closest box before text wins, so a row resolves to its own box.
		Matcher m = Pattern.compile("(?s)<input type=\"checkbox\" name=\"([^\"]*)\"[^>]*/>(?:(?!<input type=\"checkbox\").)*?" + Pattern.quote(text)).matcher(app.page());
		assertTrue(m.find(), app.page());
		return m.group(1);
	}

	/** Opens the Repository tab and follows the entry link of its side menu section. */
	private static void nav(String section, String link) throws Exception {
		// Always starts from the Repository tab, because the side menu used here belongs to that
		// tab.
		tab("Repository");
		// The section's block ends at the first closing div after it, so a link is searched only
		// within the named section.
		Matcher block = Pattern.compile("(?s)<div class=\"navSection\"><b>" + Pattern.quote(section) + "</b>(.*?)</div>").matcher(app.page());
		assertTrue(block.find(), app.page());
		Matcher a = Pattern.compile("<a href=\"([^\"]*)\"[^>]*>" + Pattern.quote(link) + "</a>").matcher(block.group(1));
		assertTrue(a.find(), block.group(1));
		// Hrefs come HTML-escaped, so &amp; is turned back into & before the request.
		app.get(a.group(1).replace("&amp;", "&"));
	}

	/** Opens a tab of the main navigation bar. */
	private static void tab(String name) throws Exception {
		// The tab's href is matched only when the anchor carries a mainNavItem class and wraps the
		// label in a navBarItem span.
		Matcher tab = Pattern.compile("<a href=\"([^\"]*)\" class=\"mainNavItem[^\"]*\"><span class=\"navBarItem\">" + Pattern.quote(name) + "</span>").matcher(app.page());
		assertTrue(tab.find(), app.page());
		app.get(tab.group(1));
	}

	/** The links of the last page: {text, href}. */
	private static List<String[]> links() {
		List<String[]> links = new ArrayList<String[]>();
		// Anchors are taken in page order; (?s) lets a link's text span several lines.
		Matcher m = Pattern.compile("(?s)<a\\s[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>").matcher(app.page());
		while (m.find()) {
			// Inner tags become spaces and whitespace runs collapse. For example, an anchor with
			// href "x?a=1&amp;b=2" and text "<b>Edit</b>" becomes {"Edit", "x?a=1&b=2"}.
			links.add(new String[] { m.group(2).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim(), m.group(1).replace("&amp;", "&") });
		}
		return links;
	}

	/** Follows the n-th (from 0) link whose text is text. */
	private static void follow(String text, int n) throws Exception {
		int seen = 0;
		for (String[] link : links()) {
			// seen is compared before it is increased. With n = 1 the first match moves seen to 1
			// and is skipped, and the second match is followed.
			if (link[0].equals(text) && seen++ == n) {
				app.get(link[1]);
				return;
			}
		}
		// Fails with the page text, so a missing link shows what the page offered instead.
		throw new AssertionError("No link " + text + " #" + n + ":\n" + app.text());
	}

	/** The index among the links named text of the first one after the link named row (a row's own action). */
	private static int linkIndex(String row, String text) {
		// n counts the links named text that come before any link named row.
		int n = 0;
		boolean inRow = false;
		for (String[] link : links()) {
			// Once a link named row has been seen, inRow stays true. For links "A, Delete, B,
			// Delete", linkIndex("B", "Delete") counts the first Delete (n = 1) and returns 1 at
			// the second.
			inRow = inRow || link[0].equals(row);
			if (link[0].equals(text)) {
				if (inRow) {
					return n;
				}
				n++;
			}
		}
		throw new AssertionError("No link " + text + " after " + row + ":\n" + app.text());
	}

	/** The name of the last empty text field of the given size on the page (a new list row). */
	private static String emptyField(String size) {
		// A field that carries a value attribute after its name does not match, so only blank
		// fields count.
		Matcher m = Pattern.compile("<input type=\"text\" name=\"([^\"]*)\" size=\"" + size + "\"/>").matcher(app.page());
		String name = null;
		// Every match replaces the last, so the result is the last blank field of that size.
		while (m.find()) {
			name = m.group(1);
		}
		assertTrue(name != null, app.page());
		return name;
	}

	/**
	 * Covers the two-step form: Apply type shows the options for the chosen type, then Save stores
	 * the attribute. under picks the "Add attribute" link as follow() counts it.
	 */
	private static void addAttribute(int under, String name, String key, String type) throws Exception {
		follow("Add attribute", under);
		app.submit(Map.of("Name", name, "Reference key", key, "Type", type), "Apply type");
		app.submit(Map.of("Name", name, "Reference key", key), "Save");
	}

	private static String value(String sql) throws Exception {
		// The connection and result set are closed by try-with-resources.
		try (Connection c = app.connection(); ResultSet rs = c.createStatement().executeQuery(sql)) {
			// Only the first row is read and its first column is returned as a string; every query
			// above is written to yield one row.
			rs.next();
			return rs.getString(1);
		}
	}
}
