package com.webobjects.appserver;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.jspservlet.WOServletAdaptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ReadListener;
import javax.servlet.ServletConfig;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;

/** Drives a page through the servlet adaptor: the root URL, a form post and a link. */
public class RequestLoopTest {

	private final Map<String, Object> sessionAttributes = new HashMap<String, Object>();
	private final HttpSession httpSession = fake(HttpSession.class, (name, args) -> {
		switch (name) {
		case "getId": return "S1";
		case "getAttribute": return sessionAttributes.get(args[0]);
		case "setAttribute": return sessionAttributes.put((String) args[0], args[1]);
		default: return null;
		}
	});

	public static class LoopApplication extends WOApplication {
	}

	interface Handler {
		Object call(String method, Object[] args);
	}

	static <T> T fake(Class<T> type, Handler handler) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, (p, m, a) -> {
			Object result = handler.call(m.getName(), a);
			return result != null || !m.getReturnType().isPrimitive() ? result : (m.getReturnType() == boolean.class ? (Object) false : (Object) 0);
		}));
	}

	/** Sends a request through the adaptor and returns the page's HTML. */
	private String send(WOServletAdaptor adaptor, String method, String uri, String body) throws Exception {
		String path = uri.contains("?") ? uri.substring(0, uri.indexOf('?')) : uri;
		ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Map<String, String> headers = new HashMap<String, String>();
		if (body.length() > 0) {
			headers.put("content-type", "application/x-www-form-urlencoded");
		}
		HttpServletRequest request = fake(HttpServletRequest.class, (name, args) -> {
			switch (name) {
			case "getMethod": return method;
			case "getRequestURI": return path;
			case "getQueryString": return uri.contains("?") ? uri.substring(uri.indexOf('?') + 1) : null;
			case "getContextPath": return "";
			case "getProtocol": return "HTTP/1.1";
			case "getContentType": return headers.get("content-type");
			case "getHeaderNames": return Collections.enumeration(headers.keySet());
			case "getHeaders": return Collections.enumeration(Collections.singleton(headers.get(args[0])));
			case "getSession": return args != null && !(Boolean) args[0] && sessionAttributes.isEmpty() ? null : httpSession;
			case "getParameterMap": return Collections.emptyMap();
			case "getInputStream": return new ServletInputStream() {
				public int read() { return in.read(); }
				public boolean isFinished() { return in.available() == 0; }
				public boolean isReady() { return true; }
				public void setReadListener(ReadListener l) { }
			};
			default: return null;
			}
		});
		HttpServletResponse response = fake(HttpServletResponse.class, (name, args) -> name.equals("getOutputStream") ? new ServletOutputStream() {
			public void write(int b) { out.write(b); }
			public boolean isReady() { return true; }
			public void setWriteListener(WriteListener l) { }
		} : null);
		adaptor.service((ServletRequest) request, (ServletResponse) response);
		return out.toString("UTF-8");
	}

	private static String find(String regex, String html) {
		Matcher m = Pattern.compile(regex).matcher(html);
		assertTrue(m.find(), regex + " not in " + html);
		return m.group(1);
	}

	@Test
	public void formAndLinkRunTheirActions() throws Exception {
		WOServletAdaptor adaptor = new WOServletAdaptor();
		adaptor.init(fake(ServletConfig.class, (name, args) -> name.equals("getInitParameter") ? LoopApplication.class.getName() : null));

		String html = send(adaptor, "GET", "/", "");
		assertTrue(html.contains("<b>start</b> [0 clicks]"), html);
		String form = find("<form method=\"post\" action=\"([^\"]+)\"", html);
		String field = find("<input type=\"text\" name=\"([^\"]+)\" value=\"start\" class=\"field\"/>", html);
		String save = find("<input type=\"submit\" name=\"([^\"]+)\" value=\"Save\"", html);

		html = send(adaptor, "POST", form, field + "=hello+world&" + save + "=Save");
		assertTrue(html.contains("<b>hello world</b>") && html.contains("<p>Saved</p>"), html);

		html = send(adaptor, "GET", find("<a href=\"([^\"]+)\">Count</a>", html), "");
		assertTrue(html.contains("<b>hello world</b> [1 clicks]"), html);
	}

	@Test
	public void browserSetsSelectionsAndRepetitionClearsItem() throws Exception {
		WOServletAdaptor adaptor = new WOServletAdaptor();
		adaptor.init(fake(ServletConfig.class, (name, args) -> name.equals("getInitParameter") ? LoopApplication.class.getName() : null));

		String html = send(adaptor, "GET", "/", "");
		String form = find("<form method=\"post\" action=\"([^\"]+)\"", html);
		String browser = find("<select name=\"([^\"]+)\" multiple size=\"3\"><option value=\"0\">red</option>", html);
		String save = find("<input type=\"submit\" name=\"([^\"]+)\" value=\"Save\"", html);
		assertTrue(html.contains("after the rows none"), html);

		html = send(adaptor, "POST", form, browser + "=0&" + browser + "=2&" + save + "=Save");
		assertTrue(html.contains("<option value=\"0\" selected>red</option><option value=\"1\">green</option><option value=\"2\" selected>blue</option>"), html);
		assertTrue(html.contains("chosen red,blue,"), html);

		html = send(adaptor, "GET", find("<a href=\"([^\"]+)\" class=\"green\">Pick</a>", html), "");
		assertTrue(html.contains("picked green, after the rows none"), html);
	}
}


class DirectAction extends WODirectAction {
	public DirectAction(WORequest request) {
		super(request);
	}

	public WOActionResults defaultAction() {
		return pageWithName("LoopPage");
	}
}

class LoopPage extends WOComponent {
	public String value = "start";
	public int clicks;
	public boolean saved;
	public NSArray<String> colors = new NSArray<String>(new String[] { "red", "green", "blue" });
	public String color;
	public NSMutableArray<String> chosenColors = new NSMutableArray<String>();
	public String picked;

	public LoopPage(WOContext context) {
		super(context);
	}

	public WOComponent save() {
		saved = true;
		return null;
	}

	public WOComponent cancel() {
		value = "cancelled";
		return null;
	}

	public WOComponent count() {
		clicks++;
		return this;
	}

	public String chosen() {
		return String.join(",", chosenColors) + ",";
	}

	/** Run by the link of one row of the repetition: color is that row's. */
	public WOComponent pick() {
		picked = color;
		return null;
	}
}

class LoopLabel extends WOComponent {
	public String text;

	public LoopLabel(WOContext context) {
		super(context);
	}
}
