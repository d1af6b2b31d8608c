package com.renrevia.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Issue 11/12 root 2: on a new database the start page creates the first repository and its administrator, who then logs in. */
public class FirstRunTest {

	@Test
	public void firstRepositoryAndAdministratorThenLogin() throws Exception {
		try (WebAppTestSupport app = new WebAppTestSupport()) {
			app.get("/");
			assertTrue(app.text().contains("Administrator") && app.text().contains("Retype password"), app.text());

			app.submit(Map.of("Name", "Acme Support", "Reference key", "ACME", "Default locale", "English (United States)",
					"First name", "Ada", "Last name", "Admin", "E-mail", "ada@example.com", "User name", "ada",
					"Password", "Secret#2026x", "Retype password", "Secret#2026x"), null);
			assertEquals(200, app.status());
			assertTrue(app.text().contains("Acme Support"), app.text());
			try (Connection c = app.connection();
					ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM SITE s JOIN USERINFORMATION u ON u.OWNERSITEID = s.RECORDID"
							+ " WHERE s.REFERENCEKEY = 'ACME' AND u.LOGIN = 'ada' AND u.ADMINUSER = 'Y'")) {
				rs.next();
				assertEquals(1, rs.getInt(1));
			}

			app.newBrowser();
			app.get("/");
			app.submit(Map.of("User name", "ada", "Password", "Secret#2026x", "Repository", "ACME"), "Log in");
			assertEquals(200, app.status());
			int tabs = app.page().split("class=\"mainNavItem\"", -1).length - 1;
			assertTrue(tabs >= 5, "tabs: " + tabs + "\n" + app.page());
			assertTrue(app.text().contains("Acme Support") && app.text().contains("Log out"), app.text());
		}
	}
}
