package oracle.km.utils.htmldiff;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.Patch;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Compares two renderings of a content version and writes an HTML page that shows the newer one with the
 * words taken out marked by &lt;del&gt; and the words put in marked by &lt;ins&gt;. Markup is kept from the
 * newer rendering; only text is compared.
 */
public class HTMLContentDiffer {
	private static Logger logger = Logger.getLogger(HTMLContentDiffer.class);
	private static final Pattern TOKEN = Pattern.compile("<[^>]*>|[^<\\s]+|\\s+");

	/** What one diff is about and where it goes. */
	public static class HTMLContentDiffParams {
		final String oldRevisionID;
		final String newRevisionID;
		final String localeCode;
		final String outputFilePath;
		final String htmlDiffLibPath;
		final boolean languageRTL;
		final String traceMessage;

		public HTMLContentDiffParams(String oldRevisionID, String newRevisionID, String localeCode, String outputFilePath, String htmlDiffLibPath, boolean languageRTL, String traceMessage) {
			this.oldRevisionID = oldRevisionID;
			this.newRevisionID = newRevisionID;
			this.localeCode = localeCode;
			this.outputFilePath = outputFilePath;
			this.htmlDiffLibPath = htmlDiffLibPath;
			this.languageRTL = languageRTL;
			this.traceMessage = traceMessage;
		}
	}

	/**
	 * Writes the diff of oldContent against newContent to params' output file and answers that file, or null
	 * when it could not be written.
	 */
	public File generateHTMLDiff(HTMLContentDiffParams params, String oldContent, String newContent) {
		List<String> oldTokens = tokens(oldContent);
		List<String> newTokens = tokens(newContent);
		List<String> oldWords = words(oldTokens);
		List<String> newWords = words(newTokens);
		Patch<String> patch = DiffUtils.diff(oldWords, newWords);
		// For each word of the new text: the old words removed before it, and whether it was inserted.
		String[] removedBefore = new String[newWords.size() + 1];
		boolean[] inserted = new boolean[newWords.size()];
		for (AbstractDelta<String> delta : patch.getDeltas()) {
			int at = delta.getTarget().getPosition();
			if (!delta.getSource().getLines().isEmpty()) {
				removedBefore[at] = String.join(" ", delta.getSource().getLines());
			}
			for (int i = 0; i < delta.getTarget().size(); i++) {
				inserted[at + i] = true;
			}
		}
		StringBuilder body = new StringBuilder();
		int word = 0;
		for (String token : newTokens) {
			if (isWord(token)) {
				appendRemoved(body, removedBefore[word]);
				body.append(inserted[word] ? "<ins>" + token + "</ins>" : token);
				word++;
			} else {
				body.append(token);
			}
		}
		appendRemoved(body, removedBefore[word]);

		StringBuilder page = new StringBuilder();
		page.append("<!DOCTYPE html>\n<html lang=\"").append(params.localeCode).append('"');
		if (params.languageRTL) {
			page.append(" dir=\"rtl\"");
		}
		page.append(">\n<head>\n<meta charset=\"UTF-8\">\n");
		if (params.htmlDiffLibPath != null) {
			page.append("<link rel=\"stylesheet\" href=\"").append(params.htmlDiffLibPath).append("/htmldiff.css\">\n");
		}
		page.append("<!-- diff of ").append(params.oldRevisionID).append(" and ").append(params.newRevisionID).append(" -->\n");
		if (params.traceMessage != null) {
			page.append("<!-- ").append(params.traceMessage.replace("--", "- -")).append(" -->\n");
		}
		page.append("</head>\n<body>\n").append(body).append("\n</body>\n</html>\n");

		File output = new File(params.outputFilePath);
		try {
			FileUtils.writeStringToFile(output, page.toString(), StandardCharsets.UTF_8);
			return output;
		} catch (IOException e) {
			logger.error("Cannot write diff file " + output.getAbsolutePath() + ": " + e, e);
			return null;
		}
	}

	private static void appendRemoved(StringBuilder body, String removed) {
		if (removed != null) {
			body.append("<del>").append(removed).append("</del> ");
		}
	}

	private static List<String> tokens(String html) {
		List<String> tokens = new ArrayList<String>();
		Matcher m = TOKEN.matcher(html == null ? "" : html);
		while (m.find()) {
			tokens.add(m.group());
		}
		return tokens;
	}

	private static List<String> words(List<String> tokens) {
		List<String> words = new ArrayList<String>();
		for (String token : tokens) {
			if (isWord(token)) {
				words.add(token);
			}
		}
		return words;
	}

	private static boolean isWord(String token) {
		return !token.startsWith("<") && !Character.isWhitespace(token.charAt(0));
	}
}
