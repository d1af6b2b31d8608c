// Stand-in for WebObjects appserver: the application's web resources, written from this project's callers.
package com.webobjects.appserver;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

/**
 * Web resources (images, style sheets, scripts) are the files of the web application's root, served
 * by the servlet container.
 */
public class WOResourceManager {

	private static final NSDictionary<String, String> _contentTypes = new NSDictionary<String, String>(
			new String[] { "text/html", "text/html", "text/css", "application/javascript", "application/json", "text/xml", "text/plain",
					"image/gif", "image/jpeg", "image/jpeg", "image/png", "image/svg+xml", "image/x-icon", "application/pdf",
					"application/zip", "font/woff", "font/woff2", "application/x-shockwave-flash" },
			new String[] { "html", "htm", "css", "js", "json", "xml", "txt", "gif", "jpg", "jpeg", "png", "svg", "ico", "pdf", "zip", "woff",
					"woff2", "swf" });

	/** File extension (lower case) to MIME type, for the static resources. */
	public NSDictionary<String, String> _contentTypesDictionary() {
		return _contentTypes;
	}

	/** The URL of a resource file of the web application (framework names a folder below its root). */
	public String urlForResourceNamed(String name, String framework, NSArray languages, WORequest request) {
		String prefix = request == null ? "" : request.applicationURLPrefix();
		return prefix + "/" + (framework == null || framework.length() == 0 ? "" : framework + "/") + name;
	}
}
