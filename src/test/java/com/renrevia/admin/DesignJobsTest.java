package com.renrevia.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Issue 14: the Repository tab's design jobs (repositories, views, channels, schemas, workflow steps) and the
 * workflow jobs, each run from the side menu as a browser would, checked in the database. One webapp for
 * the class: the first repository and its administrator are created once; each test makes its own items.
 */
public class DesignJobsTest {

	private static WebAppTestSupport app;

	@BeforeAll
	static void firstRunAndLogin() throws Exception {
		app = new WebAppTestSupport();
		app.get("/");
		app.submit(Map.of("Name", "Acme Support", "Reference key", "ACME", "Default locale", "English (United States)",
				"First name", "Ada", "Last name", "Admin", "E-mail", "ada@example.com", "User name", "ada",
				"Password", "Secret#2026x", "Retype password", "Secret#2026x"), null);
		app.newBrowser();
		app.get("/");
		app.submit(Map.of("User name", "ada", "Password", "Secret#2026x", "Repository", "ACME"), "Log in");
	}

	@AfterAll
	static void stop() throws Exception {
		app.close();
	}

	/** Design 1: preview, edit (a required name, auto-assign), and a repository attribute filled in on the edit page. */
	@Test
	public void repositoryEditWithItsAttributes() throws Exception {
		nav("Repository", "Manage");
		assertTrue(app.text().contains("Review: Acme Support"), app.text());
		app.follow("Repository attributes");
		follow("Add attribute", 0);
		app.submit(Map.of("Name", "Region", "Reference key", "REGION", "Type", "Text field"), "Apply type");
		app.submit(Map.of("Name", "Region", "Reference key", "REGION"), "Save");
		assertTrue(app.text().contains("Region ((Text field))"), app.text());

		nav("Repository", "Manage");
		app.follow("Edit");
		app.submit(Map.of("Name", ""), "Save");
		assertTrue(app.text().contains("Enter a name."), app.text());
		app.submit(Map.of("Name", "Acme Support Desk", "Auto-assign on start", "on", "Region", "EMEA"), "Save");
		assertTrue(app.text().contains("Review: Acme Support Desk"), app.text());
		assertEquals("Y", value("SELECT AUTOASSIGNONINIT FROM SITE WHERE REFERENCEKEY = 'ACME'"));
		assertEquals("Acme Support Desk", value("SELECT r.NAME FROM SITERESOURCE r JOIN SITE s ON r.SITEID = s.RECORDID WHERE s.REFERENCEKEY = 'ACME'"));
		assertTrue(value("SELECT p.XMLCONTENT FROM SITEPROPERTY p JOIN SITE s ON p.SITEID = s.RECORDID WHERE s.REFERENCEKEY = 'ACME'")
				.contains("<REGION>EMEA</REGION>"));
	}

	/** Design 2: views and a sub-view in the tree, a duplicate key refused, a view deleted. */
	@Test
	public void viewsTreeAddEditDelete() throws Exception {
		nav("Views", "Add");
		app.submit(Map.of("View Name", "Partners", "Reference key", "PARTNERS"), "Save");
		nav("Views", "Add");
		app.submit(Map.of("View Name", "Customers", "Reference key", "CUST"), "Save");
		nav("Views", "Add");
		app.submit(Map.of("View Name", "Other", "Reference key", "CUST"), "Save");
		assertTrue(app.text().contains("already uses this reference key"), app.text());
		nav("Views", "List");
		follow("Add sub-view", linkIndex("Partners", "Add sub-view"));
		app.submit(Map.of("View Name", "Gold Partners", "Reference key", "GOLD"), "Save");
		assertEquals("PARTNERS", value("SELECT p.REFERENCEKEY FROM SITE s JOIN SITE p ON s.PARENTID = p.RECORDID WHERE s.REFERENCEKEY = 'GOLD'"));

		nav("Views", "List");
		app.follow("Customers");
		app.submit(Map.of("View Name", "Customers EU"), "Save");
		assertTrue(app.text().contains("Customers EU"), app.text());
		Matcher box = Pattern.compile("(?s)<input type=\"checkbox\" name=\"([^\"]*)\"[^>]*/>(?:(?!<input type=\"checkbox\").)*?Customers EU").matcher(app.page());
		assertTrue(box.find(), app.page());
		app.submit(Map.of(box.group(1), "on"), "Delete");
		app.press("Delete");
		assertEquals("0", value("SELECT COUNT(*) FROM SITE WHERE REFERENCEKEY = 'CUST'"));
		assertEquals("1", value("SELECT COUNT(*) FROM SITE WHERE REFERENCEKEY = 'PARTNERS'"));
	}

	/** Design 3: content channels added (each with its schema), a duplicate key refused, one renamed, one deleted. */
	@Test
	public void contentChannelsAddEditDelete() throws Exception {
		nav("Channels", "Add content channel");
		app.submit(Map.of("Name", "Release Notes", "Reference key", "RN", "ID prefix", "RN-", "Counter", "100", "Versions to keep", "5"), "Save");
		nav("Channels", "Add content channel");
		app.submit(Map.of("Name", "Scratch", "Reference key", "SCRATCH"), "Save");
		nav("Channels", "Add content channel");
		app.submit(Map.of("Name", "Other", "Reference key", "RN"), "Save");
		assertTrue(app.text().contains("This reference key is already used."), app.text());
		app.submit(Map.of("Name", "", "Reference key", "NEW"), "Save");
		assertTrue(app.text().contains("Enter a name."), app.text());

		nav("Channels", "Content channels");
		app.follow("Release Notes");
		app.submit(Map.of("Name", "Product Release Notes"), "Save");
		assertTrue(app.text().contains("Product Release Notes"), app.text());
		assertEquals("RN-|100|5", value("SELECT COUNTERPREFIX || '|' || COUNTER || '|' || NUMBEROFVERSIONS FROM CONTENTCHANNEL WHERE REFERENCEKEY = 'RN'"));
		assertEquals("1", value("SELECT COUNT(*) FROM XMLSCHEMA s JOIN CONTENTCHANNEL c ON s.OWNERID = c.RECORDID WHERE c.REFERENCEKEY = 'SCRATCH'"));

		follow("Delete", linkIndex("Scratch", "Delete"));
		app.press("Delete");
		assertEquals("0", value("SELECT COUNT(*) FROM CONTENTCHANNEL WHERE REFERENCEKEY = 'SCRATCH'"));
		assertEquals("1", value("SELECT COUNT(*) FROM CONTENTCHANNEL WHERE REFERENCEKEY = 'RN'"));
	}

	/** Design 4: a channel's schema: attributes and a node with a child attribute, a duplicate key refused, one edited, one deleted. */
	@Test
	public void schemaAttributesTree() throws Exception {
		nav("Channels", "Add content channel");
		app.submit(Map.of("Name", "Articles", "Reference key", "ART"), "Save");
		follow("Schema", linkIndex("Articles", "Schema"));
		addAttribute(0, "Title", "TITLE", "Text field");
		addAttribute(0, "Body", "BODY", "Text area");
		addAttribute(0, "Draft", "DRAFT", "Yes/No");
		follow("Add node", 0);
		app.submit(Map.of("Name", "Details", "Reference key", "DETAILS"), "Save");
		addAttribute(1, "Product", "PRODUCT", "Text field");
		addAttribute(0, "Other title", "TITLE", "Text field");
		assertTrue(app.text().contains("Another attribute under the same parent already uses this reference key."), app.text());
		app.press("Cancel");

		app.follow("Title");
		app.submit(Map.of("Name", "Headline", "Required", "on"), "Save");
		follow("Delete", linkIndex("Draft", "Delete"));
		app.press("Delete");
		assertEquals("//ART,//ART/BODY,//ART/DETAILS,//ART/DETAILS/PRODUCT,//ART/TITLE", value("SELECT LISTAGG(a.XPATH, ',') WITHIN GROUP (ORDER BY a.XPATH)"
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
		follow("Delete", linkIndex("Unused", "Delete"));
		assertTrue(app.text().contains("Do you really want to delete this workflow?"), app.text());
		app.followLast("Delete");
		assertEquals("0", value("SELECT COUNT(*) FROM WORKFLOW WHERE REFERENCEKEY = 'UNUSED'"));
		assertEquals("Legal and compliance review", value("SELECT r.NAME FROM WORKFLOWRESOURCE r JOIN WORKFLOW w ON r.WORKFLOWID = w.RECORDID WHERE w.REFERENCEKEY = 'LEGAL'"));
	}

	/** Design 8: a workflow's steps added (one rejecting to another), a duplicate key refused, reordered, one deleted. */
	@Test
	public void workflowStepsReorderAndDelete() throws Exception {
		nav("Workflows", "Add");
		app.submit(Map.of("Name", "Steps flow", "Reference key", "STEPS"), "Save");
		follow("Steps", linkIndex("Steps flow", "Steps"));
		app.follow("Add step");
		app.submit(Map.of("Name", "Write", "Reference key", "S_WRITE", "Notify after (days)", "2"), "Save");
		app.follow("Add step");
		app.submit(Map.of("Name", "Check", "Reference key", "S_CHECK", "Reject to", "Write"), "Save");
		app.follow("Add step");
		app.submit(Map.of("Name", "Spare", "Reference key", "S_SPARE"), "Save");
		app.follow("Add step");
		app.submit(Map.of("Name", "Again", "Reference key", "S_CHECK"), "Save");
		assertTrue(app.text().contains("This reference key is already used."), app.text());
		app.press("Cancel");

		follow("Down", 0);
		assertTrue(app.text().indexOf("Check") < app.text().indexOf("Write"), app.text());
		follow("Delete", linkIndex("Spare", "Delete"));
		app.followLast("Delete");
		assertEquals("S_CHECK,S_WRITE", value("SELECT LISTAGG(s.REFERENCEKEY, ',') WITHIN GROUP (ORDER BY s.SORTORDER) FROM WORKFLOWSTEP s"
				+ " JOIN WORKFLOW w ON s.WORKFLOWID = w.RECORDID WHERE w.REFERENCEKEY = 'STEPS'"));
		assertEquals("2880", value("SELECT DEFAULTNOTIFICATIONQUEUETIME FROM WORKFLOWSTEP WHERE REFERENCEKEY = 'S_WRITE'"));
		assertEquals("S_WRITE", value("SELECT r.REFERENCEKEY FROM WORKFLOWSTEPREJECTION j JOIN WORKFLOWSTEP s ON j.WORKFLOWSTEPID = s.RECORDID"
				+ " JOIN WORKFLOWSTEP r ON j.REJECTIONSTEPID = r.RECORDID WHERE s.REFERENCEKEY = 'S_CHECK'"));
	}

	/** Workflow 2: a step's conditions added (jump to a later step or publish), missing and duplicate names refused, reordered, one deleted. */
	@Test
	public void stepConditionsAddReorderDelete() throws Exception {
		nav("Workflows", "Add");
		app.submit(Map.of("Name", "Conditional", "Reference key", "COND"), "Save");
		follow("Steps", linkIndex("Conditional", "Steps"));
		for (String step : new String[] { "First", "Second", "Third" }) {
			app.follow("Add step");
			app.submit(Map.of("Name", step, "Reference key", "C_" + step.toUpperCase()), "Save");
		}
		follow("Conditions", 0);
		app.follow("Add condition");
		app.submit(Map.of("Name", "English only", "Condition", "The document has any of the selected values", "Go to step", "Third",
				"Document", "Any document", "Locales", "English (United States)"), "Save");
		app.follow("Add condition");
		app.submit(Map.of("Name", "", "Condition", "The document has all of the selected values", "Go to step", "Publish",
				"Document", "Master documents only"), "Save");
		assertTrue(app.text().contains("Enter a name."), app.text());
		app.submit(Map.of("Name", "English only"), "Save");
		assertTrue(app.text().contains("A condition with this name already exists."), app.text());
		app.submit(Map.of("Name", "Masters"), "Save");
		app.follow("Add condition");
		app.submit(Map.of("Name", "Translations", "Condition", "The document has all of the selected values", "Go to step", "Publish",
				"Document", "Translated documents only"), "Save");
		assertTrue(app.text().contains("1. English only") && app.text().contains("3. Translations"), app.text());

		follow("Down", 0);
		follow("Delete", linkIndex("Masters", "Delete"));
		app.press("Delete");
		assertEquals("English only:Y:N:C_THIRD,Translations:Y:Y:publish", value("SELECT LISTAGG(c.CONDITIONNAME || ':' || c.CONDITIONCONTAINS || ':' || c.EVALUATEALL"
				+ " || ':' || COALESCE(a.REFERENCEKEY, CASE WHEN c.JUMPTOPUBLISH = 'Y' THEN 'publish' END), ',') WITHIN GROUP (ORDER BY c.CONDITIONNAME)"
				+ " FROM WORKFLOWCONDITION c JOIN WORKFLOWSTEP s ON c.WORKFLOWSTEPID = s.RECORDID LEFT JOIN WORKFLOWSTEP a ON c.ADVANCESTEPID = a.RECORDID"
				+ " WHERE s.REFERENCEKEY = 'C_FIRST'"));
		assertEquals("en_US", value("SELECT l.LOCALEID FROM WORKFLOWCONDITIONLOCALE l JOIN WORKFLOWCONDITION c ON l.CONDITIONID = c.RECORDID"
				+ " WHERE c.CONDITIONNAME = 'English only'"));
	}

	// helpers

	/** Follows the entry link of the side menu section (Repository tab). */
	private static void nav(String section, String link) throws Exception {
		if (!app.page().contains("class=\"navSection\"")) {
			app.followLast("Repository");
		}
		Matcher block = Pattern.compile("(?s)<div class=\"navSection\"><b>" + Pattern.quote(section) + "</b>(.*?)</div>").matcher(app.page());
		if (!block.find()) {
			app.followLast("Repository");
			block = Pattern.compile("(?s)<div class=\"navSection\"><b>" + Pattern.quote(section) + "</b>(.*?)</div>").matcher(app.page());
			assertTrue(block.find(), app.page());
		}
		Matcher a = Pattern.compile("<a href=\"([^\"]*)\"[^>]*>" + Pattern.quote(link) + "</a>").matcher(block.group(1));
		assertTrue(a.find(), block.group(1));
		app.get(a.group(1).replace("&amp;", "&"));
	}

	/** The links of the last page: {text, href}. */
	private static List<String[]> links() {
		List<String[]> links = new ArrayList<String[]>();
		Matcher m = Pattern.compile("(?s)<a\\s[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>").matcher(app.page());
		while (m.find()) {
			links.add(new String[] { m.group(2).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim(), m.group(1).replace("&amp;", "&") });
		}
		return links;
	}

	/** Follows the n-th (from 0) link whose text is text. */
	private static void follow(String text, int n) throws Exception {
		int seen = 0;
		for (String[] link : links()) {
			if (link[0].equals(text) && seen++ == n) {
				app.get(link[1]);
				return;
			}
		}
		throw new AssertionError("No link " + text + " #" + n + ":\n" + app.text());
	}

	/** The index among the links named text of the first one after the link named row (a row's own action). */
	private static int linkIndex(String row, String text) {
		int n = 0;
		boolean inRow = false;
		for (String[] link : links()) {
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

	private static void addAttribute(int under, String name, String key, String type) throws Exception {
		follow("Add attribute", under);
		app.submit(Map.of("Name", name, "Reference key", key, "Type", type), "Apply type");
		app.submit(Map.of("Name", name, "Reference key", key), "Save");
	}

	private static String value(String sql) throws Exception {
		try (Connection c = app.connection(); ResultSet rs = c.createStatement().executeQuery(sql)) {
			rs.next();
			return rs.getString(1);
		}
	}
}
