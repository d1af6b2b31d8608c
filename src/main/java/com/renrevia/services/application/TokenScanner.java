package com.renrevia.services.application;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import com.renrevia.model.Locale;
import com.renrevia.model.LocalizedTokens;
import com.renrevia.model.ReplacementTokens;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;

/**
 * Replaces the references to replacement tokens in content with the tokens' text.
 *
 * A token is a named text of a repository, kept per locale under the name NAME.LOCALECODE (upper
 * case). Content refers to it as {{NAME.LOCALECODE}} (the written form, bound to a locale); while
 * the content is edited it shows {{NAME}} (the display form), which the editor's locale binds
 * again when the content is written.
 */
public class TokenScanner {

	private static final Logger logger = Logger.getLogger(TokenScanner.class);

	/** {{NAME}} or {{NAME.LOCALECODE}} */
	private static final Pattern TOKEN_PATTERN = Pattern.compile("\\{\\{([A-Za-z0-9_\\-]+)(\\.([A-Za-z]{2,3}(?:_[A-Za-z0-9]{2,3})*))?\\}\\}");

	private EOEditingContext editingContext = null;
	private final String activeSiteGUID;
	private final String activeSiteReferenceKey;
	private final String activeLocaleCode;
	private final boolean canModifyTokens;
	private final boolean formatting;

	/** Replacement texts already found, by token name (null when the token does not exist). */
	private final Map<String, String> replacements = new HashMap<String, String>();

	/**
	 * A scanner that cannot scan until it is given an editing context with initialize.
	 */
	public TokenScanner(String siteGUID, String siteReferenceKey, String localeCode) {
		this(null, siteGUID, siteReferenceKey, localeCode, false, true);
	}

	/**
	 * A scanner that replaces tokens by their formatted text; with canModifyTokens the replaced
	 * text is marked with the token's name.
	 */
	public TokenScanner(EOEditingContext ec, String siteGUID, String siteReferenceKey, String localeCode, boolean canModifyTokens) {
		this(ec, siteGUID, siteReferenceKey, localeCode, canModifyTokens, true);
	}

	/**
	 * @param formatting false to replace tokens by their text without formatting (plain text)
	 */
	public TokenScanner(EOEditingContext ec, String siteGUID, String siteReferenceKey, String localeCode, boolean canModifyTokens,
			boolean formatting) {
		this.editingContext = ec;
		this.activeSiteGUID = siteGUID;
		this.activeSiteReferenceKey = siteReferenceKey;
		this.activeLocaleCode = localeCode;
		this.canModifyTokens = canModifyTokens;
		this.formatting = formatting;
	}

	public void initialize(EOEditingContext ec) {
		this.editingContext = ec;
		replacements.clear();
	}

	public boolean isInitialized() {
		return editingContext != null;
	}

	public String getActiveSiteGUID() {
		return activeSiteGUID;
	}

	public String getActiveLocaleCode() {
		return activeLocaleCode;
	}

	/**
	 * The text with every token reference replaced by the token's text; references to tokens that
	 * do not exist stay as they are.
	 */
	public String scanForTokens(String text) {
		return scanForTokens(text, formatting && canModifyTokens);
	}

	/** As scanForTokens(String); with marking the replaced text is put in a span with the token's name as title. */
	private String scanForTokens(String text, boolean marking) {
		if (text == null || text.indexOf("{{") < 0) {
			return text;
		}
		if (!isInitialized()) {
			throw new IllegalStateException("TokenScanner used before initialize(EOEditingContext)");
		}
		Matcher matcher = TOKEN_PATTERN.matcher(text);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String replacement = replacement(matcher);
			if (replacement == null) {
				replacement = matcher.group(0);
			}
			else if (marking) {
				replacement = "<span class=\"replacementtoken\" title=\"" + matcher.group(1) + "\">" + replacement + "</span>";
			}
			matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * The document with the token references in its texts and attribute values replaced. In texts,
	 * a formatting scanner puts each token's text into an element span of class replacementtoken
	 * (with the token's name as title when tokens may be changed), so that the token's markup can be
	 * told from the text around it.
	 */
	public Document scanForTokens(Document document) {
		if (document != null) {
			if (formatting) {
				replaceTokensInTexts(document);
			}
			transformNode(document, new Transformation() {
				public String transform(String text) {
					return scanForTokens(text, false);
				}
			});
		}
		return document;
	}

	/** The text of the token the matcher found, or null when the token does not exist. */
	private String replacement(Matcher matcher) {
		String localeCode = matcher.group(3) != null ? matcher.group(3) : activeLocaleCode;
		return replacementForToken((matcher.group(1) + "." + localeCode).toUpperCase(), localeCode);
	}

	/** Puts the text of each token of the texts below node, in a span element, between the texts before and after it. */
	private void replaceTokensInTexts(Node node) {
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() != Node.TEXT_NODE && child.getNodeType() != Node.CDATA_SECTION_NODE) {
				replaceTokensInTexts(child);
				continue;
			}
			String text = child.getNodeValue();
			Matcher matcher = TOKEN_PATTERN.matcher(text);
			int start = 0;
			while (matcher.find()) {
				String replacement = replacement(matcher);
				if (replacement == null) {
					continue;
				}
				Node before = child.cloneNode(false);
				before.setNodeValue(text.substring(start, matcher.start()));
				Element span = child.getOwnerDocument().createElement("span");
				span.setAttribute("class", "replacementtoken");
				if (canModifyTokens) {
					span.setAttribute("title", matcher.group(1));
				}
				span.appendChild(child.getOwnerDocument().createTextNode(replacement));
				node.insertBefore(before, child);
				node.insertBefore(span, child);
				start = matcher.end();
			}
			child.setNodeValue(text.substring(start));
		}
	}

	private String replacementForToken(String tokenName, String localeCode) {
		if (replacements.containsKey(tokenName)) {
			return replacements.get(tokenName);
		}
		String text = null;
		try {
			NSMutableDictionary values = new NSMutableDictionary();
			values.setObjectForKey(tokenName, "tokenName");
			values.setObjectForKey(activeSiteGUID, "siteID");
			NSArray tokens = EOUtilities.objectsMatchingValues(editingContext, "ReplacementTokens", values);
			if (tokens != null && tokens.count() > 0) {
				ReplacementTokens token = (ReplacementTokens) tokens.objectAtIndex(0);
				// the written form carries the locale code in capitals (EN_US)
				NSArray locales = com.renrevia.model.AbstractEO.fetchWithQualifier(editingContext, Locale.eoEntityName(),
						com.webobjects.eocontrol.EOQualifier.qualifierWithQualifierFormat("localeCode caseInsensitiveLike %@", new NSArray(localeCode)));
				Locale locale = locales.count() > 0 ? (Locale) locales.objectAtIndex(0) : null;
				LocalizedTokens localized = LocalizedTokens.fetchResourceForTokenInLocale(editingContext, token, locale);
				if (localized != null) {
					text = formatting ? localized.replacementText() : localized.replacementTextNonFormatted();
					if (text == null) {
						text = localized.replacementText();
					}
				}
			}
		}
		catch (Exception e) {
			logger.error("Unable to read the token " + tokenName + " of repository " + activeSiteReferenceKey, e);
		}
		replacements.put(tokenName, text);
		return text;
	}

	/**
	 * The text with its written token references ({{NAME.LOCALE}}) in their display form ({{NAME}}).
	 */
	public static String prepareTokensForDisplaying(String text) {
		if (text == null || text.indexOf("{{") < 0) {
			return text;
		}
		Matcher matcher = TOKEN_PATTERN.matcher(text);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			matcher.appendReplacement(result, Matcher.quoteReplacement("{{" + matcher.group(1) + "}}"));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * The text with its token references bound to the given locale ({{NAME.LOCALE}}).
	 */
	public static String prepareTokensForWriting(String text, Locale locale) {
		if (text == null || locale == null || text.indexOf("{{") < 0) {
			return text;
		}
		String localeCode = locale.localeCode().toUpperCase();
		Matcher matcher = TOKEN_PATTERN.matcher(text);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			matcher.appendReplacement(result, Matcher.quoteReplacement("{{" + matcher.group(1).toUpperCase() + "." + localeCode + "}}"));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	public static Document prepareTokensForDisplaying(Document document) {
		if (document != null) {
			transformNode(document, new Transformation() {
				public String transform(String text) {
					return prepareTokensForDisplaying(text);
				}
			});
		}
		return document;
	}

	public static Document prepareTokensForWriting(Document document, final Locale locale) {
		if (document != null) {
			transformNode(document, new Transformation() {
				public String transform(String text) {
					return prepareTokensForWriting(text, locale);
				}
			});
		}
		return document;
	}

	private interface Transformation {
		String transform(String text);
	}

	/** Applies transformation to every text, CDATA and attribute value below node. */
	private static void transformNode(Node node, Transformation transformation) {
		short type = node.getNodeType();
		if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
			String value = node.getNodeValue();
			String transformed = transformation.transform(value);
			if (transformed != null && !transformed.equals(value)) {
				node.setNodeValue(transformed);
			}
			return;
		}
		NamedNodeMap attributes = node.getAttributes();
		for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
			Attr attribute = (Attr) attributes.item(i);
			String value = attribute.getValue();
			String transformed = transformation.transform(value);
			if (transformed != null && !transformed.equals(value)) {
				attribute.setValue(transformed);
			}
		}
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			transformNode(child, transformation);
		}
	}
}
