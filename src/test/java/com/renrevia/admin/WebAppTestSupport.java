package com.renrevia.admin;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The webapp (src/main/webapp, web.xml) started in-process on Jetty on a free port, on a new H2 file
 * database in a new temporary IM_HOME, with its own class loader (so each start has its own
 * application, session store and scheduler), driven over HTTP as a browser drives it: one cookie
 * jar, the last page kept, its forms filled by field label or name and its links followed by text.
 */
public class WebAppTestSupport implements AutoCloseable {

	private final Server server;
	private final WebAppContext webapp;
	private final File home;
	private final String jdbcUrl;
	private final CookieManager cookies = new CookieManager();
	private final HttpClient http = HttpClient.newBuilder().cookieHandler(cookies).followRedirects(HttpClient.Redirect.NORMAL).build();
	private String page = "";
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private int status;
	private byte[] body = new byte[0];
	private HttpResponse<byte[]> response;

	/** Starts the webapp on a new, empty database. */
	public WebAppTestSupport() throws Exception {
		home = Files.createTempDirectory("renrevia-test").toFile();
		jdbcUrl = "jdbc:h2:file:" + home.getAbsolutePath() + "/db/renrevia;NON_KEYWORDS=VALUE";
		System.setProperty("IM_HOME", home.getAbsolutePath());
		System.setProperty("JDBCURL", jdbcUrl);
		// DriverManager finds drivers once: register the test class path's H2 before the webapp's own.
		org.h2.Driver.load();
		server = new Server(0);
		webapp = new WebAppContext("src/main/webapp", "/");
		webapp.setExtraClasspath(applicationClasspath());
		// log4j is shared with the test class path: tests that call product code directly log through it too
		webapp.addSystemClass("org.apache.log4j.");
		webapp.setThrowUnavailableOnStartupException(true);
		server.setHandler(webapp);
		server.start();
	}

	/** The main classes and their libraries, loaded again by the webapp's class loader. */
	private static String applicationClasspath() {
		List<String> entries = new ArrayList<String>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			String e = entry.replace('\\', '/');
			if (!e.contains("test-classes") && !e.contains("/org/eclipse/jetty/") && !e.contains("javax.servlet-api")
					&& !e.contains("/junit") && !e.contains("/opentest4j/") && !e.contains("/apiguardian/") && !e.contains("surefire")
					&& !e.contains("/com/icegreen/") && !e.contains("/jakarta/") && !e.contains("/org/eclipse/angus/")) {
				entries.add(entry);
			}
		}
		return String.join(";", entries);
	}

	public int port() {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/** A JDBC connection to the webapp's database (through the webapp's H2, which holds the database open). */
	public Connection connection() throws ReflectiveOperationException, SQLException {
		java.util.Properties user = new java.util.Properties();
		user.setProperty("user", "sa");
		user.setProperty("password", "");
		Class<?> driver = Class.forName("org.h2.Driver", true, webapp.getClassLoader());
		return ((java.sql.Driver) driver.getDeclaredConstructor().newInstance()).connect(jdbcUrl, user);
	}

	/** Forgets the cookies, as a new browser would: the next request starts a new session. */
	public void newBrowser() {
		cookies.getCookieStore().removeAll();
	}

	/** The last page's HTML. */
	public String page() {
		return page;
	}

	/** The last response's body as sent (e.g. a downloaded zip). */
	public byte[] bytes() {
		return body;
	}

	/** The last page's HTTP status. */
	public int status() {
		return status;
	}

	/** The last page as text: tags dropped, entities of &lt; &gt; &amp; &quot; decoded, white space collapsed. */
	public String text() {
		return unescape(page.replaceAll("(?s)<script.*?</script>|<[^>]*>", " ")).replaceAll("\\s+", " ").trim();
	}

	/** The last response's header name, or null. */
	public String responseHeader(String name) {
		return response.headers().firstValue(name).orElse(null);
	}

	/** The path of the last page, after the redirects that led to it. */
	public String path() {
		return response.uri().getPath();
	}

	/** GETs a path ("/", "/wa/...") and returns the page. */
	public String get(String path) throws IOException, InterruptedException {
		return send(HttpRequest.newBuilder(URI.create("http://localhost:" + port() + path)).GET());
	}

	/** Follows the first link of the last page whose text contains linkText. */
	public String follow(String linkText) throws IOException, InterruptedException {
		return follow(linkText, 0);
	}

	/** Follows the link of the last page, after skip others, whose text contains linkText. */
	public String follow(String linkText, int skip) throws IOException, InterruptedException {
		Matcher m = Pattern.compile("(?s)<a\\s[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>").matcher(page);
		while (m.find()) {
			if (unescape(m.group(2).replaceAll("<[^>]*>", " ")).replaceAll("\\s+", " ").contains(linkText) && skip-- == 0) {
				return get(unescape(m.group(1)));
			}
		}
		throw new AssertionError("No link \"" + linkText + "\" on the page:\n" + text());
	}

	/** Follows the last link of the last page whose text contains linkText (e.g. a side menu's entry named like a tab). */
	public String followLast(String linkText) throws IOException, InterruptedException {
		Matcher m = Pattern.compile("(?s)<a\\s[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>").matcher(page);
		String href = null;
		while (m.find()) {
			if (unescape(m.group(2).replaceAll("<[^>]*>", " ")).replaceAll("\\s+", " ").contains(linkText)) {
				href = unescape(m.group(1));
			}
		}
		if (href == null) {
			throw new AssertionError("No link \"" + linkText + "\" on the page:\n" + text());
		}
		return get(href);
	}

	/** Sends a header with every following request (e.g. an Origin, as a page of another site would); null stops it. */
	public void header(String name, String value) {
		if (value == null) {
			headers.remove(name);
		} else {
			headers.put(name, value);
		}
	}

	/**
	 * Submits the form of the last page that has all the given fields, with the values it shows and
	 * the given ones. A field is named by its label (the table cell before it) or its name; a select
	 * takes the text of an option. The button is named by its label (null: the form's first button);
	 * forms without it are passed over.
	 */
	public String submit(Map<String, String> fields, String button) throws IOException, InterruptedException {
		return submit(fields, button, 0);
	}

	/** As submit, pressing the button labelled button after skip others so labelled (e.g. the second of two "Change" buttons). */
	public String submit(Map<String, String> fields, String button, int skip) throws IOException, InterruptedException {
		Matcher forms = Pattern.compile("(?s)<form[^>]*action=\"([^\"]*)\"[^>]*>(.*?)</form>").matcher(page);
		while (forms.find()) {
			String form = forms.group(2);
			Map<String, String> names = new LinkedHashMap<String, String>();
			for (String field : fields.keySet()) {
				String name = fieldName(form, field);
				if (name == null) {
					break;
				}
				names.put(field, name);
			}
			if (names.size() < fields.size()) {
				continue;
			}
			List<String[]> values = shownValues(form);
			for (Map.Entry<String, String> e : names.entrySet()) {
				String name = e.getValue();
				values.removeIf(v -> v[0].equals(name));
				values.add(new String[] { name, optionValue(form, name, fields.get(e.getKey())) });
			}
			Matcher b = Pattern.compile("<input type=\"submit\"[^>]*name=\"([^\"]*)\"[^>]*value=\"([^\"]*)\"").matcher(form);
			while (b.find()) {
				if ((button == null || unescape(b.group(2)).equals(button)) && skip-- == 0) {
					values.add(new String[] { b.group(1), unescape(b.group(2)) });
					if (attachment != null) {
						return postMultipart(unescape(forms.group(1)), values, fieldName(form, (String) attachment[0]));
					}
					return post(unescape(forms.group(1)), values);
				}
			}
		}
		throw new AssertionError("No form with the fields " + fields.keySet() + " and the button \"" + button + "\" on the page:\n" + page);
	}

	/** Presses the button labelled button in the form of the last page that has it, with the values the form shows. */
	public String press(String button) throws IOException, InterruptedException {
		Matcher forms = Pattern.compile("(?s)<form[^>]*action=\"([^\"]*)\"[^>]*>(.*?)</form>").matcher(page);
		while (forms.find()) {
			Matcher b = Pattern.compile("<input type=\"submit\"[^>]*name=\"([^\"]*)\"[^>]*value=\"" + Pattern.quote(button) + "\"").matcher(forms.group(2));
			if (b.find()) {
				List<String[]> values = shownValues(forms.group(2));
				values.add(new String[] { b.group(1), button });
				return post(unescape(forms.group(1)), values);
			}
		}
		throw new AssertionError("No button \"" + button + "\" on the page:\n" + page);
	}

	private Object[] attachment;

	/** Attaches a file to the next submit (the form is then sent as multipart/form-data): the file field (label or name), file name, content. */
	public void attach(String field, String fileName, byte[] content) {
		attachment = new Object[] { field, fileName, content };
	}

	private String postMultipart(String action, List<String[]> values, String fileFieldName) throws IOException, InterruptedException {
		String boundary = "----renrevia" + System.nanoTime();
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		for (String[] v : values) {
			body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + v[0] + "\"\r\n\r\n" + v[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileFieldName + "\"; filename=\"" + attachment[1]
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.writeBytes((byte[]) attachment[2]);
		body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		attachment = null;
		return send(HttpRequest.newBuilder(URI.create("http://localhost:" + port() + action))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
	}

	/** On a progress page (ProgressComponent): polls its frame until the thread is done, then follows "Continue". */
	public String awaitProgress() throws IOException, InterruptedException {
		Matcher frame = Pattern.compile("<iframe name=\"progressFrame\"[^>]*src=\"([^\"]*)\"").matcher(page);
		if (!frame.find()) {
			throw new AssertionError("No progress frame on the page:\n" + text());
		}
		String progressPage = page;
		for (int i = 0; i < 120 && !get(unescape(frame.group(1))).contains("cvDone=true"); i++) {
			Thread.sleep(500);
		}
		page = progressPage;
		return follow("Continue");
	}

	private String post(String action, List<String[]> values) throws IOException, InterruptedException {
		StringBuilder body = new StringBuilder();
		for (String[] v : values) {
			body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(v[0], StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(v[1], StandardCharsets.UTF_8));
		}
		return send(HttpRequest.newBuilder(URI.create("http://localhost:" + port() + action))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body.toString())));
	}

	private String send(HttpRequest.Builder request) throws IOException, InterruptedException {
		headers.forEach(request::header);
		response = http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
		status = response.statusCode();
		body = response.body();
		page = new String(body, StandardCharsets.UTF_8);
		return page;
	}

	/** The name of the field labelled label (or named so) in the form, or null. */
	private static String fieldName(String form, String field) {
		Matcher m = Pattern.compile("(?s)<td>\\s*" + Pattern.quote(field) + "\\s*</td>\\s*<td>\\s*<(?:input|select|textarea)[^>]*name=\"([^\"]*)\"")
				.matcher(form);
		if (m.find()) {
			return m.group(1);
		}
		return form.contains("name=\"" + field + "\"") ? field : null;
	}

	/** The value sent for a field: for a select, the value of the option showing text (or having that value); "on" checks a check box. */
	private static String optionValue(String form, String name, String text) {
		Matcher box = Pattern.compile("<input type=\"checkbox\" name=\"" + Pattern.quote(name) + "\" value=\"([^\"]*)\"").matcher(form);
		if ("on".equals(text) && box.find()) {
			return unescape(box.group(1));
		}
		Matcher select = Pattern.compile("(?s)<select[^>]*name=\"" + Pattern.quote(name) + "\"[^>]*>(.*?)</select>").matcher(form);
		if (select.find()) {
			Matcher o = Pattern.compile("(?s)<option[^>]*value=\"([^\"]*)\"[^>]*>(.*?)</option>").matcher(select.group(1));
			while (o.find()) {
				if (unescape(o.group(2)).trim().equals(text) || o.group(1).equals(text)) {
					return o.group(1);
				}
			}
		}
		return text;
	}

	/** The values the form shows: text, password and hidden fields, checked boxes, selected options, text areas. */
	private static List<String[]> shownValues(String form) {
		List<String[]> values = new ArrayList<String[]>();
		Matcher in = Pattern.compile("<input([^>]*)>").matcher(form);
		while (in.find()) {
			String a = in.group(1);
			String type = attribute(a, "type"), name = attribute(a, "name"), value = attribute(a, "value");
			boolean box = "checkbox".equals(type) || "radio".equals(type);
			if (name != null && (type == null || type.matches("text|password|hidden") || box && a.matches("(?s).*\\schecked\\b.*"))) {
				values.add(new String[] { name, value == null ? "" : value });
			}
		}
		Matcher select = Pattern.compile("(?s)<select[^>]*name=\"([^\"]*)\"[^>]*>(.*?)</select>").matcher(form);
		while (select.find()) {
			Matcher o = Pattern.compile("<option value=\"([^\"]*)\" selected").matcher(select.group(2));
			while (o.find()) {
				values.add(new String[] { select.group(1), unescape(o.group(1)) });
			}
		}
		Matcher area = Pattern.compile("(?s)<textarea[^>]*name=\"([^\"]*)\"[^>]*>(.*?)</textarea>").matcher(form);
		while (area.find()) {
			values.add(new String[] { area.group(1), unescape(area.group(2)) });
		}
		return values;
	}

	private static String attribute(String attributes, String name) {
		Matcher m = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(attributes);
		return m.find() ? unescape(m.group(1)) : null;
	}

	private static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
	}

	/** Closes the database and stops the webapp, then starts it again (a new class loader) on the same database and IM_HOME. */
	public void restart() throws Exception {
		// the scheduler stops first, as the webapp's listener stops it, so that no running job opens the database again
		Class.forName("com.renrevia.foundation.utilities.JobScheduler", true, webapp.getClassLoader()).getMethod("stopScheduler").invoke(null);
		connection().createStatement().execute("SHUTDOWN");
		server.stop();
		System.setProperty("IM_HOME", home.getAbsolutePath());
		System.setProperty("JDBCURL", jdbcUrl);
		server.start();
	}

	/** Closes the database, stops the webapp (its listener stops the scheduler) and deletes its IM_HOME. */
	@Override
	public void close() throws Exception {
		connection().createStatement().execute("SHUTDOWN");
		server.stop();
		org.apache.commons.io.FileUtils.deleteQuietly(home);
	}
}
