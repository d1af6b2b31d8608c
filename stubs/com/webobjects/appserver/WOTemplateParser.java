// Stand-in for WebObjects appserver: reads component templates (HTML with <wo:...> tags), written from this project's callers.
package com.webobjects.appserver;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Template syntax: plain HTML, in which &lt;wo:Name attr="..."&gt;...&lt;/wo:Name&gt; or
 * &lt;wo:Name attr="..."/&gt; is a dynamic element (WOString, WOHyperlink, ...) or, for any other
 * Name, the embedded component Name. Attribute values: "$a.b" is the key path a.b on the component,
 * "^x" the component's binding x, anything else literal text; a bare attribute is "true".
 */
public class WOTemplateParser {

	private final String _html;
	private final String _templateName;
	private int _pos;

	private static final class Frame {
		final String name;
		final Map<String, WOAssociation> attributes;
		final List<WOElement> children = new ArrayList<WOElement>();

		Frame(String name, Map<String, WOAssociation> attributes) {
			this.name = name;
			this.attributes = attributes;
		}
	}

	private WOTemplateParser(String html, String templateName) {
		_html = html;
		_templateName = templateName;
	}

	/** The root element of the template text; templateName is only used in error messages. */
	public static WOElement parse(String html, String templateName) {
		return new WOTemplateParser(html, templateName)._parse();
	}

	private WOElement _parse() {
		Deque<Frame> stack = new ArrayDeque<Frame>();
		Frame root = new Frame(null, null);
		stack.push(root);
		while (_pos < _html.length()) {
			// Only `<wo:` and `</wo:` tags are found here, so a `<webobject name="...">` tag and
			// its .wod declaration stay plain text in this stub, unlike WebObjects, whose parser
			// turns such a tag into a dynamic element.
			int open = _html.indexOf("<wo:", _pos);
			int close = _html.indexOf("</wo:", _pos);
			int next = open < 0 ? close : (close < 0 ? open : Math.min(open, close));
			if (next < 0) {
				_addText(stack.peek(), _html.substring(_pos));
				break;
			}
			_addText(stack.peek(), _html.substring(_pos, next));
			if (next == close) {
				_pos = close + 5;
				String name = _readName();
				_skipSpaces();
				_expect('>');
				Frame frame = stack.pop();
				if (frame == root || !frame.name.equals(name)) {
					throw _error("</wo:" + name + "> does not close " + (frame == root ? "any tag" : "<wo:" + frame.name + ">"), close);
				}
				stack.peek().children.add(_element(frame.name, frame.attributes, frame.children));
			} else {
				_pos = open + 4;
				String name = _readName();
				Map<String, WOAssociation> attributes = new LinkedHashMap<String, WOAssociation>();
				boolean selfClosing = _readAttributes(attributes);
				if (selfClosing) {
					stack.peek().children.add(_element(name, attributes, null));
				} else {
					stack.push(new Frame(name, attributes));
				}
			}
		}
		if (stack.peek() != root) {
			throw _error("<wo:" + stack.peek().name + "> is not closed", _html.length());
		}
		return new WODynamicGroup(root.children);
	}

	private static WOElement _element(String name, Map<String, WOAssociation> attributes, List<WOElement> children) {
		WOElement element = WODynamicElements.elementNamed(name, attributes, children);
		return element != null ? element : new WOComponentReference(name, attributes, children);
	}

	private void _addText(Frame frame, String text) {
		if (text.length() > 0) {
			frame.children.add(new WOStaticText(text));
		}
	}

	private String _readName() {
		int start = _pos;
		while (_pos < _html.length() && (Character.isLetterOrDigit(_html.charAt(_pos)) || _html.charAt(_pos) == '_' || _html.charAt(_pos) == '.')) {
			_pos++;
		}
		if (_pos == start) {
			throw _error("a name is missing after <wo: or </wo:", start);
		}
		return _html.substring(start, _pos);
	}

	private void _skipSpaces() {
		while (_pos < _html.length() && Character.isWhitespace(_html.charAt(_pos))) {
			_pos++;
		}
	}

	private void _expect(char c) {
		if (_pos >= _html.length() || _html.charAt(_pos) != c) {
			throw _error("'" + c + "' expected", _pos);
		}
		_pos++;
	}

	/** Reads attributes up to '>' or '/>'; returns true for '/>'. */
	private boolean _readAttributes(Map<String, WOAssociation> attributes) {
		while (true) {
			_skipSpaces();
			if (_pos >= _html.length()) {
				throw _error("the tag is not finished", _pos);
			}
			char c = _html.charAt(_pos);
			if (c == '>') {
				_pos++;
				return false;
			}
			if (c == '/' && _html.startsWith("/>", _pos)) {
				_pos += 2;
				return true;
			}
			int start = _pos;
			while (_pos < _html.length() && !Character.isWhitespace(_html.charAt(_pos)) && "=>/".indexOf(_html.charAt(_pos)) < 0) {
				_pos++;
			}
			if (_pos == start) {
				throw _error("unexpected '" + c + "'", _pos);
			}
			String name = _html.substring(start, _pos);
			_skipSpaces();
			String value = "true";
			if (_pos < _html.length() && _html.charAt(_pos) == '=') {
				_pos++;
				_skipSpaces();
				char quote = _pos < _html.length() ? _html.charAt(_pos) : 0;
				if (quote == '"' || quote == '\'') {
					int end = _html.indexOf(quote, _pos + 1);
					if (end < 0) {
						throw _error("unclosed quote in attribute " + name, _pos);
					}
					value = _html.substring(_pos + 1, end);
					_pos = end + 1;
				} else {
					int vstart = _pos;
					while (_pos < _html.length() && !Character.isWhitespace(_html.charAt(_pos)) && _html.charAt(_pos) != '>'
							&& !_html.startsWith("/>", _pos)) {
						_pos++;
					}
					value = _html.substring(vstart, _pos);
				}
			}
			attributes.put(name, WOAssociation.associationForTemplateValue(value));
		}
	}

	private IllegalStateException _error(String message, int position) {
		int line = 1;
		for (int i = 0; i < position && i < _html.length(); i++) {
			if (_html.charAt(i) == '\n') {
				line++;
			}
		}
		return new IllegalStateException("Template " + _templateName + ", line " + line + ": " + message);
	}

	/** A list of elements: a template's root, or the content between a component's tags. */
	public static class WODynamicGroup extends WOElement {
		public WODynamicGroup(List<WOElement> children) {
			super(children);
		}
	}

	/** HTML text, written out as it is. */
	public static class WOStaticText extends WOElement {
		private final String _text;

		public WOStaticText(String text) {
			super(null);
			_text = text;
		}

		public void appendToResponse(WOResponse response, WOContext context) {
			response.appendContentString(_text);
		}
	}
}
