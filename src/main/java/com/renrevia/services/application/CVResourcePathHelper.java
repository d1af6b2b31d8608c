package com.renrevia.services.application;

import javax.servlet.http.HttpServletRequest;

import com.renrevia.model.Content;
import com.renrevia.model.ContentText;
import com.renrevia.model.DBForum;
import com.renrevia.model.DBMessage;
import com.renrevia.model.DBTopic;
import com.renrevia.model.Locale;
import com.renrevia.model.SurveyResults;
import com.renrevia.model.UserInformation;
import com.webobjects.appserver.WOContext;

/**
 * Where things are found: the web resources of the application (scripts, style sheets, images,
 * pages, help) under the web application's "resources" directory, and the files of each
 * repository on the resource servers.
 *
 * The files of a repository are kept, below the root mount point of a resource server, as
 *   &lt;REPOSITORY&gt;/content/staging/&lt;content GUID&gt;/&lt;content text GUID&gt;/   staging files of a version
 *   &lt;REPOSITORY&gt;/content/live/&lt;content GUID&gt;/&lt;locale code&gt;/         published files
 *   &lt;REPOSITORY&gt;/users/&lt;user GUID&gt;/                                  user resources (avatar)
 *   &lt;REPOSITORY&gt;/content/staging/&lt;content GUID&gt;/meta/               staging metadata files
 *   &lt;REPOSITORY&gt;/content/live/&lt;content GUID&gt;/meta/                  published metadata files
 *   &lt;REPOSITORY&gt;/discussion/&lt;forum GUID&gt;/topics/&lt;topic GUID&gt;/         topic attachments
 *   &lt;REPOSITORY&gt;/discussion/messages/&lt;message GUID&gt;/                  message attachments
 *   &lt;REPOSITORY&gt;/dataforms/&lt;survey results GUID&gt;/                      files of a form answer
 *   &lt;REPOSITORY&gt;/resources/                                           repository resources
 *   &lt;REPOSITORY&gt;/views/&lt;view GUID&gt;/                                   view resources
 * and reached by browsers under the repository's RESOURCE_HOST_URL with the same relative path.
 */
public class CVResourcePathHelper {

	/** The context path of the web application ("" at the root), from the current request. */
	private static String contextPath(WOContext context) {
		if (context != null && context.request() != null) {
			HttpServletRequest request = context.request()._servletRequest();
			if (request != null && request.getContextPath() != null) {
				return request.getContextPath();
			}
		}
		return "";
	}

	/** The URL path of the web application's resources directory, ending with "/". */
	public static String webResourcesPath(WOContext context) {
		return contextPath(context) + "/resources/";
	}

	/** The URL path of the application's own resources (images/, css/, js/, pages/, help/). */
	public static String applicationResourcePath(WOContext context) {
		return webResourcesPath(context) + "application/";
	}

	/** The URL path of the shared script libraries. */
	public static String componentsResourcePath(WOContext context) {
		return webResourcesPath(context) + "components/";
	}

	public static String pagesPath(WOContext context) {
		return applicationResourcePath(context) + "pages/";
	}

	public static String pagesPath(CVSession session) {
		return pagesPath(session.context());
	}

	public static String jqueryLibraryPath(WOContext context) {
		return componentsResourcePath(context) + "jquery/jquery.min.js";
	}

	public static String qtipLibraryPath(WOContext context) {
		return componentsResourcePath(context) + "qtip/jquery.qtip.min.js";
	}

	public static String jqueryAlertsLibraryPath(WOContext context) {
		return componentsResourcePath(context) + "jquery.alerts-1.1/jquery.alerts.js";
	}

	/** The directory of the HTML difference viewer. */
	public static String htmlDiffPath(WOContext context) {
		return componentsResourcePath(context) + "htmldiff/";
	}

	public static String htmlDiffCSSPath(WOContext context) {
		return htmlDiffPath(context) + "htmldiff.css";
	}

	public static String applicationResourcePath_CSSURL(CVSession session) {
		return applicationResourcePath(session.context()) + "css/";
	}

	/** The style sheets of the active locale. */
	public static String localizedApplicationResourcePath_CSSURL(CVSession session) {
		Locale locale = session.activeLocale();
		return applicationResourcePath_CSSURL(session) + (locale != null ? locale.localeCode() + "/" : "");
	}

	/** The help files of the given locale. */
	public static String helpFileLocalizedResourcePath(CVSession session, Locale locale) {
		return applicationResourcePath(session.context()) + "help/" + (locale != null ? locale.localeCode() : "en_US");
	}

	/** The directory of the WYSIWYG editor: the repository's WYSIWYG_LIBRARY_PATH, else the shipped one. */
	public static String wyiswygPath(CVSession session) {
		String path = session.getConfigParameter("WYSIWYG_LIBRARY_PATH");
		if (path == null || path.trim().length() == 0) {
			return componentsResourcePath(session.context()) + "ckeditor/";
		}
		path = path.trim();
		return path.endsWith("/") ? path : path + "/";
	}

	/*
	 * Files of a repository, relative to the root mount point of a resource server
	 */

	public static String stagingContentResourcePathDocIdDirectory(String siteReferenceKey, Content content) {
		return siteReferenceKey + "/content/staging/" + content.guid() + "/";
	}

	public static String stagingContentResourcePathDocIdDirectory(String siteReferenceKey, ContentText contentText) {
		return stagingContentResourcePathDocIdDirectory(siteReferenceKey, contentText.content());
	}

	/** The staging directory of one version (content text) of a content. */
	public static String stagingContentResourcePath(String siteReferenceKey, ContentText contentText) {
		return stagingContentResourcePathDocIdDirectory(siteReferenceKey, contentText) + contentText.guid() + "/";
	}

	/** The directory of the published files of a content in a locale. */
	public static String liveContentResourcePathInLocale(String siteReferenceKey, Content content, Locale locale) {
		return siteReferenceKey + "/content/live/" + content.guid() + "/" + locale.localeCode() + "/";
	}

	public static String userResourcePath(String siteReferenceKey, UserInformation user) {
		return siteReferenceKey + "/users/" + user.guid() + "/";
	}

	public static String stagingContentMetaResourcePath(String siteReferenceKey, Content content) {
		return stagingContentResourcePathDocIdDirectory(siteReferenceKey, content) + "meta/";
	}

	public static String liveContentMetaResourcePath(String siteReferenceKey, Content content) {
		return siteReferenceKey + "/content/live/" + content.guid() + "/meta/";
	}

	public static String dbTopicResourcePath(String siteReferenceKey, DBTopic topic) {
		return dbTopicResourcePath(siteReferenceKey, topic.forum(), topic);
	}

	/** The directory of a topic's attachments when the topic is in the given forum. */
	public static String dbTopicResourcePath(String siteReferenceKey, DBForum forum, DBTopic topic) {
		return siteReferenceKey + "/discussion/" + (forum != null ? forum.guid() : "noforum") + "/topics/" + topic.guid() + "/";
	}

	public static String dbMessageResourcePath(String siteReferenceKey, DBMessage message) {
		return siteReferenceKey + "/discussion/messages/" + message.guid() + "/";
	}

	public static String dataFormResourcePath(String siteReferenceKey, SurveyResults results) {
		return siteReferenceKey + "/dataforms/" + results.guid() + "/";
	}

	public static String repositoryResourcePath(String siteReferenceKey) {
		return siteReferenceKey + "/resources/";
	}

	public static String viewResourcePath(String siteReferenceKey, String viewGuid) {
		return siteReferenceKey + "/views/" + viewGuid + "/";
	}

	/*
	 * URLs of the files of a repository
	 */

	/** The repository's RESOURCE_HOST_URL, ending with "/". */
	private static String resourceHostURL(CVSession session) {
		String url = session.getConfigParameter("RESOURCE_HOST_URL");
		if (url == null) {
			return "/";
		}
		url = url.trim();
		return url.endsWith("/") ? url : url + "/";
	}

	public static String avatarResourceURL(CVSession session, String siteReferenceKey, UserInformation user) {
		return resourceHostURL(session) + userResourcePath(siteReferenceKey, user);
	}

	public static String dbTopicResourceURL(CVSession session, String siteReferenceKey, DBTopic topic) {
		return resourceHostURL(session) + dbTopicResourcePath(siteReferenceKey, topic);
	}

	public static String dbMessageResourceURL(CVSession session, String siteReferenceKey, DBMessage message) {
		return resourceHostURL(session) + dbMessageResourcePath(siteReferenceKey, message);
	}

	public static String dataFormResourceURL(CVSession session, String siteReferenceKey, SurveyResults results) {
		return resourceHostURL(session) + dataFormResourcePath(siteReferenceKey, results);
	}

	/** The resources of the active repository (the one with the given GUID). */
	public static String siteResourcePath_ResourcesURL(CVSession session, String siteGuid) {
		String referenceKey = session.activeSite() != null && siteGuid != null && siteGuid.equals(session.activeSite().guid())
				? session.activeSite().referenceKey() : siteGuid;
		return resourceHostURL(session) + repositoryResourcePath(referenceKey);
	}
}
