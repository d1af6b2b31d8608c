package com.renrevia.admin.content;

import java.text.Normalizer;
import java.util.regex.Pattern;

/**
 * Feeds a find text into a GSRPatternBuilder code point by code point. A base character followed by
 * combining marks (e plus U+0301) can be written in canonically equivalent forms (composed U+00E9 or
 * decomposed), so such a sequence is not fed as literal code points but as an alternation that matches each
 * of its forms. Every other code point is handed to the builder as it is.
 */
public class GSRTextNormalizer
{
	private final GSRPatternBuilder builder;
	/** The current base character and the combining marks that follow it. */
	private StringBuilder sequence = null;
	private boolean sequenceHasCombiningMark = false;

	/**
	 * Feeds the whole text into the builder; the builder's finish emits the last held code point.
	 */
	public GSRTextNormalizer(String text, GSRPatternBuilder builder)
	{
		this.builder = builder;
		if (text == null)
			return;
		int codePoint;
		for (int i = 0; i < text.length(); i += Character.charCount(codePoint))
		{
			codePoint = text.codePointAt(i);
			if (isCombiningMark(codePoint) && sequence != null)
			{
				sequence.appendCodePoint(codePoint);
				sequenceHasCombiningMark = true;
			}
			else
			{
				flushSequence();
				sequence = new StringBuilder().appendCodePoint(codePoint);
				// held back: dropped by flushSequence if combining marks follow
				builder.bufferCodePoint(codePoint);
			}
		}
		flushSequence();
	}

	/**
	 * Ends the current sequence. A base character with combining marks: the held base character is dropped and
	 * the sequence goes to the builder as the alternation of its composed, decomposed and written forms.
	 */
	private void flushSequence()
	{
		if (sequence != null && sequenceHasCombiningMark)
		{
			String written = sequence.toString();
			String composed = Normalizer.normalize(written, Normalizer.Form.NFC);
			String decomposed = Normalizer.normalize(written, Normalizer.Form.NFD);
			StringBuilder alternation = new StringBuilder("(?:").append(Pattern.quote(composed));
			if (!decomposed.equals(composed))
				alternation.append("|").append(Pattern.quote(decomposed));
			if (!written.equals(composed) && !written.equals(decomposed))
				alternation.append("|").append(Pattern.quote(written));
			alternation.append(")");

			builder.ignoreLastCodePoint();
			builder.addEquivalentAlternation(new StringBuilder(decomposed), alternation.toString());
		}
		sequence = null;
		sequenceHasCombiningMark = false;
	}

	private static boolean isCombiningMark(int codePoint)
	{
		int type = Character.getType(codePoint);
		return type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK || type == Character.ENCLOSING_MARK;
	}
}
