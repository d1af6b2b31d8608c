package com.renrevia.services.uploads;

import javax.servlet.http.HttpServletRequest;

/**
 * Requests that carry file uploads (multipart/form-data bodies).
 */
public class SCMultipartRequest
{
	private static final String MULTIPART = "multipart/";

	/** True when the request is a POST whose body is multipart (a form with file uploads). */
	public static boolean isMultiPart(HttpServletRequest request)
	{
		String contentType = request.getContentType();
		return "POST".equalsIgnoreCase(request.getMethod()) && contentType != null && contentType.toLowerCase().startsWith(MULTIPART);
	}
}
