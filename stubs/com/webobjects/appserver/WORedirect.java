// Stand-in for WebObjects appserver: a page that sends the browser to another URL, written from this project's callers.
package com.webobjects.appserver;

public class WORedirect extends WOComponent {

	private String _url;

	public WORedirect(WOContext context) {
		super(context);
	}

	public String url() {
		return _url;
	}

	public void setUrl(String url) {
		_url = url;
	}

	/** Status 302 with the URL in the Location header. */
	public void appendToResponse(WOResponse response, WOContext context) {
		response.setStatus(302);
		response.setHeader(_url, "location");
		response.setHeader("text/html; charset=UTF-8", "content-type");
		response.appendContentString("<html><body><a href=\"");
		response.appendContentHTMLAttributeValue(_url);
		response.appendContentString("\">");
		response.appendContentHTMLString(_url);
		response.appendContentString("</a></body></html>");
	}
}
