package com.renrevia.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.HashMap;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import jakarta.mail.internet.MimeMessage;

/**
 * Sign-in and the application area, driven over
 * HTTP on one webapp whose first repository ACME (administrator ada) is made in setUp, with its mail
 * sent to an in-process SMTP server (GreenMail) set on the system repository's e-mail configuration page.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class SignInJobsTest {

	private static WebAppTestSupport app;
	private static GreenMail smtp;
	private static String password = "Secret#2026x";

	@BeforeAll
	public static void setUp() throws Exception {
		smtp = new GreenMail(new ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		smtp.start();
		app = new WebAppTestSupport();
		app.get("/");
		app.submit(Map.of("Name", "Acme Support", "Reference key", "ACME", "Default locale", "English (United States)",
				"First name", "Ada", "Last name", "Admin", "E-mail", "ada@example.com", "User name", "ada",
				"Password", password, "Retype password", password), null);
		// the mail of the login page (lock, lost password) goes through the system configuration's SMTP server
		logInAsSuperUser();
		app.follow("Tools");
		app.followLast("Configuration");
		app.follow("E-mail (SMTP)");
		app.submit(Map.of("SMTP host", "localhost:" + smtp.getSmtp().getPort()), "Save");
	}

	@AfterAll
	public static void tearDown() throws Exception {
		app.close();
		smtp.stop();
	}

	private static String logIn() throws Exception {
		app.newBrowser();
		app.get("/");
		return app.submit(Map.of("User name", "ada", "Password", password, "Repository", "ACME"), "Log in");
	}

	/**
	 * Logs in to the system repository: the login answers with a redirect to redirect.jsp, which sends the
	 * browser back to the login form's address to end the login; without JSP support in the test's Jetty
	 * the test makes that second request itself.
	 */
	private static void logInAsSuperUser() throws Exception {
		app.newBrowser();
		app.get("/");
		Matcher form = Pattern.compile("<form[^>]*action=\"([^\"]*)\"").matcher(app.page());
		assertTrue(form.find(), app.page());
		app.submit(Map.of("User name", "admin", "Password", "admin", "Repository", "SYSTEM"), "Log in");
		if (app.page().contains("redirect.jsp")) {
			app.get(form.group(1));
		}
	}

	private static String query(String sql) throws Exception {
		try (Connection c = app.connection(); ResultSet rs = c.createStatement().executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** The path and query of the first link like pattern in the newest mail. */
	private static String mailedLink(String pattern) throws Exception {
		MimeMessage[] mails = smtp.getReceivedMessages();
		Matcher m = Pattern.compile("https?://[^/\\s\"]+(" + pattern + ")").matcher(GreenMailUtil.getBody(mails[mails.length - 1]));
		assertTrue(m.find(), GreenMailUtil.getBody(mails[mails.length - 1]));
		return m.group(1);
	}

	/** The fifth wrong password locks the account and mails a link that unlocks it with its token. */
	@Test
	@Order(1)
	public void logInLocksAfterFailuresAndTheMailedLinkUnlocks() throws Exception {
		app.newBrowser();
		app.get("/");
		app.submit(Map.of("User name", "", "Password", "x", "Repository", "ACME"), "Log in");
		assertTrue(app.text().contains("Enter your user name."), app.text());
		for (int i = 1; i <= 5; i++) {
			app.submit(Map.of("User name", "ada", "Password", "wrong" + i, "Repository", "ACME"), "Log in");
		}
		app.submit(Map.of("User name", "ada", "Password", password, "Repository", "ACME"), "Log in");
		assertTrue(app.text().contains("Your account is locked"), app.text());
		assertEquals("L", query("SELECT ACTIVE FROM USERINFORMATION WHERE LOGIN = 'ada'"));
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		assertEquals("[ACME] Your account was locked", smtp.getReceivedMessages()[0].getSubject());

		// the user's id and today's stamp without the mailed token do not unlock
		String link = mailedLink("/\\?repository=ACME&ut=\\w+&ts=\\d+&token=\\w+");
		app.newBrowser();
		app.get(link.substring(0, link.indexOf("&token=")));
		assertEquals("L", query("SELECT ACTIVE FROM USERINFORMATION WHERE LOGIN = 'ada'"));
		app.newBrowser();
		app.get(link);
		assertEquals("Y", query("SELECT ACTIVE FROM USERINFORMATION WHERE LOGIN = 'ada'"));
		assertEquals("4", query("SELECT STATUS FROM TASK WHERE ENTITYNAME = 'InactiveAccountTask'"));
		app.submit(Map.of("User name", "ada", "Password", password), "Log in");
		assertTrue(app.text().contains("Welcome, Ada Admin") && app.text().contains("Inbox"), app.text());
	}

	/** A lost password is reset through the mailed link; the account stays locked until then. */
	@Test
	@Order(2)
	public void lostPasswordIsResetThroughTheMailedLink() throws Exception {
		app.newBrowser();
		app.get("/");
		app.follow("Forgot your password?");
		app.submit(Map.of("E-mail", "nobody@example.com", "Repository", "ACME"), "Send");
		assertTrue(app.text().contains("No user with this e-mail address"), app.text());
		int mails = smtp.getReceivedMessages().length;
		app.submit(Map.of("E-mail", "ada@example.com", "Repository", "ACME"), "Send");
		assertTrue(app.text().contains("has been sent"), app.text());
		assertTrue(smtp.waitForIncomingEmail(5000, mails + 1));
		assertEquals("L", query("SELECT ACTIVE FROM USERINFORMATION WHERE LOGIN = 'ada'"));

		app.newBrowser();
		app.get(mailedLink("/\\?params=[\\w\\-%=]+"));
		app.submit(Map.of("User name", "ada", "Repository", "ACME"), "Reset password");
		app.submit(Map.of("New password", "Reset#2026a", "Retype password", "Reset#2026b"), "Save");
		assertTrue(app.text().contains("The passwords do not match."), app.text());
		app.submit(Map.of("New password", "Reset#2026a", "Retype password", "Reset#2026a"), "Save");
		password = "Reset#2026a";
		assertEquals("Y", query("SELECT ACTIVE FROM USERINFORMATION WHERE LOGIN = 'ada'"));
		logIn();
		assertTrue(app.text().contains("Welcome, Ada Admin"), app.text());
	}

	/** The caller's IQ session ID is kept and sent back; logging out is written to the activity log and ends the session. */
	@Test
	@Order(3)
	public void logOutEndsTheSession() throws Exception {
		app.header("IQ_SESSION_ID", "caller-iq-42");
		try {
			logIn();
		} finally {
			app.header("IQ_SESSION_ID", null);
		}
		app.follow("My account");
		assertEquals("caller-iq-42", app.responseHeader("IQ_SESSION_ID"));
		String logouts = query("SELECT COUNT(*) FROM ACTIVITYLOG WHERE ACTIVITY = 'USER_LOGOUT'");
		app.follow("Log out");
		assertTrue(app.text().contains("You have been logged out"), app.text());
		assertEquals(Integer.parseInt(logouts) + 1, Integer.parseInt(query("SELECT COUNT(*) FROM ACTIVITYLOG WHERE ACTIVITY = 'USER_LOGOUT'")));
		app.get("/wo/99.0.0");
		assertTrue(app.text().contains("Your session has timed out"), app.text());
	}

	/** A post that comes from another site ends the session on the login page and changes nothing. */
	@Test
	@Order(4)
	public void postFromAnotherSiteIsRefused() throws Exception {
		logIn();
		// a referring address whose posts skip the check lets through no other page that names it further on
		app.follow("Tools");
		app.follow("Configuration", 1);
		app.follow("Expert mode");
		Matcher edit = Pattern.compile("(?s)<td>SKIP_CSRF_VALIDATION<(?:(?!</tr>).)*?<a href=\"([^\"]*)\">Edit</a>").matcher(app.page());
		assertTrue(edit.find(), app.page());
		app.get(edit.group(1));
		app.submit(Map.of("Value", "https://portal.example.com"), "Save");
		app.follow("My account");
		app.header("Origin", "http://evil.example");
		app.header("Referer", "http://evil.example/links?to=https://portal.example.com");
		try {
			app.submit(Map.of("Last name", "Forged"), "Save");
		} finally {
			app.header("Origin", null);
			app.header("Referer", null);
		}
		assertTrue(app.text().contains("The request could not be verified"), app.text());
		assertEquals("Admin", query("SELECT LASTNAME FROM USERINFORMATION WHERE LOGIN = 'ada'"));
		app.follow("Forgot your password?");
		assertTrue(app.text().contains("Your session has timed out"), app.text());
	}

	/**
	 * A posted value the input rules refuse is not saved; the form comes back with the entry and the error, on the login pages too.
	 * Cancel (its click names its action in parentAction, as a browser runs it) leaves the form, also where it runs another action (Add parameter,
	 * Add work team); a value encoded twice opens the system error page.
	 */
	@Test
	@Order(5)
	public void securityFilterSendsRefusedInputBackToTheForm() throws Exception {
		app.newBrowser();
		app.get("/");
		app.follow("Forgot your password?");
		app.header("Referer", "http://localhost:" + app.port() + app.path());
		try {
			clickButton(Map.of("E-mail", "<script>alert(1)</script>"), "Send");
		} finally {
			app.header("Referer", null);
		}
		assertTrue(app.page().contains("id=\"securityErrorDisplay\"") && app.page().contains("errorValue.push(\"email\")"), app.page());
		logIn();
		Matcher link = Pattern.compile("href=\"([^\"]*)\"[^>]*>My account</a>").matcher(app.page());
		assertTrue(link.find(), app.page());
		app.follow("My account");
		app.header("Referer", "http://localhost:" + app.port() + link.group(1));
		try {
			app.submit(Map.of("Alias", "<script>alert(1)</script>", "First name", "Adaline"), "Save");
		} finally {
			app.header("Referer", null);
		}
		assertTrue(app.page().contains("id=\"securityErrorDisplay\"") && app.page().contains("errorValue.push(\""), app.page());
		assertEquals("Ada", query("SELECT FIRSTNAME FROM USERINFORMATION WHERE LOGIN = 'ada'"));
		assertEquals("2", query("SELECT COUNT(*) FROM SECURITYAUDITLOG WHERE ACTION = 'SECURITY_ESAPI_LOG' AND COMMENTS LIKE '%&lt;script&gt;%'"));

		clickButton(Map.of("Alias", "<script>alert(1)</script>"), "Cancel");
		assertTrue(!app.page().contains("securityErrorDisplay") && !app.text().contains("Show e-mail"), app.text());
		// the Cancel of Add parameter and of Add work team, bound to other actions, names a cancel action too; Save is still refused
		app.follow("Tools");
		app.followLast("Configuration");
		app.follow("Expert mode");
		app.follow("Add parameter");
		clickButton(Map.of("Name", "ACME_X", "Value", "<script>alert(3)</script>"), "Cancel");
		assertTrue(!app.page().contains("securityErrorDisplay") && app.text().contains("Configuration Parameters ("), app.text());
		app.follow("Users");
		app.follow("Add work team");
		clickButton(Map.of("Name", "<script>alert(4)</script>", "Reference key", "X4"), "Cancel");
		assertTrue(!app.page().contains("securityErrorDisplay") && app.text().contains("Work Teams ("), app.text());
		app.follow("Add work team");
		app.header("Referer", "http://localhost:" + app.port() + app.path());
		try {
			clickButton(Map.of("Name", "<script>alert(4)</script>", "Reference key", "X4"), "Save");
		} finally {
			app.header("Referer", null);
		}
		assertTrue(app.page().contains("securityErrorDisplay"), app.page());
		assertEquals("0", query("SELECT COUNT(*) FROM WORKTEAM WHERE REFERENCEKEY = 'X4'"));
		app.follow("My account");
		app.submit(Map.of("Last name", "Smith%2527"), "Save");
		assertEquals("/resources/application/pages/SystemErrorPage.jsp", app.path());
		assertEquals("Admin", query("SELECT LASTNAME FROM USERINFORMATION WHERE LOGIN = 'ada'"));
	}

	/** Submits the form with the button as a browser does: its click names its action in parentAction. */
	private static void clickButton(Map<String, String> fields, String button) throws Exception {
		Matcher m = Pattern.compile("value=\"" + button + "\" onclick=\"this.form.parentAction.value=&#39;(\\w+)&#39;\"").matcher(app.page());
		assertTrue(m.find(), app.page());
		Map<String, String> values = new HashMap<String, String>(fields);
		values.put("parentAction", m.group(1));
		app.submit(values, button);
	}

	/** My account (a required field, then saved) and my own password. */
	@Test
	@Order(6)
	public void myAccountAndOwnPassword() throws Exception {
		logIn();
		app.follow("My account");
		app.submit(Map.of("Last name", ""), "Save");
		assertTrue(app.text().contains("Please correct the fields marked below."), app.text());
		app.submit(Map.of("Last name", "Lovelace", "Alias", "countess"), "Save");
		assertEquals("Lovelace countess", query("SELECT LASTNAME || ' ' || ALIAS FROM USERINFORMATION WHERE LOGIN = 'ada'"));

		app.follow("Change password");
		app.submit(Map.of("Current password", "nope", "New password", "Other#2027y", "Retype password", "Other#2027y"), "Save");
		assertTrue(app.text().contains("The current password is not correct."), app.text());
		app.submit(Map.of("Current password", password, "New password", "Other#2027y", "Retype password", "Other#2027y"), "Save");
		password = "Other#2027y";
		logIn();
		assertTrue(app.text().contains("Welcome, Ada Lovelace"), app.text());
		// the new password is stored salted (not its plain SHA-256 digest, nor what a second hash of it makes),
		// while admin/admin of the first rows, stored as that digest, still logs in
		String stored = query("SELECT PASSWORD FROM USERINFORMATION WHERE LOGIN = 'ada'");
		assertTrue(!stored.equalsIgnoreCase(java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"))))
				&& !stored.equals(com.renrevia.foundation.utilities.CVEncryption.hashPassword(password))
				&& com.renrevia.foundation.utilities.CVEncryption.validatePassword(password, stored), stored);
		logInAsSuperUser();
		assertTrue(app.text().contains("Welcome, Super User"), app.text());
	}

	/** The repository's password policy is saved and then enforced. */
	@Test
	@Order(7)
	public void passwordPolicy() throws Exception {
		logIn();
		app.follow("Tools");
		app.followLast("Configuration");
		app.follow("Password Policy");
		app.submit(Map.of("Minimum length", "8"), "Override");
		app.submit(Map.of("Minimum length", "abc"), "Save");
		assertTrue(app.text().contains("Invalid value"), app.text());
		app.submit(Map.of("Minimum length", "12"), "Save");
		assertTrue(query("SELECT 1").equals("1"));

		app.follow("Change password");
		assertTrue(app.text().contains("at least 12 characters"), app.text());
		app.submit(Map.of("Current password", password, "New password", "Short#1", "Retype password", "Short#1"), "Save");
		assertTrue(app.text().contains("does not meet the password policy"), app.text());
		app.submit(Map.of("Current password", password, "New password", "LongEnough#2027", "Retype password", "LongEnough#2027"), "Save");
		password = "LongEnough#2027";
		logIn();
		assertTrue(app.text().contains("Welcome, Ada Lovelace"), app.text());
	}

	/**
	 * A calling application's link (encrypted user, stored password, IP and time to live) logs in and
	 * opens the document to manage or the form to add one; an expired link is refused.
	 */
	@Test
	@Order(8)
	public void linkBackLogsInAndOpensTheDocument() throws Exception {
		logIn();
		app.follow("Repository");
		app.follow("Add content channel");
		app.submit(Map.of("Name", "News", "Reference key", "NEWS", "ID prefix", "NW"), "Save");
		app.follow("Schema");
		app.follow("Add attribute");
		app.submit(Map.of("Name", "Title", "Type", "Text field"), "Apply type");
		app.submit(Map.of("Name", "Title", "Reference key", "TITLE"), "Save");
		logIn();
		app.follow("Content");
		app.follow("Add");
		app.submit(Map.of("Title", "First news"), "Save");
		String contentID = query("SELECT CONTENTID FROM CONTENTTEXT WHERE DOCUMENTID = 'NW1'");

		String link = "?username=ada?password=" + query("SELECT PASSWORD FROM USERINFORMATION WHERE LOGIN = 'ada'") + "?ip=127.0.0.1?domain=ACME?ttl=";
		app.newBrowser();
		app.get("/?params=" + com.renrevia.foundation.utilities.CVEncryption.encryptUrl(link + (System.currentTimeMillis() + 600000))
				+ "&action=MANAGE&contentid=" + contentID);
		assertTrue(app.text().contains("Review: News") && app.text().contains("Document ID NW1"), app.text());
		app.newBrowser();
		app.get("/?params=" + com.renrevia.foundation.utilities.CVEncryption.encryptUrl(link + (System.currentTimeMillis() + 600000))
				+ "&action=ADD&channel=NEWS");
		assertTrue(app.text().contains("Add News") && app.text().contains("Title"), app.text());
		app.newBrowser();
		app.get("/?params=" + com.renrevia.foundation.utilities.CVEncryption.encryptUrl(link + (System.currentTimeMillis() - 1000))
				+ "&action=MANAGE&contentid=" + contentID);
		assertTrue(app.text().contains("The login link is not valid or has expired."), app.text());
	}

	/** The header's document ID field checks the ID, opens the document or says that none has it. */
	@Test
	@Order(9)
	public void findDocumentByIdFromTheHeader() throws Exception {
		logIn();
		app.submit(Map.of("0.0.25.1.1", "bad id!"), "Find");
		assertTrue(app.page().contains("The document ID is not valid."), app.text());
		app.submit(Map.of("0.0.25.1.1", "NW9"), "Find");
		assertTrue(app.page().contains("No document was found with ID NW9"), app.text());
		app.submit(Map.of("0.0.25.1.1", "nw1"), "Find");
		assertTrue(app.text().contains("Review: News") && app.text().contains("Document ID NW1"), app.text());
	}

	/** The super user switches the active repository. */
	@Test
	@Order(10)
	public void superUserSwitchesRepository() throws Exception {
		logInAsSuperUser();
		assertTrue(app.text().contains("Welcome, Super User"), app.text());
		app.submit(Map.of("0.0.13.1.1", "WONoSelectionString"), "Go");
		assertTrue(app.text().contains("Select a repository -- My account"), app.text());
		app.submit(Map.of("0.0.13.1.1", "Acme Support"), "Go");
		assertTrue(app.text().contains("Inbox") && app.text().contains("Content"), app.text());
		assertEquals("1", query("SELECT COUNT(*) FROM SECURITYAUDITLOG WHERE ACTION = 'REPOSITORY_SWITCHED' AND COMMENTS LIKE '%OLD = SYSTEM NEW = ACME'"));
	}

	/**
	 * With the search URL set to the search-engine stand-in, a question typed in the header's search box
	 * lists the matching published documents and topics (not the unpublished NW1); a result opens its document.
	 */
	@Test
	@Order(11)
	public void searchTabListsMatchingPublishedContentAndTopics() throws Exception {
		logIn();
		app.follow("Content");
		app.follow("Add");
		app.submit(Map.of("Title", "Storm warning"), "Save and publish");
		app.follow("Feedback");
		Matcher add = Pattern.compile("(?s)<b>Discussion boards</b>.*?<a href=\"([^\"]*)\">Add</a>").matcher(app.page());
		assertTrue(add.find(), app.page());
		app.get(add.group(1).replace("&amp;", "&"));
		app.submit(Map.of("Name", "Support Board", "Reference key", "SUPPORT", "Locales", "English (United States)"), "Save");
		app.follow("Forums");
		app.press("Add forum");
		app.submit(Map.of("Name", "General", "Reference key", "GENERAL"), "Save");
		app.follow("Topics");
		app.press("Add topic");
		app.submit(Map.of("Locale", "English (United States)", "Title", "Power cut after the storm", "Text", "The lights went out."), "Save");

		FirstRunTest.search(app, "news storm");
		assertTrue(app.text().contains("Search news storm ") && app.text().contains("Power cut after the storm Relevancy: ")
				&& app.text().contains("The lights went out.") && app.text().contains("Storm warning Relevancy: ") && !app.text().contains("First news"),
				app.text());
		app.follow("Storm warning");
		assertTrue(app.text().contains("Review: News") && app.text().contains("Document ID NW2"), app.text());
	}

	/** The SOAP web services answer an Axis client: channels, published documents, boards, forums and topics. */
	@Test
	@Order(15)
	public void webServicesAnswerSoapClients() throws Exception {
		assertEquals(List.of("NEWS"), Arrays.asList((Object[]) soap("ContentCrawler", "channels", "ACME")));
		assertEquals(List.of("NW2"), Arrays.asList((Object[]) soap("ContentCrawler", "documentIDs", "ACME", "NEWS", "en_US")));
		assertTrue(((String) soap("ContentCrawler", "document", "ACME", "NW2", "en_US")).contains("<TITLE>Storm warning</TITLE>"));
		assertNull(soap("ContentCrawler", "document", "ACME", "NW1", "en_US"));
		assertEquals(List.of("SUPPORT"), Arrays.asList((Object[]) soap("DiscussionBoardCrawler", "discussionBoards", "ACME")));
		assertEquals(List.of("GENERAL"), Arrays.asList((Object[]) soap("DiscussionBoardCrawler", "forums", "ACME", "SUPPORT")));
		Object[] topics = (Object[]) soap("DiscussionBoardCrawler", "topicIDs", "ACME", "GENERAL", "en_US");
		assertEquals(1, topics.length);
		assertTrue(((String) soap("DiscussionBoardCrawler", "topic", topics[0])).contains("<title>Power cut after the storm</title>"));
		AxisFault fault = assertThrows(AxisFault.class, () -> soap("ContentCrawler", "channels", "NOPE"));
		assertTrue(fault.getFaultString().contains("No repository NOPE"), fault.getFaultString());
	}

	/** Calls the operation of the web service (at /ws/<service>) with the Apache Axis client. */
	private static Object soap(String service, String operation, Object... arguments) throws Exception {
		Call call = (Call) new Service().createCall();
		call.setTargetEndpointAddress(new java.net.URL("http://localhost:" + app.port() + "/ws/" + service));
		call.setOperationName(operation);
		return call.invoke(arguments);
	}

	/** The header's Help opens the help file of the page shown. */
	@Test
	@Order(12)
	public void contextHelp() throws Exception {
		logIn();
		app.follow("Help");
		assertTrue(app.text().contains("The inbox lists the tasks assigned to you"), app.text());
	}

	/** The repository's UI texts are exported for translation to a zip (a French locale added first). */
	@Test
	@Order(13)
	public void exportUiTextsToZip() throws Exception {
		logInAsSuperUser();
		app.follow("Tools");
		app.follow("Add locale");
		app.submit(Map.of("0.0.33.3.3.1.1", "French (France)"), "Fill in");
		app.submit(Map.of("Active", "on"), "Save");
		assertEquals("Y", query("SELECT ACTIVE FROM LOCALE WHERE LOCALECODE = 'fr_FR'"));
		try (Connection c = app.connection()) {
			c.createStatement().executeUpdate("INSERT INTO SITELOCALE (SITEID, LOCALEID) SELECT RECORDID, 'fr_FR' FROM SITE WHERE REFERENCEKEY = 'ACME'");
		}

		logIn();
		app.follow("Tools");
		app.follow("Export UI texts");
		app.submit(Map.of("Source locale", "English (United States)", "Target locale", "English (United States)"), "Export");
		assertTrue(app.text().contains("The target locale must differ from the source locale."), app.text());
		app.submit(Map.of("Source locale", "English (United States)", "Target locale", "French (France)"), "Export");
		for (int i = 0; i < 20 && !app.text().contains("resources_ACME_en_to_fr"); i++) {
			Thread.sleep(500);
			app.follow("Continue");
		}
		app.follow("resources_ACME_en_to_fr");
		assertEquals(200, app.status());
		assertTrue(app.page().startsWith("PK") && app.page().contains("SiteResources_en.xml") && app.page().contains("repository.properties"), app.page());
	}

	/** A translated UI-texts zip (French, added by exportUiTextsToZip) imported (no file refused); an existing text is replaced only when asked. */
	@Test
	@Order(16)
	public void importTranslatedUiTexts() throws Exception {
		String site = query("SELECT RECORDID FROM SITE WHERE REFERENCEKEY = 'ACME'");
		String role = query("SELECT r.RECORDID FROM SECURITYROLE r JOIN SITE s ON s.RECORDID = r.SITEID WHERE s.REFERENCEKEY = 'ACME' ORDER BY r.RECORDID");
		logIn();
		app.follow("Tools");
		app.follow("Import UI texts");
		assertTrue(!app.text().contains("Notify me"), app.text());
		app.submit(Map.of(), "Next");
		assertTrue(app.text().contains("Select a file."), app.text());
		String[][] runs = { { "Acme Assistance", "", "Acme Assistance" }, { "Acme Aide", "", "Acme Assistance" }, { "Acme Aide", "on", "Acme Aide" } };
		for (String[] run : runs) {
			java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
			try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
				zip.putNextEntry(new java.util.zip.ZipEntry("repository.properties"));
				zip.write("DESTINATIONLOCALE=fr_FR\n".getBytes("UTF-8"));
				zip.putNextEntry(new java.util.zip.ZipEntry("SiteResources_fr.xml"));
				zip.write(("<RESOURCES><RESOURCE><GUID>" + site + "</GUID><NAME>" + run[0] + "</NAME></RESOURCE></RESOURCES>").getBytes("UTF-8"));
				zip.putNextEntry(new java.util.zip.ZipEntry("SecurityRoleResources_fr.xml"));
				zip.write(("<RESOURCES><RESOURCE><GUID>" + role + "</GUID><NAME>Rôle " + run[0] + "</NAME></RESOURCE></RESOURCES>").getBytes("UTF-8"));
			}
			app.follow("Tools");
			app.follow("Import UI texts");
			app.attach("File (zip)", "resources_ACME_en_to_fr.zip", bytes.toByteArray());
			app.submit(run[1].isEmpty() ? Map.of() : Map.of("Overwrite existing", "on"), "Next");
			app.awaitProgress();
			assertTrue(app.text().contains("Items 2 Errors 0"), app.text());
			assertEquals(run[2], query("SELECT NAME FROM SITERESOURCE WHERE LOCALEID = 'fr_FR' AND SITEID = '" + site + "'"));
			assertEquals("Rôle " + run[2], query("SELECT NAME FROM SECURITYROLERESOURCE WHERE LOCALEID = 'fr_FR' AND ROLEID = '" + role + "'"));
		}
	}

	/** A restart on the same database stops a replace request left running and makes a missing batch job of the repository again. */
	@Test
	@Order(17)
	public void restartStopsLeftRunningReplaceAndRemakesMissingJob() throws Exception {
		String trim = "FROM BATCHJOB WHERE GROUPNAME = 'ACME' AND JOBCLASS LIKE '%.TrimBatchStatusJob'";
		try (Connection c = app.connection()) {
			c.createStatement().executeUpdate("INSERT INTO GSRREQUEST (RECORDID, REQUESTSTATE, SITEID) SELECT 'LEFTRUNNING', 'RUNNING', RECORDID FROM SITE WHERE REFERENCEKEY = 'ACME'");
			c.createStatement().executeUpdate("DELETE " + trim);
		}
		app.restart();
		assertEquals("STOPPED", query("SELECT REQUESTSTATE FROM GSRREQUEST WHERE RECORDID = 'LEFTRUNNING'"));
		assertEquals("1", query("SELECT COUNT(*) " + trim));
		assertTrue(logIn().contains("Log out"), app.text());
	}

	/** The information direct actions, and the two that need the console's cookie of a logged-in user. */
	@Test
	@Order(14)
	public void directActions() throws Exception {
		app.newBrowser();
		app.get("/wa/repositoryInfo?site=ACME");
		assertTrue(app.text().contains("Reference key ACME") && app.text().contains("Name Acme Support"), app.text());
		app.get("/wa/repositoryInfo?site=NOPE");
		assertTrue(app.text().contains("No repository NOPE."), app.text());
		app.get("/wa/modelInfo");
		assertTrue(app.text().contains("many availableLocales Locale via SITELOCALE"), app.text());
		app.get("/wa/casAdminStats");
		assertTrue(app.text().contains("Log in"), app.text());

		try (Connection c = app.connection()) {
			c.createStatement().executeUpdate("UPDATE USERINFORMATION SET ACTIVE = 'L' WHERE LOGIN = 'admin'");
		}
		// the console's cookie alone, in a browser that never logged in, opens neither
		app.newBrowser();
		app.header("Cookie", DirectAction.ALLOW_COOKIE + "=" + DirectAction.DIRECT_ACTION_ALLOWED);
		try {
			app.get("/wa/casAdminStats");
			assertTrue(app.text().contains("Log in") && !app.text().contains("Application statistics"), app.text());
			app.get("/wa/restoreSuperUser");
		} finally {
			app.header("Cookie", null);
		}
		assertEquals("L", query("SELECT ACTIVE FROM USERINFORMATION WHERE LOGIN = 'admin'"));
		logIn();
		app.get("/wa/casAdminStats");
		assertTrue(app.text().contains("Application statistics") && app.text().contains("Memory used"), app.text());
		app.get("/wa/restoreSuperUser");
		assertEquals("Y", query("SELECT ACTIVE FROM USERINFORMATION WHERE LOGIN = 'admin'"));
	}

	/** With LDAP on (last: it leaves LDAP on), the directory's password logs in, the database's no longer does. */
	@Test
	@Order(20)
	public void logInThroughLdapWhenConfigured() throws Exception {
		InMemoryDirectoryServerConfig directory = new InMemoryDirectoryServerConfig("dc=acme,dc=example");
		directory.addAdditionalBindCredentials("cn=admin,dc=acme,dc=example", "admin#pw");
		directory.setSchema(null);
		InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(directory);
		ldap.add("dn: dc=acme,dc=example", "objectClass: domain", "dc: acme");
		ldap.add("dn: uid=ada,dc=acme,dc=example", "objectClass: inetOrgPerson", "uid: ada", "cn: Ada Admin", "sn: Admin", "userPassword: ada#dir");
		ldap.startListening();
		try {
			logIn();
			app.follow("Tools");
			app.followLast("Configuration");
			Matcher item = Pattern.compile("<li><a href=\"([^\"]*)\"><span class=\"navBarItem\">LDAP</span>").matcher(app.page());
			assertTrue(item.find(), app.page());
			app.get(item.group(1).replace("&amp;", "&"));
			app.submit(Map.of(), "Override");
			Map<String, String> fields = new HashMap<String, String>(Map.of("LDAP enabled", "on", "Host", "localhost", "Port",
					String.valueOf(ldap.getListenPort()), "Connection timeout", "5000", "Master user", "cn=admin,dc=acme,dc=example",
					"Master password", "admin#pw", "User base DN", "dc=acme,dc=example", "User name key", "uid", "Member-of key", "memberOf"));
			fields.putAll(Map.of("Role base DN", "dc=acme,dc=example", "Role DN key", "member", "Role key", "cn", "Views from user", "on",
					"Default view key", "DEFAULTVIEW"));
			app.submit(fields, "Save");

			app.newBrowser();
			app.get("/");
			app.submit(Map.of("User name", "ada", "Password", "wrong#dir", "Repository", "ACME"), "Log in");
			assertTrue(app.text().contains("The user name or password is not correct."), app.text());
			app.submit(Map.of("User name", "ada", "Password", password, "Repository", "ACME"), "Log in");
			assertTrue(app.text().contains("The user name or password is not correct."), app.text());
			app.submit(Map.of("User name", "ada", "Password", "ada#dir", "Repository", "ACME"), "Log in");
			assertTrue(app.text().contains("Welcome, Ada "), app.text());
		}
		finally {
			ldap.shutDown(true);
		}
	}
}
