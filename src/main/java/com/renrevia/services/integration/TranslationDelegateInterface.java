package com.renrevia.services.integration;

/**
 * A machine-translation service, as the configuration parameter TranslationDelegate names it (a
 * class with a no-argument constructor). The automatic translation of a document hands it the
 * document's texts in one call.
 */
public interface TranslationDelegateInterface
{
	/**
	 * @param texts the texts to translate, in document order
	 * @param sourceLocale the language (or full locale code) of the texts, e.g. "en" or "en_US"
	 * @param destinationLocale the language (or full locale code) to translate into
	 * @return the translations, one per text, in the same order
	 */
	String[] translate(String[] texts, String sourceLocale, String destinationLocale) throws Exception;
}
