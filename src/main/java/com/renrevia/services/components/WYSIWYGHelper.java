/*
 * Renders a repository's whole view tree as a JavaScript object literal and uploads it as a file.
 * buildSiteTree first climbs to the root. appendSite then recursively writes each site as ref,
 * name and children in the root's default locale. The UTF-8 bytes are sent through a file manager
 * set up from the repository's configuration.
 */
package com.renrevia.services.components;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVFTPException;
import com.renrevia.foundation.interfaces.IFileManager;
import com.renrevia.foundation.utilities.CVServerConnectionInfo;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.services.application.CVConfigurationManager;
import com.renrevia.services.application.CVResourcePathHelper;
import com.renrevia.services.application.FileManagerFactory;
import com.webobjects.foundation.NSArray;

/**
 * Support for the WYSIWYG editor of the content pages.
 */
public class WYSIWYGHelper {

	/** The file, in the repository's resources, that lists its views for the editor's link dialog. */
	public static final String SITE_TREE_FILE = "sitetree.js";

	/**
	 * Writes the tree of the repository's views (reference key, name and children of each) as the
	 * script SITE_TREE_FILE into the repository's resources on its published resource server,
	 * where the editor's link dialog reads it.
	 */
	public static void buildSiteTree(Site site) throws CVFTPException, CVDatabaseException {
		// Climbing to the root means any site of the repository produces the same file.
		Site root = site;
		while (root.parent() != null) {
			root = root.parent();
		}
		// For a root "a" with one child "b", the text reads: var renreviaSiteTree =
		// {ref:"a",name:"A",children:[{ref:"b",name:"B",children:[]}]};
		StringBuilder script = new StringBuilder("var renreviaSiteTree = ");
		appendSite(script, root, root.defaultLocale());
		script.append(";\n");

		CVConfigurationManager configuration = CVConfigurationManager.cachedInstanceForRepository(root.referenceKey());
		CVServerConnectionInfo info = new CVServerConnectionInfo(configuration.valueForKey("FTP_SERVER_HOSTNAME"),
				configuration.valueForKey("FTP_SERVER_USERNAME"), configuration.valueForKey("FTP_SERVER_PASSWORD"),
				configuration.valueForKey("CONTENT_RESOURCE_MOUNT_POINT"));
		info.setFileTransferType(configuration.valueForKey("FILE_TRANSFER_TYPE"));
		IFileManager manager = FileManagerFactory.getInstance(info, CVResourcePathHelper.repositoryResourcePath(root.referenceKey()));
		try {
			manager.putFile(SITE_TREE_FILE, new ByteArrayInputStream(script.toString().getBytes(StandardCharsets.UTF_8)));
		}
		finally {
			// Runs even when putFile throws, so the connection is always released.
			manager.disconnect();
		}
	}

	private static void appendSite(StringBuilder script, Site site, Locale locale) throws CVDatabaseException {
		script.append("{ref:\"").append(escape(site.referenceKey())).append("\",name:\"").append(escape(site.displayName(locale)))
				.append("\",children:[");
		NSArray children = site.sortedChildren(locale);
		for (int i = 0; children != null && i < children.count(); i++) {
			// Commas go only between siblings, so a site without children renders as children:[]
			// with no trailing comma.
			if (i > 0) {
				script.append(',');
			}
			appendSite(script, (Site) children.objectAtIndex(i), locale);
		}
		script.append("]}");
	}

	private static String escape(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder result = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') {
				result.append('\\').append(c);
			}
			else if (c == '<') {
				result.append("\\u003c");
			}
			else if (c < ' ') {
				result.append(String.format("\\u%04x", (int) c));
			}
			else {
				result.append(c);
			}
		}
		return result.toString();
	}
}
