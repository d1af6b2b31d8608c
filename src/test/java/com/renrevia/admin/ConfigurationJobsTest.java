/*
 * End-to-end tests that drive the administration pages of one running webapp through a
 * browser-like helper, reading what each save leaves in the repository's properties file. Setup
 * creates the first repository ACME once and logs in as its administrator. Every test then starts
 * from Tools → Configuration, and the tests run in @Order sequence on one shared instance, so
 * state carries over between them. For example, GreenMail's received messages pile up from order 2
 * onward, and the SMTP host saved in order 2 is GreenMail's own. Order 99 must run last because it
 * closes the webapp.
 */
package com.renrevia.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import com.icegreen.greenmail.util.GreenMail;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

/**
 * The configuration jobs, each run from Tools → Configuration
 * (ConfigurationList) as the administrator of a first repository, on one started webapp, with a
 * GreenMail SMTP server standing in for the mail host, Apache FtpServer for the FTP servers and an
 * UnboundID in-memory directory for the LDAP server.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ConfigurationJobsTest {

	/**
	 * Shared by every test; the order-99 test closes it and sets it to null, which is why stop()
	 * checks for null before closing.
	 */
	private WebAppTestSupport app;
	private GreenMail mail;
	/**
	 * Path of the repository's own parameter file; stored() rereads it on every call, so each
	 * assertion sees what the webapp last wrote rather than a cached copy.
	 */
	private File config;

	@BeforeAll
	public void firstRepositoryAndLogin() throws Exception {
		// Port 0 lets the OS pick a free SMTP port; tests read the real one back through
		// getSmtp().getPort().
		mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		// Cleared before the webapp starts, so the value the order-99 test finds can only have
		// been set during this start-up, not left over from earlier in the same JVM.
		System.clearProperty("WOROOT");
		app = new WebAppTestSupport();
		config = new File(System.getProperty("IM_HOME"), "config/ACME.properties");
		// On a fresh installation the first page is expected to be the first-repository form; it
		// is submitted with a null button name.
		app.get("/");
		app.submit(Map.of("Name", "Acme Support", "Reference key", "ACME", "Default locale", "English (United States)",
				"First name", "Ada", "Last name", "Admin", "E-mail", "ada@example.com", "User name", "ada",
				"Password", "Secret#2026x", "Retype password", "Secret#2026x"), null);
		// A fresh browser session logs in as the new administrator, and all later tests act as ada
		// in repository ACME.
		app.newBrowser();
		app.get("/");
		app.submit(Map.of("User name", "ada", "Password", "Secret#2026x", "Repository", "ACME"), "Log in");
	}

	@AfterAll
	public void stop() throws Exception {
		if (app != null) {
			app.close();
		}
		mail.stop();
	}

	/** Opens Tools → Configuration (ConfigurationList). */
	private void configurationList() throws Exception {
		app.follow("Tools");
		app.follow("Configuration", 1);
	}

	/** Opens an entry of Tools → Configuration (ConfigurationList) by its label. */
	private void open(String item) throws Exception {
		configurationList();
		// Pattern.quote makes labels such as "E-mail (SMTP)" match literally; otherwise the
		// parentheses would form a regex group and the match would fail.
		app.get(href("<li><a href=\"([^\"]*)\"><span class=\"navBarItem\">" + Pattern.quote(item) + "</span>"));
	}

	/** The first group of the pattern on the last page. */
	private String href(String regex) {
		Matcher m = Pattern.compile(regex).matcher(app.page());
		// The failure message carries the whole page, so a missed link shows what was actually
		// rendered.
		assertTrue(m.find(), "No " + regex + " on the page:\n" + app.page());
		// Only the first match is used, and &amp; is decoded because hrefs are HTML-escaped:
		// "a?x=1&amp;y=2" becomes "a?x=1&y=2" before being requested.
		return m.group(1).replace("&amp;", "&");
	}

	/** Follows the link named linkText in the table row that shows rowText. */
	private void followInRow(String rowText, String linkText) throws Exception {
		// (?s) lets dots cross newlines, and the tempered part (?:(?!</tr>).)*? stops at the row's
		// end. The link must therefore sit in the same row whose first cell is rowText followed
		// directly by a tag.
		app.get(href("(?s)<tr[^>]*>\\s*<td>" + Pattern.quote(rowText) + "<(?:(?!</tr>).)*?<a href=\"([^\"]*)\">" + Pattern.quote(linkText) + "</a>"));
	}

	/** The repository's own configuration parameters as stored. */
	private Properties stored() throws Exception {
		Properties p = new Properties();
		// A missing file yields empty Properties instead of an exception, so containsKey checks
		// are false before anything has been saved.
		if (config.exists()) {
			try (InputStream in = new FileInputStream(config)) {
				p.load(in);
			}
		}
		return p;
	}

	@Test
	@Order(1)
	public void expertParametersAddEditDeleteWithPasswordsEncryptedAndRegexesChecked() throws Exception {
		configurationList();
		app.follow("Expert mode");
		app.follow("Add parameter");
		// An empty name is refused before any value checks.
		app.submit(Map.of("Name", "", "Value", "x"), "Save");
		assertTrue(app.text().contains("The parameter could not be saved"), app.text());
		// The value "(?i).*\.(pdf" has an unclosed group, so a known pattern parameter is checked
		// as a regex even when entered in expert mode.
		app.submit(Map.of("Name", "IMCONTENT_FILE_UPLOAD_FORMAT", "Value", "(?i).*\\.(pdf"), "Save");
		assertTrue(app.text().contains("The parameter could not be saved") && app.text().contains("Invalid value"), app.text());
		app.submit(Map.of("Name", "ACME_GREETING", "Value", "hello"), "Save");
		// The expected row shows name, description and value. For this new name the description
		// column shows CONFIG_ plus the name.
		assertTrue(app.text().contains("ACME_GREETING CONFIG_ACME_GREETING hello"), app.text());

		followInRow("ACME_GREETING", "Edit");
		app.submit(Map.of("Value", "hello again"), "Save");
		followInRow("SMTP_PASSWORD", "Edit");
		app.submit(Map.of("Value", "mail#Secret"), "Save");
		// The list masks password values as ********.
		assertTrue(app.text().contains("SMTP_PASSWORD Password on the SMTP server. ********"), app.text());
		Properties p = stored();
		assertEquals("hello again", p.getProperty("ACME_GREETING"));
		// A password is stored encrypted, with a companion key of the same name plus ".encrypted"
		// set to true; the plain text must not appear in the stored value.
		assertEquals("true", p.getProperty("SMTP_PASSWORD.encrypted"));
		assertFalse(p.getProperty("SMTP_PASSWORD").contains("mail#Secret"));

		// Revert on a parameter that exists only in this repository removes it from both the list
		// and the file.
		followInRow("ACME_GREETING", "Revert");
		assertFalse(app.text().contains("ACME_GREETING"), app.text());
		assertFalse(stored().containsKey("ACME_GREETING"));
	}

	@Test
	@Order(2)
	public void smtpSettingsWithTestMail() throws Exception {
		String host = "127.0.0.1:" + mail.getSmtp().getPort();
		open("E-mail (SMTP)");
		// Each settings page here is switched with Override before its fields are submitted.
		app.submit(Map.of(), "Override");
		// An empty administrator e-mail fails validation, so Test sends nothing.
		app.submit(Map.of("Administrator e-mail", "", "SMTP host", host), "Test");
		assertTrue(app.text().contains("Please correct the fields marked below."), app.text());
		app.submit(Map.of("Administrator e-mail", "ops@example.com", "SMTP host", host), "Test");
		assertTrue(app.text().contains("Test mail sent."), app.text());
		// Waits up to 5000 ms until GreenMail holds at least one message in total.
		assertTrue(mail.waitForIncomingEmail(5000, 1));
		MimeMessage sent = mail.getReceivedMessages()[0];
		assertEquals("ops@example.com", sent.getAllRecipients()[0].toString());
		assertEquals("Test e-mail", sent.getSubject());

		// Test only sends a mail; nothing reaches the file until Save.
		app.submit(Map.of("Administrator e-mail", "ops@example.com", "SMTP host", host), "Save");
		assertEquals(host, stored().getProperty("SMTP_HOST"));
		assertEquals("ops@example.com", stored().getProperty("ADMIN_EMAIL"));
	}

	@Test
	@Order(3)
	public void uiTextsSearchAndReload() throws Exception {
		// A file under target/classes sits on the test classpath as a US-English text override;
		// the finally block deletes it so later tests see the default texts again.
		Path override = Path.of("target/classes/Localizable_en_US.properties");
		app.follow("Configuration");
		app.follow("Find UI texts");
		// The key filter is lower case while listed keys are upper case, so key search ignores
		// case. The text filter "S" keeps Tools and Users but drops MAINNAVBAR_INBOX_MENU.
		app.submit(Map.of("Key", "mainnavbar_", "Text", "S"), "Search");
		assertTrue(app.text().contains("User Interface Texts"), app.text());
		assertTrue(app.text().contains("MAINNAVBAR_TOOLS_MENU Tools MAINNAVBAR_USER_MENU Users"), app.text());
		assertFalse(app.text().contains("MAINNAVBAR_INBOX_MENU"), app.text());
		try {
			Files.writeString(override, "LISTSITERESOURCE_SECTION_TITLE=UI texts of the US locale\n", StandardCharsets.UTF_8);
			// Reload locale makes the new file's text show up without restarting the webapp.
			app.follow("Reload locale");
			assertTrue(app.text().contains("UI texts of the US locale"), app.text());
		}
		finally {
			Files.delete(override);
		}
		// After the override file is gone, Reload all brings back the default section title.
		app.follow("Reload all");
		assertTrue(app.text().contains("User Interface Texts"), app.text());
	}

	@Test
	@Order(4)
	public void accessControlItemsAndTheirActivities() throws Exception {
		app.follow("Configuration");
		app.follow("Access control");
		app.submit(Map.of(), "Add");
		// An empty class name is refused.
		app.submit(Map.of("Class", "", "Method", "canRun"), "Save");
		assertTrue(app.text().contains("Please correct the fields marked below."), app.text());
		// The activities multi-select has no label to submit by, so its generated name is read
		// from the page.
		String activities = href("<select name=\"([^\"]*)\" multiple");
		app.submit(Map.of("Class", "ConfigurationList", "Method", "canRun", activities, "View Users"), "Save");
		assertTrue(app.text().contains("ConfigurationList.canRun"), app.text());
		// Checks the database directly: exactly one activity row joined to the new item.
		try (Connection c = app.connection();
				ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM SECUREDAPPITEM i JOIN SECUREDAPPITEMACTIVITY a"
						+ " ON a.SECUREDAPPITEMID = i.RECORDID WHERE i.CLASSNAME = 'ConfigurationList' AND i.CLASSMETHOD = 'canRun'")) {
			rs.next();
			assertEquals(1, rs.getInt(1));
		}

		String item = href("(?s)<input type=\"radio\" name=\"selItem\" value=\"([^\"]*)\"/></td>\\s*<td>ConfigurationList.canRun<");
		// The radio value may hold < and > escaped as &lt; and &gt;, which href() does not decode,
		// so they are restored before submitting.
		app.submit(Map.of("selItem", item.replace("&lt;", "<").replace("&gt;", ">")), "Delete");
		assertTrue(app.text().contains("Access control"), app.text());
		assertFalse(app.text().contains("ConfigurationList.canRun"), app.text());
		// The list is reopened to show the deletion persisted, not only that the response page
		// omitted the item.
		app.follow("Configuration");
		app.follow("Access control");
		assertFalse(app.text().contains("ConfigurationList.canRun"), app.text());
	}

	@Test
	@Order(5)
	public void attachmentRules() throws Exception {
		open("File Attachments");
		app.submit(Map.of(), "Override");
		// The pattern "(?i).*\.(pdf|txt" lacks a closing parenthesis and is refused as an invalid
		// pattern.
		app.submit(Map.of("Content files", "(?i).*\\.(pdf|txt"), "Save");
		assertTrue(app.text().contains("Invalid pattern"), app.text());
		app.submit(Map.of("Content files", "(?i).*\\.(pdf|txt)$", "File browser extensions", "pdf,png"), "Save");
		// A successful save returns to the configuration list, recognised by its Generate Lookup
		// Data entry.
		assertTrue(app.text().contains("Generate Lookup Data"), app.text());
		assertEquals("(?i).*\\.(pdf|txt)$", stored().getProperty("IMCONTENT_FILE_UPLOAD_FORMAT"));
		assertEquals("pdf,png", stored().getProperty("CKFINDER_LINK_UPLOAD_ALLOWEDEXTENSIONS"));
	}

	@Test
	@Order(6)
	public void esapiCustomisationAndRevertToSystem() throws Exception {
		open("Input Validation");
		app.submit(Map.of(), "Override");
		app.submit(Map.of("TextFieldTokenType", "(?s)[^<>{}]*"), "Save");
		assertEquals("(?s)[^<>{}]*", stored().getProperty("ESAPI_VALIDATOR_PLAIN_TEXT_TOKEN_TYPE"));

		open("Input Validation");
		// Revert puts the page back on the system defaults.
		app.submit(Map.of(), "Revert");
		assertTrue(app.text().contains("These settings are the defaults"), app.text());
		Properties system = new Properties();
		try (InputStream in = new FileInputStream(new File(config.getParentFile(), "SYSTEM.properties"))) {
			system.load(in);
		}
		// After Revert, the repository file holds the same value as SYSTEM.properties in the same
		// config directory.
		assertEquals(system.getProperty("ESAPI_VALIDATOR_PLAIN_TEXT_TOKEN_TYPE"), stored().getProperty("ESAPI_VALIDATOR_PLAIN_TEXT_TOKEN_TYPE"));
	}

	@Test
	@Order(7)
	public void externalSearchSettings() throws Exception {
		open("Search");
		app.submit(Map.of(), "Override");
		// Both errors come back from one submit: an empty URL and "1.5" where a whole number is
		// required.
		app.submit(Map.of("Search URL", "", "Maximum results", "1.5"), "Save");
		assertTrue(app.text().contains("Invalid URL") && app.text().contains("Enter a whole number"), app.text());
		// Points at the webapp's own port; the test checks only that the URL is stored.
		String url = "http://localhost:" + app.port() + "/search-engine/search";
		app.submit(Map.of("Search URL", url, "Minimum score", "0.25", "Maximum results", "15"), "Save");
		assertEquals(url, stored().getProperty("RENREVIA_URL_FOR_SEARCH"));
		assertEquals("15", stored().getProperty("RENREVIA_MAX_DISPLAY_FOR_SEARCH"));
	}

	@Test
	@Order(8)
	public void formDelegatesAreLoadedWhenTested() throws Exception {
		open("Form Delegates");
		app.submit(Map.of(), "Override");
		// Test tries to load each class and reports per row: java.lang.String loads but lacks the
		// delegate interface, and acme.NoSuchDelegate is not found.
		app.submit(Map.of("Contribute", "java.lang.String", "Login", "acme.NoSuchDelegate"), "Test");
		assertTrue(app.text().contains("Contribute The class does not implement the required interface Failed"), app.text());
		assertTrue(app.text().contains("Login Class not found Failed"), app.text());
		// Save rejects this input and writes nothing, so ContributeAction is still absent from the
		// file.
		app.submit(Map.of("Contribute", "java.lang.String", "Login", ""), "Save");
		assertTrue(app.text().contains("Please correct the fields marked below."), app.text());
		assertFalse(stored().containsKey("ContributeAction"));
		// With both fields empty the save succeeds, and ContributeAction then appears in the file.
		app.submit(Map.of("Contribute", "", "Login", ""), "Save");
		assertTrue(stored().containsKey("ContributeAction"));
	}

	@Test
	@Order(9)
	public void translationDelegateCheckedAgainstItsInterface() throws Exception {
		open("Translation Delegate");
		app.submit(Map.of(), "Override");
		// The delegate field's generated name is read from the page, as it is not submitted by
		// label.
		String field = href("Delegate class: <input type=\"text\" name=\"([^\"]*)\"");
		app.submit(Map.of(field, "java.lang.String"), "Save");
		assertTrue(app.text().contains("The class does not implement the required interface"), app.text());
		app.submit(Map.of(field, "translation.LocalTranslationDelegate"), "Save");
		assertEquals("translation.LocalTranslationDelegate", stored().getProperty("TranslationDelegate"));

		open("Translation Delegate");
		// Revert removes the TranslationDelegate key from the file.
		app.submit(Map.of(), "Revert");
		assertFalse(stored().containsKey("TranslationDelegate"));
	}

	@Test
	@Order(10)
	public void lookupDataGeneratedLoggedAndMailed() throws Exception {
		open("Generate Lookup Data");
		// The checkbox and address fields are found by their generated names.
		String notify = href("<input type=\"checkbox\" name=\"([^\"]*)\"");
		String to = href("Notify me when done: <input type=\"text\" name=\"([^\"]*)\"");
		// Messages from earlier tests are still held, so their count is taken first; the new mail
		// is then at index before.
		int before = mail.getReceivedMessages().length;
		app.submit(Map.of(notify, "on", to, "lookup@example.com"), "Start");
		// The job runs in the background; this waits for its progress page to finish before
		// checking the mail.
		app.awaitProgress();
		// The count passed is a total, e.g. 1 earlier message means waiting for 2.
		assertTrue(mail.waitForIncomingEmail(15000, before + 1));
		MimeMessage done = mail.getReceivedMessages()[before];
		assertEquals("lookup@example.com", done.getAllRecipients()[0].toString());
		assertTrue(done.getContent().toString().contains("The lookup data has been generated."));
		File logs = new File(System.getProperty("IM_HOME"), "logs/LOOKUPDATA");
		// The generated user.csv under IM_HOME/logs/LOOKUPDATA must mention the repository key in
		// quotes.
		assertTrue(Files.readString(new File(logs, "user.csv").toPath()).contains("\"ACME\""));

		open("Generate Lookup Data");
		app.follow("Logs");
		app.follow("lookupdata.log");
		assertTrue(app.text().contains("Lookup data generation completed for repository ACME"), app.text());
	}

	@Test
	@Order(11)
	public void fileTransferToAFilePathWithTheServerTest() throws Exception {
		// A temporary directory with one known file, so the server test's listing can be checked
		// by name.
		Path share = Files.createTempDirectory("renrevia-share");
		Files.writeString(share.resolve("published.html"), "<p>published</p>");
		open("File Transfer");
		app.submit(Map.of(), "Override");
		// FILE with an empty path fails validation.
		app.submit(Map.of("methodType", "FILE", "File path", ""), "Test file server");
		assertTrue(app.text().contains("Please correct the fields marked below."), app.text());
		app.submit(Map.of("methodType", "FILE", "File path", share.toString()), "Test file server");
		// The test lists published.html and leaves no im.test file behind in the directory.
		assertTrue(app.text().contains("Test passed. published.html"), app.text());
		assertFalse(Files.exists(share.resolve("im.test")));
		app.submit(Map.of("methodType", "FILE", "File path", share.toString()), "Save");
		assertEquals("FILE", stored().getProperty("FILE_TRANSFER_TYPE"));
		// The path is stored as the content mount point.
		assertEquals(share.toString(), stored().getProperty("CONTENT_RESOURCE_MOUNT_POINT"));
	}

	@Test
	@Order(12)
	public void fileTransferToFtpPublishedAndStagingServersWithTheServerTests() throws Exception {
		Path live = Files.createTempDirectory("renrevia-live"), staging = Files.createTempDirectory("renrevia-staging");
		Files.writeString(live.resolve("live.html"), "<p>live</p>");
		Files.writeString(staging.resolve("staging.html"), "<p>staging</p>");
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		// Port 0 makes the FTP listener pick a free port, read back when building the host.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		// Two users, pub and stage, each jailed to its own temporary directory with write
		// permission, so each server test lists a different file.
		for (String[] u : new String[][] { { "pub", "pub#pw", live.toString() }, { "stage", "stage#pw", staging.toString() } }) {
			BaseUser user = new BaseUser();
			user.setName(u[0]);
			user.setPassword(u[1]);
			user.setHomeDirectory(u[2]);
			user.setAuthorities(List.<Authority> of(new WritePermission()));
			factory.getUserManager().save(user);
		}
		FtpServer ftp = factory.createServer();
		ftp.start();
		try {
			String host = "localhost:" + factory.getListener("default").getPort();
			// A mutable copy, because the published password is changed between submits.
			Map<String, String> fields = new HashMap<String, String>(Map.of("methodType", "FTP", "FTP host", host, "FTP user", "pub",
					"FTP password", "wrong", "Separate staging server", "on", "Staging FTP host", host, "Staging FTP user", "stage",
					"Staging FTP password", "stage#pw"));
			open("File Transfer");
			app.submit(fields, "Test published server");
			// A wrong published password gives a login failure naming the host.
			assertTrue(app.text().contains("Published server test FTP login to " + host + " failed"), app.text());
			fields.put("FTP password", "pub#pw");
			app.submit(fields, "Test published server");
			assertTrue(app.text().contains("Published server test Test passed. live.html"), app.text());
			app.submit(fields, "Test staging server");
			assertTrue(app.text().contains("Staging server test Test passed. staging.html"), app.text());
			// The FTP server is stopped in finally even if an assertion fails; the stored values
			// are checked afterwards.
			app.submit(fields, "Save");
		}
		finally {
			ftp.stop();
		}
		Properties p = stored();
		assertEquals("FTP", p.getProperty("FILE_TRANSFER_TYPE"));
		assertEquals("stage", p.getProperty("FTP_STAGING_SERVER_USERNAME"));
		// The FTP password is stored encrypted, like the SMTP password.
		assertEquals("true", p.getProperty("FTP_SERVER_PASSWORD.encrypted"));
		assertNotEquals("pub#pw", p.getProperty("FTP_SERVER_PASSWORD"));
	}

	@Test
	@Order(13)
	public void ldapSettingsWithTestBindAndGroupMapping() throws Exception {
		InMemoryDirectoryServerConfig directory = new InMemoryDirectoryServerConfig("dc=acme,dc=example");
		directory.addAdditionalBindCredentials("cn=admin,dc=acme,dc=example", "admin#pw");
		// No schema, so entries may carry attributes such as memberOf on inetOrgPerson without
		// validation errors.
		directory.setSchema(null);
		InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(directory);
		ldap.add("dn: dc=acme,dc=example", "objectClass: domain", "dc: acme");
		ldap.add("dn: uid=jdoe,dc=acme,dc=example", "objectClass: inetOrgPerson", "uid: jdoe", "cn: Jane Doe", "givenName: Jane", "sn: Doe",
				"mail: jdoe@acme.example", "userPassword: jdoe#pw", "memberOf: cn=Support View,dc=acme,dc=example");
		ldap.add("dn: cn=Editors,dc=acme,dc=example", "objectClass: groupOfNames", "cn: Editors", "member: uid=jdoe,dc=acme,dc=example");
		ldap.add("dn: cn=Translators,dc=acme,dc=example", "objectClass: groupOfNames", "cn: Translators", "member: uid=jdoe,dc=acme,dc=example");
		ldap.startListening();
		try {
			// Map.of takes at most ten key-value pairs, so the LDAP fields are built in chunks
			// merged with putAll.
			Map<String, String> fields = new HashMap<String, String>(Map.of("LDAP enabled", "on", "Host", "localhost", "Port",
					String.valueOf(ldap.getListenPort()), "Connection timeout", "5000", "Master user", "cn=admin,dc=acme,dc=example",
					"Master password", "wrong", "User base DN", "dc=acme,dc=example", "User name key", "uid", "Member-of key", "memberOf",
					"Search depth", "3"));
			fields.putAll(Map.of("First name key", "givenName", "Last name key", "sn", "E-mail key", "mail", "Role base DN",
					"dc=acme,dc=example", "Role DN key", "member", "Role key", "cn", "Create users", "on", "Views from user", "on",
					"Default view key", "DEFAULTVIEW"));
			fields.putAll(Map.of("User name", "jdoe", "Password", "jdoe#pw"));
			open("LDAP");
			app.submit(Map.of(), "Override");
			app.submit(fields, "Test");
			// The wrong master password makes the bind fail before the user is looked up.
			assertTrue(app.text().contains("Could not connect."), app.text());
			fields.put("Master password", "admin#pw");
			app.submit(fields, "Test");
			// Roles come from groups whose member names the user's DN, and views from the user's
			// memberOf value. None exist in ACME, so each is marked "not in repository".
			assertTrue(app.text().contains("Connected. User is authorized. Roles Editors (not in repository) Translators (not in repository)"
					+ " Views Support View (not in repository)"), app.text());
			app.submit(fields, "Save");
		}
		finally {
			ldap.shutDown(true);
		}
		assertEquals("true", stored().getProperty("LDAP_ENABLED"));
		// The LDAP settings are stored encrypted as one value.
		assertEquals("true", stored().getProperty("LDAP_SETTINGS.encrypted"));
	}

	@Test
	@Order(99)
	public void contextListenerSetsWorootAndStopsTheScheduler() throws Exception {
		// WOROOT was cleared in setup, so it must have been set during start-up to the webapp's
		// WEB-INF directory.
		assertEquals(new File("src/main/webapp/WEB-INF").getCanonicalFile(), new File(System.getProperty("WOROOT")).getCanonicalFile());
		// Scheduler threads must be running before close, or the zero count after close would
		// prove nothing.
		assertTrue(schedulerThreads(false) > 0);
		app.close();
		// Set to null so stop() does not close the webapp a second time.
		app = null;
		assertEquals(0, schedulerThreads(true));
	}

	/** Live threads of the product's Quartz scheduler ("RenreviaScheduler_..."), after they end if awaited. */
	private static long schedulerThreads(boolean awaitEnd) throws InterruptedException {
		// When awaiting, each scheduler thread is joined for up to 10000 ms in turn, so the wait
		// is bounded by ten seconds per thread.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (awaitEnd && t.getName().startsWith("RenreviaScheduler_")) {
				t.join(10000);
			}
		}
		// Counts only scheduler threads still alive after any joins; without awaitEnd this is a
		// snapshot of the running ones.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("RenreviaScheduler_") && t.isAlive()).count();
	}
}
