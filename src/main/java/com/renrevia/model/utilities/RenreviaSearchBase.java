package com.renrevia.model.utilities;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.renrevia.infra.client.ClientException;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.model.UserInformation;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * The client of the external search engine (the setting RENREVIA_URL_FOR_SEARCH) for the Search tab.
 * Each request is an HTTP POST of form parameters to that URL: "action" (empty, search, narrow,
 * morefacets, searchagain, wizard, clickthrough, similar, opendoc) and the parameters of the action,
 * together with the context of every request (session, iqsession, sessionnode, site, user, locale,
 * language, querysrc, instancecontext, ip and the document kinds imdocs, disconly, contonly). The
 * answer is the engine's XML message (root element "message"); its element "Session" carries the
 * session node that later requests send back. The last answer is kept (getIqXML).
 */
public class RenreviaSearchBase {

	private static final Logger logger = Logger.getLogger(RenreviaSearchBase.class);

	private final URL url;
	private final Site site;
	private final UserInformation user;
	private final Locale locale;
	private final String sessionID;
	private final String iqSessionID;
	private final String clientIP;
	private String instanceContext;
	private String querysrc;
	private String resultlanguage;
	private String sessionNode = "";
	private String iqXML;
	private String searchString;

	/** The parameters the user gave in the last wizard (search refinement questions). */
	public NSMutableArray wizParams = new NSMutableArray();

	public RenreviaSearchBase(Site site, UserInformation user, Locale locale, String searchURL, String sessionID, String iqSessionID,
			String instanceContext, String querysrc, String clientIP) throws MalformedURLException {
		if (searchURL == null || searchURL.trim().length() == 0) {
			throw new MalformedURLException("No search engine URL (RENREVIA_URL_FOR_SEARCH) is set");
		}
		this.url = new URL(searchURL.trim());
		this.site = site;
		this.user = user;
		this.locale = locale;
		this.sessionID = sessionID;
		this.iqSessionID = iqSessionID;
		this.instanceContext = instanceContext;
		this.querysrc = querysrc;
		this.clientIP = clientIP;
	}

	public void setQuerysrc(String querysrc) {
		this.querysrc = querysrc;
	}

	public void setInstanceContext(String instanceContext) {
		this.instanceContext = instanceContext;
	}

	public void setResultlanguage(String resultlanguage) {
		this.resultlanguage = resultlanguage;
	}

	/** The last answer of the engine. */
	public String getIqXML() {
		return iqXML;
	}

	/** The session node of the engine's last answer. */
	public String getSessionNode() {
		return sessionNode;
	}

	private Map<String, String> parameters(String action, boolean imdocs, boolean disconly, boolean contonly) {
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		parameters.put("action", action);
		parameters.put("session", sessionID);
		parameters.put("iqsession", iqSessionID);
		parameters.put("sessionnode", sessionNode);
		parameters.put("site", site == null ? null : site.referenceKey());
		parameters.put("user", user == null ? null : user.login());
		parameters.put("locale", locale == null ? null : locale.localeCode());
		parameters.put("language", resultlanguage);
		parameters.put("querysrc", querysrc);
		parameters.put("instancecontext", instanceContext);
		parameters.put("ip", clientIP);
		parameters.put("imdocs", String.valueOf(imdocs));
		parameters.put("disconly", String.valueOf(disconly));
		parameters.put("contonly", String.valueOf(contonly));
		return parameters;
	}

	/** Posts the request and keeps the answer (and its session node). */
	private String send(Map<String, String> parameters) throws ClientException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			if (parameter.getValue() == null)
				continue;
			if (body.length() > 0)
				body.append('&');
			body.append(URLEncoder.encode(parameter.getKey(), StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(parameter.getValue(), StandardCharsets.UTF_8));
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			try {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			} finally {
				out.close();
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new ClientException("The search engine answered " + connection.getResponseCode() + " to " + parameters.get("action"));
			}
			InputStream in = connection.getInputStream();
			try {
				return transformResponse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			} finally {
				in.close();
			}
		} catch (ClientException e) {
			throw e;
		} catch (Exception e) {
			throw new ClientException("Unable to reach the search engine at " + url, e);
		}
	}

	/** Takes an answer of the engine: keeps it and its session node, and returns it. */
	public String transformResponse(String response) {
		iqXML = response;
		if (response != null && response.trim().length() > 0) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8)));
				NodeList session = document.getElementsByTagName("Session");
				if (session.getLength() > 0)
					sessionNode = session.item(0).getTextContent().trim();
			} catch (Exception e) {
				logger.warn("The search engine's answer is not readable XML", e);
			}
		}
		return response;
	}

	/** Starts over: the engine's answer for no question. */
	public String emptyRequest(boolean imdocs) throws ClientException {
		sessionNode = "";
		wizParams = new NSMutableArray();
		return send(parameters("empty", imdocs, false, false));
	}

	/** Searches for the question (in the facet, when given), with the parameters of the last wizard. */
	public String setSearchString(String question, String sessNode, String facetID, boolean imdocs, boolean disconly, boolean contonly) throws ClientException {
		searchString = question;
		if (sessNode != null)
			sessionNode = sessNode;
		Map<String, String> parameters = parameters("search", imdocs, disconly, contonly);
		parameters.put("question", question);
		parameters.put("facet", facetID);
		for (int i = 0; i < wizParams.count(); i++)
			parameters.put("wizparam" + i, String.valueOf(wizParams.objectAtIndex(i)));
		return send(parameters);
	}

	private String facetRequest(String action, int choice, String sessNode, String facetID, boolean imdocs, String question, boolean disconly,
			boolean contonly) throws ClientException {
		if (sessNode != null)
			sessionNode = sessNode;
		Map<String, String> parameters = parameters(action, imdocs, disconly, contonly);
		parameters.put("choice", String.valueOf(choice));
		parameters.put("facet", facetID);
		parameters.put("question", question);
		return send(parameters);
	}

	/** Narrows the last search to the facet. */
	public String narrowSearch(int choice, String sessNode, String facetID, boolean imdocs, String question, boolean disconly, boolean contonly)
			throws ClientException {
		return facetRequest("narrow", choice, sessNode, facetID, imdocs, question, disconly, contonly);
	}

	/** Asks for more values of the facet. */
	public String getMoreFacets(int choice, String sessNode, String facetID, boolean imdocs, String question, boolean disconly, boolean contonly)
			throws ClientException {
		return facetRequest("morefacets", choice, sessNode, facetID, imdocs, question, disconly, contonly);
	}

	/** Repeats the last search (browse mode: without a question), at most maxResults results. */
	public String searchAgain(int choice, String sessNode, boolean browseMode, boolean imdocs, boolean disconly, boolean contonly, int maxResults)
			throws ClientException {
		if (sessNode != null)
			sessionNode = sessNode;
		Map<String, String> parameters = parameters("searchagain", imdocs, disconly, contonly);
		parameters.put("choice", String.valueOf(choice));
		parameters.put("browse", String.valueOf(browseMode));
		parameters.put("question", browseMode ? null : searchString);
		parameters.put("max", String.valueOf(maxResults));
		return send(parameters);
	}

	/** Runs a step of a wizard with the parameters the user gave (kept for the next searches). */
	public String wizardRequest(String wizardID, String stepID, String answer, String sessNode, String question, String facetID, NSArray parameters,
			boolean imdocs) throws ClientException {
		if (sessNode != null)
			sessionNode = sessNode;
		wizParams = parameters == null ? new NSMutableArray() : new NSMutableArray(parameters);
		Map<String, String> request = parameters("wizard", imdocs, false, false);
		request.put("wizard", wizardID);
		request.put("step", stepID);
		request.put("answer", answer);
		request.put("question", question);
		request.put("facet", facetID);
		for (int i = 0; i < wizParams.count(); i++)
			request.put("wizparam" + i, String.valueOf(wizParams.objectAtIndex(i)));
		return send(request);
	}

	/** Tells the engine that the user opened a result (override: the result's id). */
	public String clickthroughRequest(String override, String sessNode, boolean imdocs, boolean disconly, boolean contonly) throws ClientException {
		if (sessNode != null)
			sessionNode = sessNode;
		Map<String, String> parameters = parameters("clickthrough", imdocs, disconly, contonly);
		parameters.put("id", override);
		return send(parameters);
	}

	/** Documents similar to the one with the id. */
	public String similarRequest(String id, String sessNode, String question, boolean imdocs, boolean disconly, boolean contonly) throws ClientException {
		if (sessNode != null)
			sessionNode = sessNode;
		Map<String, String> parameters = parameters("similar", imdocs, disconly, contonly);
		parameters.put("id", id);
		parameters.put("question", question);
		return send(parameters);
	}

	/**
	 * Opens an external document of the results; the answer may name a redirect (element
	 * Redirect). When the engine cannot be reached, the failure is logged and the answer is empty.
	 */
	public String openExternalDoc(String answerID, String querySource, String titleURL, String highlightInfo, String sessNode) {
		if (sessNode != null)
			sessionNode = sessNode;
		Map<String, String> parameters = parameters("opendoc", true, false, false);
		parameters.put("querysrc", querySource);
		parameters.put("id", answerID);
		parameters.put("url", titleURL);
		parameters.put("highlight", highlightInfo);
		try {
			return send(parameters);
		} catch (ClientException e) {
			logger.error("Unable to open the external document " + answerID, e);
			return "";
		}
	}
}
