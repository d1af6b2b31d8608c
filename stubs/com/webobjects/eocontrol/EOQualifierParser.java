// Stand-in for WebObjects EOControl: reads qualifier formats for EOQualifier.qualifierWithQualifierFormat, written from this project's callers.
package com.webobjects.eocontrol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSSelector;

/** expr := and (OR and)* ; and := not (AND not)* ; not := NOT not | '(' expr ')' | keyPath operator value */
class EOQualifierParser {

	private final String format;
	private final NSArray arguments;
	private final List<String> tokens = new ArrayList<String>();
	private int position;
	private int argumentIndex;

	EOQualifierParser(String format, NSArray arguments) {
		this.format = format;
		this.arguments = arguments == null ? NSArray.EmptyArray : arguments;
		tokenize();
	}

	EOQualifier parse() {
		EOQualifier q = parseOr();
		if (position < tokens.size()) {
			throw error("unexpected \"" + tokens.get(position) + "\"");
		}
		return q;
	}

	private EOQualifier parseOr() {
		NSMutableArray parts = new NSMutableArray();
		parts.addObject(parseAnd());
		while (peekWord("or")) {
			position++;
			parts.addObject(parseAnd());
		}
		return parts.count() == 1 ? (EOQualifier) parts.objectAtIndex(0) : new EOOrQualifier(parts);
	}

	private EOQualifier parseAnd() {
		NSMutableArray parts = new NSMutableArray();
		parts.addObject(parseNot());
		while (peekWord("and")) {
			position++;
			parts.addObject(parseNot());
		}
		return parts.count() == 1 ? (EOQualifier) parts.objectAtIndex(0) : new EOAndQualifier(parts);
	}

	private EOQualifier parseNot() {
		if (peekWord("not")) {
			position++;
			return new EONotQualifier(parseNot());
		}
		if ("(".equals(peek())) {
			position++;
			EOQualifier q = parseOr();
			expect(")");
			return q;
		}
		String key = next();
		if (key.equals("%K")) {
			key = String.valueOf(nextArgument());
		} else if (!Character.isJavaIdentifierStart(key.charAt(0)) && key.charAt(0) != '@') {
			throw error("a key path was expected, not \"" + key + "\"");
		}
		String op = next();
		NSSelector selector = EOQualifier.operatorSelectorForString(op);
		if (selector == null) {
			throw error("unknown operator \"" + op + "\"");
		}
		return new EOKeyValueQualifier(key, selector, value(next()));
	}

	private Object value(String token) {
		if (token.length() == 2 && token.charAt(0) == '%') {
			Object v = nextArgument();
			return v == null ? NSKeyValueCoding.NullValue : v;
		}
		char c = token.charAt(0);
		if (c == '\'' || c == '"') {
			return token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1");
		}
		String w = token.toLowerCase();
		if (w.equals("nil") || w.equals("null")) {
			return NSKeyValueCoding.NullValue;
		}
		if (w.equals("true") || w.equals("false")) {
			return Boolean.valueOf(w);
		}
		if (Character.isDigit(c) || c == '-' || c == '.') {
			BigDecimal n = new BigDecimal(token);
			if (n.scale() <= 0) {
				return n.toBigInteger().bitLength() < 32 ? (Object) Integer.valueOf(n.intValue()) : (Object) Long.valueOf(n.longValue());
			}
			return n;
		}
		throw error("a value was expected, not \"" + token + "\"");
	}

	private Object nextArgument() {
		if (argumentIndex >= arguments.count()) {
			throw error("more %@ than arguments");
		}
		return arguments.objectAtIndex(argumentIndex++);
	}

	private void tokenize() {
		int i = 0;
		int n = format.length();
		while (i < n) {
			char c = format.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '(' || c == ')') {
				tokens.add(String.valueOf(c));
				i++;
			} else if (c == '\'' || c == '"') {
				int end = i + 1;
				while (end < n && format.charAt(end) != c) {
					end += format.charAt(end) == '\\' ? 2 : 1;
				}
				if (end >= n) {
					throw error("unterminated string");
				}
				tokens.add(format.substring(i, end + 1));
				i = end + 1;
			} else if (c == '%' && i + 1 < n) {
				tokens.add(format.substring(i, i + 2));
				i += 2;
			} else if ("=!<>".indexOf(c) >= 0) {
				int start = i;
				while (i < n && "=!<>".indexOf(format.charAt(i)) >= 0) {
					i++;
				}
				tokens.add(format.substring(start, i));
			} else {
				int start = i;
				while (i < n && !Character.isWhitespace(format.charAt(i)) && "()=!<>'\"".indexOf(format.charAt(i)) < 0) {
					i++;
				}
				tokens.add(format.substring(start, i));
			}
		}
	}

	private String peek() {
		return position < tokens.size() ? tokens.get(position) : null;
	}

	private boolean peekWord(String word) {
		String t = peek();
		return t != null && t.equalsIgnoreCase(word);
	}

	private String next() {
		if (position >= tokens.size()) {
			throw error("unexpected end");
		}
		return tokens.get(position++);
	}

	private void expect(String token) {
		if (!token.equals(next())) {
			throw error("\"" + token + "\" expected");
		}
	}

	private IllegalArgumentException error(String message) {
		return new IllegalArgumentException("qualifierWithQualifierFormat(\"" + format + "\"): " + message);
	}
}
