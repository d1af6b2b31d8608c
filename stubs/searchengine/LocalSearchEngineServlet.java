// Stand-in for the external search engine (the server at RENREVIA_URL_FOR_SEARCH): answers its requests from the repository's own database, written from this project's callers.
package searchengine;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

import com.renrevia.foundation.utilities.Application;

/**
 * A small search engine on the program's own database (JDBC settings JDBCDriver, JDBCURL,
 * JDBCUser, JDBCPassword): it searches the published documents (CONTENTTEXT) and discussion
 * topics (DBTOPIC) of the repository named by the request parameter "site" for the words of the
 * question and answers in the XML that com.renrevia.search.IQXMLParser reads. Requests are the
 * form posts of com.renrevia.model.utilities.RenreviaSearchBase (parameter "action": empty,
 * search, narrow, morefacets, searchagain, wizard, clickthrough, similar, opendoc); the state of a
 * search (question, facet) is kept under its session node.
 */
public class LocalSearchEngineServlet extends HttpServlet {

	private static final Logger logger = Logger.getLogger(LocalSearchEngineServlet.class);
	private static final int FACETS_SHOWN = 5;
	private static final int DEFAULT_MAX = 20;

	/** The state of a search, by session node. */
	private final Map<String, SearchState> states = new ConcurrentHashMap<String, SearchState>();
	/** How often each result was opened. */
	private final Map<String, Integer> clicks = new ConcurrentHashMap<String, Integer>();

	private static class SearchState {
		String question = "";
		String facet = "";
	}

	/** A document or topic that may be found. */
	private static class Item {
		String id;
		String guid;
		String type;
		String title;
		String text;
		String channel;
		String locale;
		double score;
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		request.setCharacterEncoding("UTF-8");
		String answer;
		try {
			answer = answer(request);
		}
		catch (SQLException e) {
			logger.error("The search engine could not read the repository", e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			return;
		}
		response.setContentType("text/xml; charset=UTF-8");
		response.getOutputStream().write(answer.getBytes("UTF-8"));
	}

	private static String parameter(HttpServletRequest request, String name) {
		String value = request.getParameter(name);
		return value == null ? "" : value.trim();
	}

	private String answer(HttpServletRequest request) throws SQLException {
		String action = parameter(request, "action");
		String node = parameter(request, "sessionnode");
		if (node.length() == 0 || "empty".equals(action) || !states.containsKey(node)) {
			node = UUID.randomUUID().toString();
			states.put(node, new SearchState());
		}
		SearchState state = states.get(node);
		String site = parameter(request, "site");
		String locale = parameter(request, "locale");
		boolean documents = !"false".equals(parameter(request, "imdocs")) && !"true".equals(parameter(request, "disconly"));
		boolean discussions = !"true".equals(parameter(request, "contonly"));
		StringBuilder xml = new StringBuilder("<message>");
		element(xml, "Session", node);

		if ("empty".equals(action)) {
			element(xml, "Question", "");
			xml.append("<Results total=\"0\"/><Facets/>");
		}
		else if ("clickthrough".equals(action)) {
			String id = parameter(request, "id");
			Integer count = clicks.get(id);
			clicks.put(id, count == null ? 1 : count + 1);
			xml.append("<Clickthrough id=\"").append(attr(id)).append("\" count=\"").append(clicks.get(id)).append("\"/>");
		}
		else if ("opendoc".equals(action)) {
			openDocument(xml, site, parameter(request, "id"), parameter(request, "url"));
		}
		else {
			String question;
			List<Item> items = items(site, locale, documents, discussions);
			if ("similar".equals(action)) {
				Item like = find(items, parameter(request, "id"));
				question = like == null ? "" : like.title;
				if (like != null) {
					items.remove(like);
				}
			}
			else if ("searchagain".equals(action)) {
				question = "true".equals(parameter(request, "browse")) ? "" : state.question;
			}
			else {
				question = parameter(request, "question");
				if (question.length() == 0 && !"search".equals(action)) {
					question = state.question;
				}
				if ("wizard".equals(action) || "search".equals(action)) {
					for (int i = 0; request.getParameter("wizparam" + i) != null; i++) {
						question = question + " " + parameter(request, "wizparam" + i);
					}
				}
			}
			if ("search".equals(action) || "similar".equals(action)) {
				state.facet = parameter(request, "facet");
			}
			else if ("narrow".equals(action) || "morefacets".equals(action)) {
				state.facet = parameter(request, "facet");
			}
			state.question = question;
			int max = DEFAULT_MAX;
			try {
				if (Integer.parseInt(parameter(request, "max")) > 0) {
					max = Integer.parseInt(parameter(request, "max"));
				}
			}
			catch (NumberFormatException e) {
				// the default number of results
			}
			List<Item> found = search(items, question);
			List<Item> shown = narrow(found, state.facet);
			element(xml, "Question", question);
			results(xml, shown, question, max);
			facets(xml, found, "morefacets".equals(action));
		}
		xml.append("</message>");
		return xml.toString();
	}

	private static Connection connection() throws SQLException {
		String driver = Application.getProperty("JDBCDriver");
		if (driver != null && driver.length() > 0) {
			try {
				Class.forName(driver);
			}
			catch (ClassNotFoundException e) {
				throw new SQLException("No JDBC driver " + driver, e);
			}
		}
		String password = Application.getProperty("JDBCPassword");
		return DriverManager.getConnection(Application.getProperty("JDBCURL"), Application.getProperty("JDBCUser"), password == null ? "" : password);
	}

	/** The published documents and topics of the repository (in the locale, when given). */
	private List<Item> items(String site, String locale, boolean documents, boolean discussions) throws SQLException {
		List<Item> items = new ArrayList<Item>();
		Connection connection = connection();
		try {
			if (documents) {
				PreparedStatement statement = connection.prepareStatement("SELECT CT.CONTENTID, CT.DOCUMENTID, CT.XML, CC.REFERENCEKEY, L.LOCALECODE "
						+ "FROM CONTENTTEXT CT JOIN CONTENT C ON C.RECORDID = CT.CONTENTID JOIN SITE S ON S.RECORDID = C.OWNERSITEID "
						+ "LEFT OUTER JOIN CONTENTCHANNEL CC ON CC.RECORDID = CT.CONTENTCHANNELID LEFT OUTER JOIN LOCALE L ON L.RECORDID = CT.LOCALEID "
						+ "WHERE S.REFERENCEKEY = ? AND CT.PUBLISHED = 'Y'");
				statement.setString(1, site);
				ResultSet rows = statement.executeQuery();
				while (rows.next()) {
					Item item = new Item();
					item.guid = rows.getString(1);
					item.id = item.guid;
					item.type = "IM";
					String xml = rows.getString(3);
					item.text = plainText(xml);
					item.title = firstText(xml, rows.getString(2));
					item.channel = rows.getString(4);
					item.locale = rows.getString(5);
					if (locale.length() == 0 || locale.equals(item.locale)) {
						items.add(item);
					}
				}
				statement.close();
			}
			if (discussions) {
				PreparedStatement statement = connection.prepareStatement("SELECT T.RECORDID, T.TITLE, T.BODY, F.REFERENCEKEY, L.LOCALECODE "
						+ "FROM DBTOPIC T JOIN DBFORUM F ON F.RECORDID = T.FORUMID JOIN DISCUSSIONBOARD B ON B.RECORDID = F.DISCUSSIONBOARDID "
						+ "JOIN SITE S ON S.RECORDID = B.OWNERSITEID LEFT OUTER JOIN LOCALE L ON L.RECORDID = T.LOCALEID "
						+ "WHERE S.REFERENCEKEY = ? AND T.PUBLISHED = 'Y'");
				statement.setString(1, site);
				ResultSet rows = statement.executeQuery();
				while (rows.next()) {
					Item item = new Item();
					item.guid = rows.getString(1);
					item.id = "T:" + item.guid;
					item.type = "DISCUSSION";
					item.title = rows.getString(2) == null ? "" : rows.getString(2);
					item.text = item.title + "\n" + plainText(rows.getString(3));
					item.channel = rows.getString(4);
					item.locale = rows.getString(5);
					if (locale.length() == 0 || locale.equals(item.locale)) {
						items.add(item);
					}
				}
				statement.close();
			}
		}
		finally {
			connection.close();
		}
		return items;
	}

	private static Item find(List<Item> items, String id) {
		for (Item item : items) {
			if (item.id.equals(id) || item.guid.equals(id)) {
				return item;
			}
		}
		return null;
	}

	private static List<String> words(String text) {
		List<String> words = new ArrayList<String>();
		for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
			if (word.length() > 0 && !words.contains(word)) {
				words.add(word);
			}
		}
		return words;
	}

	/** The items with at least one of the words, best first: share of the words found, then how often. */
	private static List<Item> search(List<Item> items, String question) {
		List<String> words = words(question);
		List<Item> found = new ArrayList<Item>();
		for (Item item : items) {
			if (words.isEmpty()) {
				item.score = 1.0;
				found.add(item);
				continue;
			}
			String text = (item.title + "\n" + item.text).toLowerCase(Locale.ROOT);
			List<String> itemWords = words(text);
			int matched = 0;
			int occurrences = 0;
			for (String word : words) {
				if (itemWords.contains(word)) {
					matched++;
					for (int at = text.indexOf(word); at >= 0; at = text.indexOf(word, at + word.length())) {
						occurrences++;
					}
				}
			}
			if (matched > 0) {
				item.score = Math.min(1.0, (double) matched / words.size() * 0.9 + Math.min(occurrences, 10) / 100.0);
				found.add(item);
			}
		}
		Collections.sort(found, new Comparator<Item>() {
			public int compare(Item a, Item b) {
				return Double.compare(b.score, a.score);
			}
		});
		return found;
	}

	private static String facetValue(Item item, String category) {
		if ("type".equals(category)) {
			return item.type;
		}
		if ("locale".equals(category)) {
			return item.locale;
		}
		return item.channel;
	}

	/** The items with the facet's value (facet id "category:value"). */
	private static List<Item> narrow(List<Item> items, String facet) {
		int colon = facet.indexOf(':');
		if (colon < 0) {
			return items;
		}
		String category = facet.substring(0, colon);
		String value = facet.substring(colon + 1);
		List<Item> narrowed = new ArrayList<Item>();
		for (Item item : items) {
			if (value.equals(facetValue(item, category))) {
				narrowed.add(item);
			}
		}
		return narrowed;
	}

	private static void results(StringBuilder xml, List<Item> items, String question, int max) {
		xml.append("<Results total=\"").append(items.size()).append("\">");
		for (int i = 0; i < items.size() && i < max; i++) {
			Item item = items.get(i);
			xml.append("<Result id=\"").append(attr(item.id)).append("\" type=\"").append(item.type).append("\" guid=\"").append(attr(item.guid))
					.append("\" locale=\"").append(attr(item.locale)).append("\" score=\"").append(String.format(Locale.ROOT, "%.2f", item.score))
					.append("\">");
			element(xml, "Title", item.title);
			element(xml, "Excerpt", excerpt(item.text, words(question)));
			element(xml, "Highlight", question);
			xml.append("</Result>");
		}
		xml.append("</Results>");
	}

	/** The categories (channel, type, locale) with the number of items of each value, most first. */
	private static void facets(StringBuilder xml, List<Item> items, boolean all) {
		xml.append("<Facets>");
		String[][] categories = { { "channel", "Channel" }, { "type", "Type" }, { "locale", "Locale" } };
		for (String[] category : categories) {
			final Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
			for (Item item : items) {
				String value = facetValue(item, category[0]);
				if (value != null) {
					counts.put(value, counts.containsKey(value) ? counts.get(value) + 1 : 1);
				}
			}
			List<String> values = new ArrayList<String>(counts.keySet());
			Collections.sort(values, new Comparator<String>() {
				public int compare(String a, String b) {
					return counts.get(b) - counts.get(a);
				}
			});
			xml.append("<FacetCategory id=\"").append(category[0]).append("\" desc=\"").append(category[1]).append("\" count=\"")
					.append(values.size()).append("\">");
			for (int i = 0; i < values.size() && (all || i < FACETS_SHOWN); i++) {
				String value = values.get(i);
				String desc = "IM".equals(value) ? "Documents" : "DISCUSSION".equals(value) ? "Discussions" : value;
				xml.append("<Facet id=\"").append(attr(category[0] + ":" + value)).append("\" desc=\"").append(attr(desc)).append("\" count=\"")
						.append(counts.get(value)).append("\"/>");
			}
			xml.append("</FacetCategory>");
		}
		xml.append("</Facets>");
	}

	/** The document or topic (or, for an address outside the repository, a redirect there). */
	private void openDocument(StringBuilder xml, String site, String id, String url) throws SQLException {
		Item item = find(items(site, "", true, true), id);
		if (item == null) {
			if (url.length() > 0) {
				element(xml, "Redirect", url);
			}
			return;
		}
		xml.append("<Document id=\"").append(attr(item.id)).append("\" type=\"").append(item.type).append("\" guid=\"").append(attr(item.guid))
				.append("\">");
		element(xml, "Title", item.title);
		element(xml, "Text", item.text);
		xml.append("</Document>");
	}

	private static String excerpt(String text, List<String> words) {
		String lower = text.toLowerCase(Locale.ROOT);
		int at = -1;
		for (String word : words) {
			int position = lower.indexOf(word);
			if (position >= 0 && (at < 0 || position < at)) {
				at = position;
			}
		}
		int start = Math.max(0, at - 80);
		int end = Math.min(text.length(), start + 240);
		return (start > 0 ? "..." : "") + text.substring(start, end).replace('\n', ' ') + (end < text.length() ? "..." : "");
	}

	private static String plainText(String xml) {
		if (xml == null) {
			return "";
		}
		String text = xml;
		for (int i = 0; i < 2; i++) {
			text = text.replaceAll("(?s)<!\\[CDATA\\[(.*?)\\]\\]>", "$1").replaceAll("(?s)<[^>]*>", " ");
			text = StringEscapeUtils.unescapeHtml(text);
		}
		return text.replaceAll("[ \\t\\r\\f]+", " ").replaceAll("\\s*\\n\\s*", "\n").trim();
	}

	/** The text of the first element of the document XML that has text (its title), else the document id. */
	private static String firstText(String xml, String documentID) {
		if (xml != null) {
			java.util.regex.Matcher matcher = java.util.regex.Pattern.compile(">([^<]+)<").matcher(xml);
			while (matcher.find()) {
				String text = plainText(matcher.group(1));
				if (text.length() > 0) {
					return text.length() > 200 ? text.substring(0, 200) : text;
				}
			}
		}
		return documentID == null ? "" : documentID;
	}

	private static void element(StringBuilder xml, String name, String text) {
		xml.append('<').append(name).append('>').append(StringEscapeUtils.escapeXml(text == null ? "" : text)).append("</").append(name).append('>');
	}

	private static String attr(String value) {
		return StringEscapeUtils.escapeXml(value == null ? "" : value);
	}
}
