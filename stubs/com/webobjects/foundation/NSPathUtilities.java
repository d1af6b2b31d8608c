// Stand-in for WebObjects Foundation: path string helpers, written from this project's callers.
package com.webobjects.foundation;

public class NSPathUtilities {

	/** The text after the last '.' of the last path component ("" when there is none). */
	public static String pathExtension(String path) {
		if (path == null) {
			return "";
		}
		String last = lastPathComponent(path);
		int dot = last.lastIndexOf('.');
		return dot < 0 ? "" : last.substring(dot + 1);
	}

	private static String lastPathComponent(String path) {
		if (path == null) {
			return "";
		}
		String p = path;
		while (p.length() > 1 && p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		int slash = p.lastIndexOf('/');
		return slash < 0 ? p : p.substring(slash + 1);
	}
}
