package com.renrevia.services.download;

import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSData;

/**
 * Puts a file into a response as an attachment that the browser saves.
 */
class FileResponse {

	private FileResponse() {
	}

	static void send(WOResponse response, byte[] bytes, String fileName, String contentType) {
		// bytes pass through the response's text content unchanged in ISO-8859-1
		response.setContentEncoding("ISO-8859-1");
		response.setContent(new NSData(bytes));
		response.setHeader(contentType, "Content-Type");
		response.setHeader("attachment; filename=\"" + fileName.replace("\"", "") + "\"", "Content-Disposition");
		response.setHeader("no-cache", "Cache-Control");
	}
}
