/*
 * Fetches the body of a URL as text in one static call: it opens the connection with fixed
 * timeouts, throws for HTTP error statuses, then decodes the bytes with the charset named in the
 * Content-Type header, falling back to UTF-8.
 */
package com.renrevia.foundation.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Fetches text over HTTP.
 */
public class CVHttpUtils {

	private CVHttpUtils() {
	}

	/** The body of the page at the URL, in the charset the server names (UTF-8 otherwise). */
	public static String resolveTextForUrl(String url) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(30000);
		// Only HTTP connections have a status; other schemes skip this check, and a 404, for
		// example, throws before any body is read.
		if (connection instanceof HttpURLConnection) {
			int status = ((HttpURLConnection) connection).getResponseCode();
			if (status >= 400) {
				throw new IOException("HTTP " + status + " for " + url);
			}
		}
		Charset charset = StandardCharsets.UTF_8;
		String contentType = connection.getContentType();
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.toLowerCase().startsWith("charset=")) {
					// For charset="ISO-8859-1" the text after the eight characters of charset=
					// loses its quotes; an unknown name throws from Charset.forName.
					charset = Charset.forName(part.substring(8).replace("\"", ""));
				}
			}
		}
		InputStream in = connection.getInputStream();
		try {
			return new String(in.readAllBytes(), charset);
		}
		finally {
			in.close();
		}
	}
}
