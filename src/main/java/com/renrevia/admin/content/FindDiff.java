package com.renrevia.admin.content;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.Patch;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.delegate.SchemaAttributeDelegate;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compares the old and the new text of one content attribute (found by its xpath) and gives the new text
 * with the words put in wrapped in an "insertdiff" span and the words taken out, at the place they were, in a
 * "deletediff" span. Text and rich-text attributes are compared word by word (the words are found with the
 * rules of the locale; HTML tags are kept from the new text and not compared); attributes whose value is one
 * unit (list, boolean, number, date, counter, file) are compared as a whole.
 */
public class FindDiff {

	private static final String INSERT_STYLE = "<span class=\"insertdiff\">";
	private static final String DELETE_STYLE = "<span class=\"deletediff\">";
	private static final String CLOSE_SPAN = "</span>";
	private static final Pattern TAG = Pattern.compile("<[^>]*>");

	private final java.util.Locale wordLocale;
	private final HashMap<String, LookupCode> attributeMap;
	private String path = null;
	private String oldText = "";
	private String newText = "";
	private String result = null;

	/**
	 * @param locale the locale of the content, whose rules split the text into words (the default rules when null)
	 * @param attributeMap the type (lookup code) of each attribute of the channel, by its xpath
	 */
	public FindDiff(Locale locale, HashMap<String, LookupCode> attributeMap) {
		String language = locale == null ? null : locale.languageCode();
		String country = locale == null ? null : locale.countryCode();
		if (language == null)
			this.wordLocale = java.util.Locale.getDefault();
		else if (country == null || country.equals(language))
			this.wordLocale = new java.util.Locale(language);
		else
			this.wordLocale = new java.util.Locale(language, country);
		this.attributeMap = attributeMap == null ? new HashMap<String, LookupCode>() : attributeMap;
	}

	/**
	 * Sets the attribute and the two texts to compare; a null text counts as empty.
	 */
	public void init(String path, String oldText, String newText) {
		this.path = path;
		this.oldText = oldText == null ? "" : oldText;
		this.newText = newText == null ? "" : newText;
		this.result = null;
	}

	/**
	 * Compares the texts set by init.
	 */
	public void compare() {
		if (oldText.equals(newText)) {
			result = newText;
		} else if (comparesAsWhole()) {
			StringBuilder sb = new StringBuilder();
			appendMarked(sb, DELETE_STYLE, oldText);
			appendMarked(sb, INSERT_STYLE, newText);
			result = sb.toString();
		} else {
			result = compareWords();
		}
	}

	/**
	 * @return the new text with the differences marked (compared first if compare was not called)
	 */
	public String display() {
		if (result == null)
			compare();
		return result;
	}

	/** True for the attribute types whose value is one unit rather than running text. */
	private boolean comparesAsWhole() {
		LookupCode type = attributeMap.get(path);
		if (type == null)
			return false;
		return SchemaAttributeDelegate.isListType(type) || SchemaAttributeDelegate.isBooleanType(type)
				|| SchemaAttributeDelegate.isIntegerType(type) || SchemaAttributeDelegate.isFloatType(type)
				|| SchemaAttributeDelegate.isDateType(type) || SchemaAttributeDelegate.isCounterType(type)
				|| SchemaAttributeDelegate.isFileType(type);
	}

	private String compareWords() {
		List<String> oldTokens = tokens(oldText);
		List<String> newTokens = tokens(newText);
		List<String> oldWords = words(oldTokens);
		List<String> newWords = words(newTokens);
		Patch<String> patch = DiffUtils.diff(oldWords, newWords);

		// For each word of the new text: the old words removed before it, and whether it was put in.
		String[] removedBefore = new String[newWords.size() + 1];
		boolean[] inserted = new boolean[newWords.size()];
		for (AbstractDelta<String> delta : patch.getDeltas()) {
			int at = delta.getTarget().getPosition();
			if (!delta.getSource().getLines().isEmpty())
				removedBefore[at] = String.join(" ", delta.getSource().getLines());
			for (int i = 0; i < delta.getTarget().size(); i++)
				inserted[at + i] = true;
		}

		StringBuilder sb = new StringBuilder();
		int word = 0;
		for (String token : newTokens) {
			if (isWord(token)) {
				if (removedBefore[word] != null) {
					appendMarked(sb, DELETE_STYLE, removedBefore[word]);
					sb.append(' ');
				}
				if (inserted[word])
					appendMarked(sb, INSERT_STYLE, token);
				else
					sb.append(token);
				word++;
			} else {
				sb.append(token);
			}
		}
		if (removedBefore[newWords.size()] != null) {
			if (newWords.size() > 0)
				sb.append(' ');
			appendMarked(sb, DELETE_STYLE, removedBefore[newWords.size()]);
		}
		return sb.toString();
	}

	/** The text as tags, words and the spaces and punctuation between them, in order. */
	private List<String> tokens(String text) {
		List<String> tokens = new ArrayList<String>();
		Matcher tag = TAG.matcher(text);
		int start = 0;
		while (tag.find()) {
			addTextTokens(tokens, text.substring(start, tag.start()));
			tokens.add(tag.group());
			start = tag.end();
		}
		addTextTokens(tokens, text.substring(start));
		return tokens;
	}

	private void addTextTokens(List<String> tokens, String text) {
		if (text.length() == 0)
			return;
		BreakIterator boundaries = BreakIterator.getWordInstance(wordLocale);
		boundaries.setText(text);
		int start = boundaries.first();
		for (int end = boundaries.next(); end != BreakIterator.DONE; start = end, end = boundaries.next())
			tokens.add(text.substring(start, end));
	}

	private List<String> words(List<String> tokens) {
		List<String> words = new ArrayList<String>();
		for (String token : tokens) {
			if (isWord(token))
				words.add(token);
		}
		return words;
	}

	/** A word is a token that is not a tag and holds a letter or digit. */
	private static boolean isWord(String token) {
		if (token.startsWith("<"))
			return false;
		for (int i = 0; i < token.length(); i++) {
			if (Character.isLetterOrDigit(token.charAt(i)))
				return true;
		}
		return false;
	}

	private static void appendMarked(StringBuilder sb, String style, String text) {
		if (text.length() > 0)
			sb.append(style).append(text).append(CLOSE_SPAN);
	}
}
