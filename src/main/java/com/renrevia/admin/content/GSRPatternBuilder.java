/*
 * Builds a regular-expression string that finds a given text in HTML content, whether its
 * characters appear literally, in composed or decomposed Unicode form, or as HTML entities.
 * createFindPatternStr unescapes the text and passes it with this builder to GSRTextNormalizer,
 * which calls back bufferCodePoint, ignoreLastCodePoint and addEquivalentAlternation; patternStr
 * then finishes and joins the builders. Literal runs are wrapped in \Q...\E, and from the first
 * non-basic entity on a second builder records the entity form, so the result becomes
 * prefix(?:(literal rest)|(entity rest)), which matchedHTMLEntities reads back through groups 1
 * and 2. No field is reset between calls, so a second call on the same instance appends to the
 * first pattern.
 */
package com.renrevia.admin.content;

import java.text.Normalizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cyberneko.html.HTMLEntities;

public class GSRPatternBuilder
{
	private static final boolean DEBUG = false;
	private String unescapedFindText;
	private	boolean findHasUnicode         = false;
	private	boolean findHasNonBasicEntity;
	private boolean matchCase;
	
	//
	// Index in the primary pattern where the first non-basic HTML entity
	// appears. From this index on, the final pattern becomes an alternation
	// of the rest of the primary pattern (group 1) and the entity pattern
	// built in entityPost (group 2).
	//
	private int firstNonBasicEntityIndex = -1;
	// Builder for the "primary" portion of the pattern
	private PatternBuilder myBuilder = new ComposingPatternBuilder();
	// Builder for the entity form of the input, starting at the first
	// non-basic entity
	private PatternBuilder entityPost;
	/**
	 * One code point held back (-1 means none) so that a following combining character can cause
	 * it to be dropped through ignoreLastCodePoint; bufferCodePoint or finish writes it out.
	 */
	private int lastCodePoint = -1;
	
	/**
	 * Tracks whether a \Q is still open so consecutive literal characters share one quoted run and
	 * any raw pattern closes it first. Example: appendCodePoint('a'), appendCodePoint('b'),
	 * appendPattern("x+") gives \Qab\Ex+.
	 */
	public static class PatternBuilder {
		private static final String OPEN_QUOTE = "\\Q";
		private static final String CLOSE_QUOTE = "\\E";
		final StringBuilder sb = new StringBuilder();
		private boolean openedQuote = false;
		protected void ensureQuoteIsOpened()
		{
			if (!openedQuote)
			{
				openedQuote = true;
				sb.append(OPEN_QUOTE);
			}
		}
		
		protected void ensureQuoteIsClosed()
		{
			if (openedQuote) {
				openedQuote = false;
				sb.append(CLOSE_QUOTE);
			}
		}
		
		public void appendCodePoint(int codePoint)
		{
			ensureQuoteIsOpened();
			sb.appendCodePoint(codePoint);
		}
		
		public void appendPattern(String s)
		{
			ensureQuoteIsClosed();
			sb.append(s);
		}
		
		protected void appendLiteral(String s)
		{
			ensureQuoteIsOpened();
			sb.append(s);
		}
		
		/**
		 * Closing the quote first makes the returned length a point where the string can be cut
		 * into two complete patterns.
		 */
		public int checkPoint()
		{
			ensureQuoteIsClosed();
			return sb.length();
		}
		
		public void finish()
		{
			ensureQuoteIsClosed();
		}
	}
	
	/**
	 * Collects consecutive literal code points and emits them at the next flush. If their NFC form
	 * differs, both forms are quoted in an alternation; for example "e" followed by U+0301
	 * composes to "é", so either spelling matches.
	 */
	public static class ComposingPatternBuilder
	extends PatternBuilder
	{
		private StringBuilder buffer = null;
		@Override
		public void appendCodePoint(int codePoint)
		{
			if (buffer == null)
				buffer = new StringBuilder();
			
			buffer.appendCodePoint(codePoint);
			
		}
		
		private void flushBuffer()
		{
			if (buffer != null) {
				String buffered = buffer.toString();
				String composed = Normalizer.normalize(buffered, Normalizer.Form.NFC);
				
				String pattern = null;
				if (composed.equals(buffered))
				{
					// An unchanged run goes through appendLiteral so it merges into the parent's
					// open quoted run.
					appendLiteral(buffered);
				}
				else
				{
					// match either the composed or the original form
					pattern = new StringBuilder("(?:")
					.append(Pattern.quote(composed))
					.append("|")
					.append(Pattern.quote(buffered))
					.append(")")
					.toString();
					super.appendPattern(pattern);
				}
				buffer = null;
				
			}
		}
		
		/*
		 * This method may be called after
		 * appendCodePoint
		 * so the buffered code points
		 * must be flushed first
		 *
		 */
		@Override
		public void appendPattern(String s)
		{
			flushBuffer();
			super.appendPattern(s);
		}
		
		@Override
		public int checkPoint()
		{
			flushBuffer();
			return super.checkPoint();
		}
		
		@Override
		public void finish()
		{
			flushBuffer();
			super.finish();
		}
	}
	
	/**
	 * Once entityPost exists, literal characters go to both builders so the two alternatives stay
	 * aligned.
	 */
	private void appendCodePoint(int codePoint)
	{
		myBuilder.appendCodePoint(codePoint);
		if (entityPost != null) 
		{
			entityPost.appendCodePoint(codePoint);
		}
	}
	
	private void appendPattern(String s)
	{
		if (entityPost != null) 
		{
			entityPost.appendPattern(s);
		}
		myBuilder.appendPattern(s);
	}
	
	private void appendPatternForBasicEntity(String s)
	{
		appendPattern(s);
	}
	
	/**
	 * The first non-basic entity fixes the split point: text before it stays only in myBuilder as
	 * a shared prefix. From then on entityPost gets the entity pattern while myBuilder keeps the
	 * raw code point.
	 */
	private void appendPatternForNonBasicEntity(int codePoint, String s)
	{
		if (firstNonBasicEntityIndex == -1)
		{
			firstNonBasicEntityIndex = myBuilder.checkPoint();
			entityPost = new PatternBuilder();
		}
		entityPost.appendPattern(s);
		myBuilder.appendCodePoint(codePoint);
	}
	
	/*
	 * This is called after combining char is determined.
	 * 
	 */
	protected void ignoreLastCodePoint()
	{
		lastCodePoint = -1;
	}
	
	/**
	 * Writes the previously held code point and holds the new one, so each code point is added one
	 * call later than it arrives.
	 */
	protected void bufferCodePoint(int codePoint)
	{
		if (lastCodePoint != -1)
		{
			addCodePoint(lastCodePoint);
		}
		lastCodePoint = codePoint;
	}
	
	/**
	 * Composes the sequence with NFC and looks for any code point that has an HTML entity name.
	 * With none, the alternation goes to both builders; otherwise only myBuilder gets it, and
	 * entityPost receives the composed code points translated one by one.
	 */
	protected void addEquivalentAlternation(StringBuilder sequenceBuffer,
			String equivalentAlternation)
	{
		String decomposedString = sequenceBuffer.toString();
		String composed = Normalizer.normalize(decomposedString, Normalizer.Form.NFC);
		int len = composed.length();
		int codePoint;
		boolean hasEntity = false;
		// Stepping by Character.charCount reads a surrogate pair as one code point.
		for (int i = 0 ; i < len ; i += Character.charCount(codePoint))
		{
			codePoint = composed.codePointAt(i);
			if (codePoint > 0xFF)
			{
				findHasUnicode = true;
			}
			String entityName = HTMLEntities.get(codePoint);
			if (entityName != null)
			{
				hasEntity = true;
				break;
			}
		}
		if (!hasEntity)
		{
			appendPattern(equivalentAlternation);
		}
		else 
		{
			if (firstNonBasicEntityIndex == -1)
			{
				firstNonBasicEntityIndex = myBuilder.checkPoint();
				entityPost = new PatternBuilder();
			}
			myBuilder.appendPattern(equivalentAlternation);
			for (int i = 0 ; i < len ; i += Character.charCount(codePoint))
			{
				codePoint = composed.codePointAt(i);
				addCodePointToEntityPost(codePoint);
			}
		}
	}
	
	/**
	 * Must run before the buffers are read, because it writes the held code point and closes the
	 * open quoting in both builders.
	 */
	protected void finish()
	{
		// if last code point is buffered
		// it must not be the char + combined char
		if (lastCodePoint != -1)
		{
			addCodePoint(lastCodePoint);
			lastCodePoint = -1;
		}

		myBuilder.finish();

		if (entityPost != null)
		{
			entityPost.finish();
		}
	}
	
	/**
	 * Only the state that this builder gathers is used afterwards; the normalizer object itself is
	 * not kept.
	 */
	public String createFindPatternStr( String findText, boolean matchCase) {
		this.matchCase = matchCase;
		String myFindText = GSRTextReplacer.unescapeHTMLRecursively(findText);
		
		unescapedFindText = myFindText;
		new GSRTextNormalizer(myFindText, this);
		
		String findPatternStr = patternStr();
		
		return findPatternStr;
	}
	
	public boolean findHasUnicode()
	{
		return findHasUnicode;
	}
	
	public boolean findHasNonBasicEntity()
	{
		return findHasNonBasicEntity;
	}
	
	public String unescapedFindText()
	{
		return unescapedFindText;
	}
	
	private String patternStr()
	{
		finish();
		String patternStr = null;
		StringBuilder sb = myBuilder.sb;
		if (entityPost != null)
		{
			// An index of 0 means the entity was the first thing added, so there is no shared
			// prefix.
			if (firstNonBasicEntityIndex > 0)
			{
				/*
				 * Something precedes the first non-basic entity:
				 * keep it as a common prefix
				 * 
				 */
				String regularPre = sb.substring(0, firstNonBasicEntityIndex);
				String regularPost = sb.substring(firstNonBasicEntityIndex);

				// Example: for "a" followed by one non-basic entity character X, the result is
				// \Qa\E(?:(X in literal form)|(X's entity pattern)).
				patternStr = regularPre
				+ "(?:("
				+ regularPost
				+ ")|("
				+ entityPost.sb
				+ "))"
				;
			} else {
				// The first non-basic entity is at the start
				patternStr = "(?:("
				+ sb
				+ ")|("
				+ entityPost.sb
				+ "))"
				;
			}
		}
		else
		{
			patternStr = sb.toString();
		}
		return patternStr;
	}
	
	/* Returns true if the match came from the entity
	 * alternative (group 2), false if from the
	 * regular one (group 1) or if there are no groups
	 */
	public boolean matchedHTMLEntities(Matcher matcher)
	{
		boolean matchedEntities = false;
		int groupCount = matcher.groupCount();
		if (groupCount > 0) 
		{
			if (groupCount != 2)
			{
				throw new IllegalStateException("Pattern does not match code!"
					+ " groupCount=" 
					+ groupCount
					+ " unexpected at this time!");
			}
			
			String group1 = matcher.group(1);
			String group2 = matcher.group(2);
			if (group1 != null)
			{
				if (group2 != null)
				{
					throw new IllegalStateException("Pattern does not match code!"
							+ " groupCount=" 
							+ groupCount
							+ ", group1=" + group1
							+ ", group2=" + group2
							+ " both cannot be NON null!");
				}
																		
				matchedEntities = false;
			}
			else
			{
				if (group2 == null)
				{
					throw new IllegalStateException("Pattern does not match code!"
							+ " groupCount=" 
							+ groupCount
							+ ", group1=" + group1
							+ ", group2=" + group2
							+ " both cannot be "
							+ " null!");
				}
				matchedEntities = true;
			}
		}
		return matchedEntities;
	}
	
	/**
	 * Three cases: a character without an entity name is added literally; a basic entity's pattern
	 * goes to both builders; any other entity starts or extends the entity alternative.
	 */
	private void addCodePoint(int codePoint)
	{
		if (codePoint > 0xFF)
		{
			findHasUnicode = true;
		}
		String entityName = HTMLEntities.get(codePoint);
		if (entityName != null)
		{
			if (GSRTextReplacer.isBasicEntity(codePoint))
			{
				char c = (char)codePoint;
				appendPatternForBasicEntity(
						GSRTextReplacer.getPatternForBasicEntity(c, entityName, matchCase));
			}
			else
			{
				findHasUnicode = true;
				findHasNonBasicEntity = true;
				
				appendPatternForNonBasicEntity(codePoint, GSRTextReplacer.getPatternForEntity(codePoint, entityName, matchCase));
			}
		} 
		else 
		{
			appendCodePoint(codePoint);
		}
	}
	
	/**
	 * Applies the same three cases as addCodePoint but writes only to entityPost, which must
	 * already exist; the assert is checked only when assertions are enabled.
	 */
	private void addCodePointToEntityPost(int codePoint)
	{
		if (codePoint > 0xFF)
		{
			findHasUnicode = true;
		}
		String entityName = HTMLEntities.get(codePoint);
		assert (entityPost != null);
		if (entityName != null)
		{
			String pat = null;
			if (GSRTextReplacer.isBasicEntity(codePoint))
			{
				char c = (char)codePoint;
				pat = GSRTextReplacer.getPatternForBasicEntity(c, entityName, matchCase);
			}
			else
			{
				findHasUnicode = true;
				findHasNonBasicEntity = true;
				
				pat = GSRTextReplacer.getPatternForEntity(codePoint, entityName, matchCase);
			}
			// A null pattern adds nothing for that character.
			if (pat != null)
				entityPost.appendPattern(pat);
			
		} 
		else 
		{
			entityPost.appendCodePoint(codePoint);
		}
	}
	
	static void debug( String msg) {
		GSRTextReplacer._debug(msg);
	}
}
