// Stand-in for an outside machine-translation service (none can be reached here): "translates" by prefixing each text with the target locale code.
package translation;

import com.renrevia.services.integration.TranslationDelegateInterface;

/**
 * The translation delegate named by the configuration parameter TranslationDelegate in this
 * setup. Each text comes back as "[target] text", so the automatic translation of a document can
 * be followed end to end.
 */
public class LocalTranslationDelegate implements TranslationDelegateInterface
{
	public String[] translate(String[] texts, String sourceLocale, String destinationLocale)
	{
		String[] result = new String[texts.length];
		for (int i = 0; i < texts.length; i++)
		{
			result[i] = "[" + destinationLocale + "] " + texts[i];
		}
		return result;
	}
}
