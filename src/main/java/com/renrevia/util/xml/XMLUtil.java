package com.renrevia.util.xml;

/**
 * XML text helpers.
 */
public class XMLUtil {

	private XMLUtil() {
	}

	/** The text with &amp;, &lt;, &gt;, &quot; and &apos; escaped, to place it in XML. */
	public static String escapeXML(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder result = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				result.append("&amp;");
				break;
			case '<':
				result.append("&lt;");
				break;
			case '>':
				result.append("&gt;");
				break;
			case '"':
				result.append("&quot;");
				break;
			case '\'':
				result.append("&apos;");
				break;
			default:
				result.append(c);
			}
		}
		return result.toString();
	}
}
