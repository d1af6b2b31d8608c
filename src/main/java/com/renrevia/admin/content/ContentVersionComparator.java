/*
 * Produces a side-by-side comparison of two revisions of a content item: an HTML diff of their
 * rendered bodies and, when a ContentReview is given, HTML tables contrasting categories, user
 * groups, views, owner and last editor, and publish dates. A constructor picks the two ContentText
 * revisions, and init decides from their major and minor numbers which one is the lower. Every
 * later step orders its output lower first and higher second. generateDiffDetails is the public
 * entry point; it fills one ContentDiffDetails and returns it. Rendered pages and the finished
 * diff are cached as UTF-8 files in a per-site folder under the session's temporary directory, so
 * comparing the same pair again skips rendering and diffing.
 */
package com.renrevia.admin.content;

import com.renrevia.foundation.database.DataBaseTypes;
import com.renrevia.foundation.exceptions.CVDataFormatException;
import com.renrevia.foundation.utilities.Application;
import com.renrevia.foundation.utilities.DateTimeUtils;
import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.model.ContentText;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.model.Tag;
import com.renrevia.model.UserInformation;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.wrappers.ContentTextXmlParser;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOSession;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import oracle.km.utils.htmldiff.HTMLContentDiffer;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * A constructor sets the state once, and the compare methods add to it lazily. An instance keeps
 * per-comparison caches (titles, XML parser, debug comment), so each instance serves one pair of
 * revisions.
 */
public class ContentVersionComparator {
	private static final Logger logger = Logger.getLogger(ContentVersionComparator.class);
	private static final Logger DEBUG_LOG = Logger.getLogger(ContentVersionComparator.class.getName() + ".debug");
	private static final String UTF_8 = "UTF-8";

	/**
	 * Markers wrapped around names and values that appear only on the higher side (added) or only
	 * on the lower side (removed); closeSpanTag closes each one.
	 */
	private static final String insertStyle = "<span class=\"diff-html-added\">";
	private static final String deleteStyle = "<span class=\"diff-html-removed\">";
	private static final String closeSpanTag = "</span>";
	
	/**
	 * Prepended to diff output that does not already begin with a doctype, so the browser renders
	 * the diff in standards mode rather than quirks mode.
	 */
	private static final String DOCTYPE_FOR_STANDARDS_MODE = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">";
	/**
	 * Matches a doctype declaration only at the very start of the text, with nothing but
	 * whitespace allowed before it; a doctype further in does not count.
	 */
	private static final Pattern RX_DOCTYPE = Pattern.compile("^\\s*" + Pattern.quote("<!DOCTYPE"));


	/**
	 * Result holder returned by generateDiffDetails; the outer class writes its fields directly
	 * and callers read them through the getters. Everything except diffHTML and leftLowerThanRight
	 * stays null when the comparator was built without a ContentReview.
	 */
	public static class ContentDiffDetails {
		private String diffHTML;
		private NSArray<String> categories;
		private NSArray<String> userGroups;
		private NSArray<String> views;
		private String users;
		private String usersTitle;
		private String publishStartEndDates;
		
		/**
		 * True when the older revision ranks below the newer one. It decides which revision fills
		 * the lower (left) column and which the higher (right) column, in every table and in the
		 * diff.
		 */
		private boolean leftLowerThanRight;
		
		public String getDiffHTML() {
			return diffHTML;
		}
		
		public NSArray<String> getCategories() {
			return categories;
		}
		
		public NSArray<String> getUserGroups() {
			return userGroups;
		}

		public NSArray<String> getViews() {
			return views;
		}

		public String getUsers() {
			return users;
		}

		public String getUsersTitle() {
			return usersTitle;
		}

		public String getPublishStartEndDates() {
			return publishStartEndDates;
		}
		
		public boolean isLeftLowerThanRight() {
			return leftLowerThanRight;
		}
		
		public boolean hasCategories() {
			return hasAtLeastOne(categories);
		}
		
		public boolean hasUserGroups() {
			return hasAtLeastOne(userGroups);
		}

		public boolean hasViews() {
			return hasAtLeastOne(views);
		}
		
		/**
		 * A null collection and an empty one both count as nothing to show.
		 */
		private static <T> boolean hasAtLeastOne(Collection<T> collection) {
			return collection != null && !collection.isEmpty();
		}
	}
	
	/**
	 * Three-state cache: null until shouldReadDiskXML() first runs, then fixed for the life of the
	 * instance.
	 */
	private Boolean shouldReadDiskXML;
	private ContentTextXmlParser xmlParser;
	/**
	 * Separate flag so that a null parser result is cached too, and getXmlParser asks
	 * ContentReview only once.
	 */
	private boolean xmlparserInitialized;
	private ContentReview contentReview;
	private ContentLocalizeForm contentLocalizeForm;
	private ContentText older;
	private ContentText newer;
	private Locale contentLocale;
	private Locale activeUserLocale;
	private String htmlDiffLibPath;
	private boolean languageRTL;
	/**
	 * lowerTitle() fills both titles together, so a null here means neither has been built yet.
	 */
	private String _lowerTitle;
	private String _higherTitle;
	/**
	 * HTML comment built once by addDebugInfo and then reused, so every debug insertion in one
	 * comparison carries the same identifiers and timestamp.
	 */
	private StringBuilder _debugInfo;
	/**
	 * Root for cached renders and diffs. It stays null when neither the session nor the
	 * application could supply a directory, and caching is then off.
	 */
	private File tempDirectory;
	private ContentDiffDetails diffDetails;

	/**
	 * The older revision comes from ContentReview: an explicit requestedRevision wins; otherwise
	 * the ContentReview's own requestedRevision is passed, which may be null. The newer side is
	 * always the ContentReview's current content text.
	 */
	public ContentVersionComparator(ContentText requestedRevision, ContentReview contentReview, WOSession session, Locale contentLocale, Locale activeUserLocale, String htmlDiffLibPath) {
		ContentText older;
		if(requestedRevision != null) {
			older = contentReview.getOlderContentText(requestedRevision);
		} else if (contentReview.requestedRevision == null) {
			older = contentReview.getOlderContentText(null);
		} else {
			older = contentReview.getOlderContentText(contentReview.requestedRevision);
		}
		assert older != null;
		assert contentReview != null;
		this.contentReview = contentReview;
		this.newer = contentReview.contentWrapper.contentText();
		init(session, older, contentLocale, activeUserLocale, htmlDiffLibPath);
	}

	/**
	 * Used when the caller has already chosen the older revision; the newer side is still the
	 * ContentReview's current content text.
	 */
	public ContentVersionComparator(ContentReview contentReview, WOSession session, ContentText older, Locale contentLocale, Locale activeUserLocale, String htmlDiffLibPath) {
		assert contentReview != null;
		this.contentReview = contentReview;
		this.newer = contentReview.contentWrapper.contentText();
		init(session, older, contentLocale, activeUserLocale, htmlDiffLibPath);
	}

	/**
	 * Comparison for a localization form, with both revisions supplied. contentReview stays null,
	 * so generateDiffDetails fills only the diff HTML, and the form provides the pages used for
	 * rendering.
	 */
	public ContentVersionComparator(ContentLocalizeForm contentLocalizeForm, WOSession session, ContentText older, ContentText newer, Locale contentLocale, Locale activeUserLocale, String htmlDiffLibPath) {
		assert contentLocalizeForm != null;
		assert newer != null;
		this.newer = newer;
		this.contentLocalizeForm = contentLocalizeForm;
		init(session, older, contentLocale, activeUserLocale, htmlDiffLibPath);
	}

	/**
	 * Must run last in each constructor, because it reads newer, set just before, to rank the two
	 * revisions. The session must be a CVSession, which supplies the right-to-left flag and the
	 * temp directory.
	 */
	private void init(WOSession session, ContentText older, Locale contentLocale, Locale activeUserLocale, String htmlDiffLibPath) {
		assert session != null;
		assert older != null;
		assert contentLocale != null;
		assert activeUserLocale != null;
		diffDetails = new ContentDiffDetails();
		this.older = older;
		this.contentLocale = contentLocale;
		this.activeUserLocale = activeUserLocale;
		this.htmlDiffLibPath = htmlDiffLibPath;
		// The ranking is fixed here, before any title, file name or table is built, and every
		// later ordering reads it.
		diffDetails.leftLowerThanRight = isLeftLowerThanRight(older, newer);
		this.languageRTL = ((CVSession) session).isLanguageRTL();
		// A failure here is only logged, so the application-wide fallback below still gets its
		// chance.
		try {
			tempDirectory = ((CVSession) session).sessionTempDirectory();
		}		
		catch (IOException e) {
			logger.error(e, e);
		}
		if (tempDirectory == null) {
			try {
				tempDirectory = Application.appInstance().createUniqueDirectoryInAppInstanceTempDirectory();
			}
			catch (IOException e) {
				logger.error(e, e);
			}
		}
		assert tempDirectory != null;
	}

	/**
	 * Returns false when either side is null and also when the versions are equal (for example 2.0
	 * against 2.0). In those cases the current revision goes on the lower side.
	 */
	private boolean isLeftLowerThanRight(ContentText leftCT, ContentText rightCT) {
		if (leftCT == null || rightCT == null) {
			return false;
		}
		// Versions are compared by major, then minor number. For example, 1.9 ranks below 1.10.
		int leftSideMajor = leftCT.majorVersion().intValue();
		int rightSideMajor = rightCT.majorVersion().intValue();

		boolean result = false;
		if (leftSideMajor < rightSideMajor
				|| (leftSideMajor == rightSideMajor && leftCT.minorVersion().intValue() < rightCT.minorVersion().intValue())) {
			result = true;
		}

		return result;
	}

	private ContentReview contentReview() {
		return contentReview;
	}

	public ContentLocalizeForm contentLocalizeForm() {
		return contentLocalizeForm;
	}

	private ContentText older() {
		return older;
	}

	/**
	 * Builds both titles from the localized SITEWIDE_VERSION label and each revision's version,
	 * joined by a non-breaking space; in right-to-left languages the version comes first. For
	 * example, with label Version and version strings 3 (older) and 5 (current), the lower title
	 * is Version&nbsp;3 when the older revision ranks lower; otherwise the two titles swap. Needs
	 * a ContentReview, so only the compare methods reach it.
	 */
	private String lowerTitle() {
		if (_lowerTitle == null) {
			String versionLabel = contentReview().getLocalizedResource("SITEWIDE_VERSION");
			String currentTitle;
			String oldTitle;
			if (languageRTL) {
				currentTitle = contentReview().contentWrapper.contentText().version() + "&nbsp;" + versionLabel;
				oldTitle = older().version() + "&nbsp;" + versionLabel;
			} else {
				currentTitle = versionLabel + "&nbsp;" + contentReview().contentWrapper.contentText().version();
				oldTitle = versionLabel + "&nbsp;" + older().version();
			}
			String lowerTitle = oldTitle;
			String higherTitle = currentTitle;
			if (!diffDetails.isLeftLowerThanRight()) {
				lowerTitle = currentTitle;
				higherTitle = oldTitle;
			}
			_lowerTitle = lowerTitle;
			_higherTitle = higherTitle;
		}

		return _lowerTitle;
	}

	private String higherTitle() {
		if (_higherTitle == null) {
			// Make sure that the Titles are initialized.
			lowerTitle();
		}
		return _higherTitle;
	}

	/**
	 * Runs the body diff first. If that yields no HTML, or a RuntimeException escapes (including
	 * the IllegalStateException raised while rendering), the method returns null and builds none
	 * of the tables. Each call overwrites the fields of the same ContentDiffDetails instance and
	 * returns it.
	 */
	public ContentDiffDetails generateDiffDetails() {
		ContentDiffDetails result = null;
		try {
			diffDetails.diffHTML = generateHTMLDiff(newer);
			if(diffDetails.diffHTML != null) {
				if (!RX_DOCTYPE.matcher(diffDetails.diffHTML).find()) {
					diffDetails.diffHTML = DOCTYPE_FOR_STANDARDS_MODE + diffDetails.diffHTML; 
				}
				if (contentReview() != null) {
					diffDetails.categories = compareCategories();
					diffDetails.userGroups = compareUserGroups();
					diffDetails.views = compareViews();
					diffDetails.users = compareUsers();
					diffDetails.publishStartEndDates = comparePublishStartAndEndDates();
				}
				result = diffDetails;
			}
		} catch (RuntimeException e) {
			logger.error("Cannot diff content:" + e, e);
		}
		return result;
	}
	
	/*
	 * Reuses a previously generated diff file from the work directory when one exists; otherwise renders both
	 * versions and runs the HTML differ.
	 */
	private String generateHTMLDiff(ContentText currentContentText) {
		// Looks for a cached diff of this version pair. On a miss it renders both revisions (each
		// possibly from its own cache), passes them to HTMLContentDiffer lower first, and then
		// reads the output file back as UTF-8 text.
		ContentText oldRevisionContentText = older();
		String diffOutputFileName = getDiffOutputFileName(currentContentText, oldRevisionContentText);
		// Null when no writable temp directory is available; nothing is cached then, and a
		// throwaway temp file receives the diff.
		File workDir = createWorkDirIfNeeded(currentContentText);
		File diffOutputFile = workDir != null ? new File(workDir, diffOutputFileName) : null;
		String debugMsg = "Diff file:" + diffOutputFileName;
		File verifiedDiffOutputFile;
		// A cached diff file that exists but is empty counts as a miss and is generated again.
		if (diffOutputFile == null || !isValidReadableFileWithData(diffOutputFile)) {
			String currentRevisionID = getFileNamePrefix(currentContentText);
			String okLocaleCode = currentContentText.locale().localeCode();
			if (logger.isDebugEnabled())
				logger.debug("HTML Diff: Current:" + displayableName(currentContentText) + ", Old:" + displayableName(oldRevisionContentText));
			String newContent = getRenderedHTML(workDir, currentContentText, currentRevisionID, false);
			String oldRevisionID = getFileNamePrefix(oldRevisionContentText);
			String oldContent = getRenderedHTML(workDir, oldRevisionContentText, oldRevisionID, true);
			HTMLContentDiffer contentDiffer = new HTMLContentDiffer();
			String traceMessage = null;
			if (DEBUG_LOG.isTraceEnabled()) {
				traceMessage = addDebugInfo(null).toString();
			}
			// Without a work directory the differ still needs an output path, so a uniquely named
			// temp file is created here and deleted after reading.
			if (diffOutputFile == null) {
				try {
					diffOutputFile = File.createTempFile("ok_im_content_diff_", ".html");
				} catch (IOException e) {
					logger.error(e, e);
					return null;
				}
			}
			// The differ always receives the lower revision's ID and HTML first. For example,
			// older 1.2 against current 1.5 passes (old, current), while older 1.7 against current
			// 1.5 passes (current, old).
			if (diffDetails.isLeftLowerThanRight()) {
				HTMLContentDiffer.HTMLContentDiffParams params = new HTMLContentDiffer.HTMLContentDiffParams(oldRevisionID, currentRevisionID, okLocaleCode, diffOutputFile.getAbsolutePath(), htmlDiffLibPath, languageRTL,
						traceMessage);
				verifiedDiffOutputFile = contentDiffer.generateHTMLDiff(params, oldContent, newContent);
			} else {
				HTMLContentDiffer.HTMLContentDiffParams params = new HTMLContentDiffer.HTMLContentDiffParams(currentRevisionID, oldRevisionID, okLocaleCode, diffOutputFile.getAbsolutePath(), htmlDiffLibPath, languageRTL,
						traceMessage);
				verifiedDiffOutputFile = contentDiffer.generateHTMLDiff(params, newContent, oldContent);
			}
			debugMsg += ", Old Revision: " + oldRevisionID + ", New Revision: " + currentRevisionID;
		}				
		else {
			// Cache hit: neither revision is rendered and the differ is not run.
			verifiedDiffOutputFile = diffOutputFile;
		}
		if (logger.isTraceEnabled()) {
			logger.debug(debugMsg + ": Output diff file:" + (verifiedDiffOutputFile != null ? verifiedDiffOutputFile.getAbsolutePath() : "_NULL_"));
		}
		String diffHTMLString = null;
		// A null result from the differ leaves the returned string null, which makes
		// generateDiffDetails return null.
		if (verifiedDiffOutputFile != null) {
			try {
				// FileUtils.readFileToString() throws FileNotFoundException is the file does not exist
				// OR isNotFile() OR cannot Read; or IOException if there is a problem reading the contents of the file
				diffHTMLString = FileUtils.readFileToString(diffOutputFile, "UTF-8");
			}
			catch (IOException e) {
				String msg = "Cannot open file for reading:" + diffOutputFile.getAbsolutePath();
				logger.error("Cannot open file for reading:" + diffOutputFile.getAbsolutePath() + ":" + e, e);
			}			
		}
		// Only the throwaway temp file is removed. A diff file in the work directory stays as the
		// cache for the next comparison of the same pair.
		if (workDir == null && diffOutputFile != null) {
			diffOutputFile.delete();
		}
		return diffHTMLString;
	}

	/**
	 * Returns one revision's rendered HTML. It reads the cached file named after the revision
	 * prefix when that file is present and non-empty. Otherwise it renders a ContentHTMLReview
	 * page from whichever of ContentReview or ContentLocalizeForm this comparator holds, and
	 * stores the result when a work directory exists. isOld only labels the trace output.
	 */
	private String getRenderedHTML(File workDir, ContentText ct, String revisionID, boolean isOld) {
		String fileContents = null;
		File file = null;
		if(workDir != null) {
			file = buildFilePath(workDir, revisionID);
			if (file != null && isValidReadableFileWithData(file)) {
				fileContents = readFileAsString(file);			
			}
		}
		String content;
		if (fileContents != null) {
			content = fileContents;
		} else {
			ContentHTMLReview htmlReviewPage = null;
			if (contentReview() != null) {
				htmlReviewPage = contentReview().pageWithName(ContentHTMLReview.class);
			} else if (contentLocalizeForm() != null) {
				htmlReviewPage = contentLocalizeForm().pageWithName(ContentHTMLReview.class);
			}
			htmlReviewPage.setContentText(ct);
			content = getRenderedHTML(htmlReviewPage, revisionID);    		
			if (file != null) {
				// Write failures are logged in writeFile
				writeFile(file, content);
			}
		}
		if (logger.isTraceEnabled()) {
			logger.trace("START: " + (isOld ? "OLD" : "NEW") + " Content:" + revisionID);
		}
		if (logger.isTraceEnabled()) {
			logger.trace(content);
		}
		if (logger.isTraceEnabled()) {
			logger.trace("  END: " + (isOld ? "OLD" : "NEW") + " Content:" + revisionID);
		}
		return content;
	}

	/**
	 * Renders the component's full response and decodes its bytes as UTF-8. A missing encoding
	 * becomes an unchecked exception, which generateDiffDetails catches.
	 */
	private String getRenderedHTML(WOComponent component, String debugMsg) throws IllegalStateException {
		NSData data = component.generateResponse().content();
		String content;
		try {
			content = new String(data.bytes(0, data.length()), UTF_8);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("UTF-8 is NOT supported at runtime while rendering: " + debugMsg + ", Caught " + e, e);
		}
		return content;
	}

	/**
	 * Cache key for one rendered revision: document ID, locale guid, version and the revision's
	 * own guid, so each stored revision gets its own file.
	 */
	private String getFileNamePrefix(ContentText ct) {
		assert ct != null;
		String fileName = ct.documentID() + "_" + ct.locale().guid() + "_" + ct.version() + "_" + ct.guid();
		return fileName;
	}

	/**
	 * Names the cached diff by document, locale code and the two version strings, lower version
	 * always first, so comparing the same pair in either direction finds the same file. For
	 * example, document D in locale en with versions 1.2 and 1.5 gives
	 * ok_im_content_diff_D_en_1.2_1.5.html.
	 */
	private String getDiffOutputFileName(ContentText currentCT, ContentText oldCT) {
		ContentText lowerCT = oldCT;
		ContentText higherCT = currentCT;
		if (!diffDetails.isLeftLowerThanRight()) {
			lowerCT = currentCT;
			higherCT = oldCT;
		}
		String diffID = lowerCT.documentID() + "_" + lowerCT.locale().localeCode() + "_" + lowerCT.version() + "_" + higherCT.version();
		String outputFileName = "ok_im_content_diff_" + diffID + ".html";
		return outputFileName;
	}

	private boolean isValidWritableDirectory(File dir) {
		return dir != null && dir.exists() && dir.isDirectory() && dir.canWrite();
	}

	/**
	 * An existing path is accepted only if it is a writable directory, and it is never replaced. A
	 * missing path is created together with any parent folders, and the result of mkdirs decides
	 * success.
	 */
	private boolean createValidWritableDirectoryIfNeeded(File dir) {
		assert dir != null;
		if (dir.exists()) {
			return dir.isDirectory() && dir.canWrite();
		}
		boolean created = dir.mkdirs();
		if (logger.isDebugEnabled()) {
			logger.info((created ? "Created " : "Unable to create ") + " temporary directory:" + dir.getAbsolutePath());
		}
		return created;
	}

	/*
	 * Does a FILE exist & is valid and is its data loadable into memory? We assume the workDir is ALREADY valid
	 */
	private boolean isValidReadableFileWithData(File file) {
		// Zero-length files are rejected, so an empty cache file is treated like a missing one.
		return file != null && file.exists() && file.isFile() && file.canRead() && file.length() > 0;
	}

	/**
	 * Returns null both when the file fails the check and when reading throws; callers treat null
	 * as a cache miss and render again.
	 */
	private String readFileAsString(File file) {
		String fileContents = null;
		if (isValidReadableFileWithData(file)) {
			try {
				fileContents = FileUtils.readFileToString(file, "UTF-8");
			} catch (IOException e) {
				logger.error("ERROR: While trying to read: " + file.getAbsolutePath() + ", caught:" + e, e);
			}
		}
		return fileContents;
	}

	/**
	 * Caching is per site: the work directory is named after the site's reference key under the
	 * temp directory and is created on demand. Null means there is no usable directory, which
	 * callers take as no caching.
	 */
	private File createWorkDirIfNeeded(ContentText ct) {
		String repoRefKey = ct.site().referenceKey();
		if (tempDirectory != null && isValidWritableDirectory(tempDirectory)) {
			File workDir = new File(tempDirectory, repoRefKey);
			// Create the work directory if needed.
			if(createValidWritableDirectoryIfNeeded(workDir)) {
				return workDir;
			}
		}
		return null;
	}

	/**
	 * Returns null only when workDir is null.
	 */
	private File buildFilePath(File workDir, String fileNamePrefix) {
		String fileName = fileNamePrefix + ".html";
		File file = null;
		if (workDir != null) {
			file = new File(workDir, fileName);
		}
		return file;
	}

	/**
	 * Returns the file on success, and null after logging a failure. Callers ignore the return
	 * value, so a failed write only loses the cache entry.
	 */
	private File writeFile(File absoluteFile, String contents) {
		try {
			FileUtils.writeStringToFile(absoluteFile, contents, UTF_8);
			return absoluteFile;
		} catch (IOException e) {
			logger.error("ERROR: While trying to write: " + absoluteFile.getAbsolutePath() + ", caught:" + e, e);
		}
		return null;
	}

	/**
	 * Asks ContentReview once for the parser of the older revision's stored XML, and keeps a null
	 * answer too. Requires a ContentReview.
	 */
	private ContentTextXmlParser getXmlParser() {
		if (!xmlparserInitialized) {
			xmlParser = contentReview().getXmlParser(older());
			xmlparserInitialized = true;
		}
		return xmlParser;
	}	

	/**
	 * Categories and user groups share compareTags; the flag picks which tag list is read for both
	 * revisions.
	 */
	private NSArray<String> compareCategories() {
		return compareTags(true);
	}


	private NSArray<String> compareUserGroups() {
		return compareTags(false);
	}

	// Display Strings for a readable/printable/display Debugging String
	public static String displayableName(ContentText ct) {
		if(ct != null) {
			return ct.documentID() + ":" + ct.localeID() + ":" + ct.version();
		}
		return "_NULL_";
	}

	/**
	 * Decides once where the older revision's tags and views come from. If the older revision has
	 * any views, categories or user groups as relationships, those relationships are used
	 * directly. Only when all three are null or empty does this return true, so that the XML
	 * snapshot is read.
	 */
	private boolean shouldReadDiskXML() {
		if (shouldReadDiskXML == null) {
			NSArray<Site> oldViews = older().views();
			if (oldViews != null && !oldViews.isEmpty()) {
				shouldReadDiskXML = Boolean.FALSE;
				if (logger.isTraceEnabled()) {
					logger.debug("Old ContentText: " + displayableName(older()) + " has " + oldViews.size() + " Views as relationship!");
				}				
			}
			else {
				NSArray<Tag> oldCats = older().categories();
				if (oldCats != null && !oldCats.isEmpty()) {
					shouldReadDiskXML = Boolean.FALSE;
					if (logger.isTraceEnabled()) {
						logger.debug("Old ContentText: " + displayableName(older()) + " has " + oldCats.size() + " Categories as relationship!");
					}
				}
				else {
					NSArray<Tag> oldUserGroups = older().userGroups();
					if (oldUserGroups != null && !oldUserGroups.isEmpty()) {
						shouldReadDiskXML = Boolean.FALSE;
						if (logger.isTraceEnabled()) {
							logger.debug("Old ContentText: " + displayableName(older()) + " has " + oldUserGroups.size() + " UserGroups as relationship!");
						}
					}
				}
			}
			if (shouldReadDiskXML == null) {
				shouldReadDiskXML = Boolean.TRUE;			
			}
		}
		return shouldReadDiskXML;
	}

	/*
	 * Formats a date down to milliseconds for debugging output.
	 */
	private String toMillisStr(Date date) {
		// A new formatter is created on each call, so no formatter instance is shared; a null date
		// gives the _NULL_ marker.
		if(date != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss_S");
			return sdf.format(date);
		}
		return "_NULL_";
	}

	/**
	 * Tag and site names are shown in the content's locale, not the user's, and are escaped
	 * because they go into HTML table cells.
	 */
	private String catName(Tag aTag) {
		return escapeHtml(aTag.displayName(contentLocale));
	}


	private String siteName(Site aSite) {
		return escapeHtml(aSite.displayName(contentLocale));
	}	

	/**
	 * Replaces the five HTML-special characters with entities; for example R&D <Team> becomes
	 * R&amp;D &lt;Team&gt;. Null stays null, so the table shows an empty cell.
	 */
	private static String escapeHtml(String val) {
		if (val == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(val.length());
		for (int i = 0; i < val.length(); i++) {
			char c = val.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Appends the cached debug comment to sb, or to a new builder when sb is null, and returns the
	 * builder. The comment names the ContentReview or ContentLocalizeForm together with this
	 * comparator, plus the time of the first call.
	 */
	private StringBuilder addDebugInfo(StringBuilder sb) {
		if (_debugInfo == null) {
			_debugInfo = new StringBuilder();
			_debugInfo.append("<!-- ");
			if (contentReview() != null) {
				_debugInfo.append("ContentReview:").append(StringUtils.toId(contentReview())).append(", ");
				_debugInfo.append("ContentVersionComparator:").append(StringUtils.toId(this)).append(", ");
				_debugInfo.append("ContentReview : Current Time:").append(toMillisStr(new Date()));
			}
			else if (contentLocalizeForm() != null) {
				_debugInfo.append("contentLocalizeForm:").append(StringUtils.toId(contentLocalizeForm())).append(", ");
				_debugInfo.append("ContentVersionComparator:").append(StringUtils.toId(this)).append(", ");
				_debugInfo.append("contentLocalizeForm : Current Time:").append(toMillisStr(new Date()));				
			}
			_debugInfo.append(" -->");
		}

		if (sb == null) {
			sb = new StringBuilder();
		}
		
		sb.append(_debugInfo);

		return sb;
	}

	/*
	 * Called by compareCategories and compareUserGroups; builds a table of the older and current tags with
	 * added and removed tags marked.
	 */
	private NSArray<String> compareTags(boolean compareCategories) {
		// Rows for higher-side tags come first: a tag also present on the lower side appears
		// plainly in both columns; otherwise it is marked added and its lower cell is empty. Then
		// each lower tag missing from the higher side adds a row marked removed, with an empty
		// higher cell. For example, lower {A, B} and higher {B, C} give rows (B, B), (empty, added
		// C), (removed A, empty). Null tags and null-security tags are skipped, and the result
		// holds exactly one HTML string.
		NSMutableArray<String> results = new NSMutableArray<String>();

		ContentText older = older();

		NSArray<Tag> currentTags = null;
		NSArray<Tag> olderTags = null;

		if (!shouldReadDiskXML()) 
		{
			// Relationship data on the older revision is used directly. Otherwise the older tags
			// come from its XML snapshot, and a missing parser or a parse failure leaves them
			// null, so every current tag is marked as a difference.
			olderTags = compareCategories ? older.categories() : older.userGroups();
		}
		else 
		{
			ContentTextXmlParser parser = getXmlParser();
			if (parser == null)
			{
				logger.error("Could not find xml file to compare against for recordID " + older.guid() + " and version " + older.version());
			}
			else
			{
				try {					
					if (compareCategories) {
						olderTags = parser.getCategories();
					} else {
						olderTags = parser.getUserGroups();
					}
				}
				catch(Exception e){
					logger.error(e, e);
				}
			}
		}

		if (compareCategories) {
			// The current side comes from the ContentReview's present selections, not from a
			// stored revision.
			currentTags = contentReview().contentWrapper.selectedCategoryTags();
		} else {
			currentTags = contentReview().userGroups();
		}

		NSArray<Tag> lowerTags = olderTags;
		NSArray<Tag> higherTags = currentTags;
		// Swapping keeps the lower revision's tags in the left column whichever way the comparison
		// runs.
		if (!diffDetails.isLeftLowerThanRight()) {
			lowerTags = currentTags;
			higherTags = olderTags;
		}

		List<String> higherColumn = new ArrayList<String>();
		List<String> lowerColumn = new ArrayList<String>();

		if (higherTags != null) {
			for (int i = 0; i < higherTags.count(); i++) {
				Tag higherTag = higherTags.objectAtIndex(i);
				if (higherTag != null && !higherTag.isNullSecurityTag()) {
					String name = catName(higherTag);
					String lowerNameToAdd = null;
					String higherNameToAdd;
					if (lowerTags != null && !lowerTags.isEmpty() && lowerTags.containsObject(higherTag)) {
						higherNameToAdd = name;
						lowerNameToAdd = name;
					} else {
						higherNameToAdd = insertStyle + name + closeSpanTag;
					}
					higherColumn.add(higherNameToAdd);
					lowerColumn.add(lowerNameToAdd);
				}
			}
		}
		if(lowerTags != null) {
			for (int i = 0; i < lowerTags.count(); i++) {
				Tag lowerTag = lowerTags.objectAtIndex(i);
				if (lowerTag != null && !lowerTag.isNullSecurityTag()
						&& (higherTags == null || higherTags.isEmpty() || !higherTags.containsObject(lowerTag))) {
					String name = catName(lowerTag);
					String lowerNameToAdd = deleteStyle + name + closeSpanTag;
					higherColumn.add(null);
					lowerColumn.add(lowerNameToAdd);
				}
			}
		}
		StringBuilder sb = new StringBuilder();
		if (DEBUG_LOG.isTraceEnabled()) {
			addDebugInfo(sb);
		}
		// The localized nothing-to-compare text replaces the table only when neither side has any
		// tags.
		if (higherColumn.isEmpty() && lowerColumn.isEmpty()) {
			sb.append(contentReview().getLocalizedResource("DIFF_NOTHING_TO_COMPARE"));
		}
		else {		
			generateHTMLTable(sb, lowerTitle(), higherTitle(), lowerColumn, higherColumn);
		}
		results.addObject(sb.toString());
		return results;
	}


	/*
	 * Same as compareTags, but for the views (sites) of the content.
	 */
	private NSArray<String> compareViews() {
		// Laid out like compareTags but with Site entries; unlike compareTags, no entry is
		// filtered out before the comparison.
		NSMutableArray<String> results = new NSMutableArray<String>();

		ContentText older = older();
		NSArray<Site> currentViews = contentReview().getSites();

		NSArray<Site> olderViews = null;
		if (!shouldReadDiskXML()) 
		{
			olderViews = older().views();
		}
		else 
		{
			ContentTextXmlParser parser = getXmlParser();
			if (parser == null) {
				logger.error("Could not find xml file to compare against for recordID " + older.guid() + " and version " + older.version());
			}
			else {
				try {
					olderViews = parser.getViews();
				}
				catch(Exception e) {
					logger.error(e, e);
				}				
			}
		}

		NSArray<Site> lowerViews = olderViews;
		NSArray<Site> higherViews = currentViews;
		if (!diffDetails.isLeftLowerThanRight()) {
			lowerViews = currentViews;
			higherViews = olderViews;
		}

		List<String> higherColumn = new ArrayList<String>();
		List<String> lowerColumn = new ArrayList<String>();

		if (higherViews != null) {
			for (int i = 0; i < higherViews.count(); i++) {
				Site site = higherViews.objectAtIndex(i);
				String name = siteName(site);
				String lowerNameToAdd = null;
				String higherNameToAdd;
				if (lowerViews != null && !lowerViews.isEmpty() && lowerViews.containsObject(site)) {
					higherNameToAdd = name;
					lowerNameToAdd = name;
				} else {
					higherNameToAdd = insertStyle + name + closeSpanTag;
				}
				higherColumn.add(higherNameToAdd);
				lowerColumn.add(lowerNameToAdd);
			}
		}
		if (lowerViews != null) {
			for (int i = 0; i < lowerViews.count(); i++) {
				Site site = lowerViews.objectAtIndex(i);
				if (higherViews == null || higherViews.isEmpty() || !higherViews.containsObject(site)) {
					String name = siteName(site);
					String lowerNameToAdd = deleteStyle + name + closeSpanTag;
					higherColumn.add(null);
					lowerColumn.add(lowerNameToAdd);
				}
			}
		}
		StringBuilder sb = new StringBuilder();
		if (DEBUG_LOG.isTraceEnabled()) {
			addDebugInfo(sb);
		}
		if (higherColumn.isEmpty() && lowerColumn.isEmpty()) {
			sb.append(contentReview().getLocalizedResource("DIFF_NOTHING_TO_COMPARE"));
		}
		else {		
			generateHTMLTable(sb, lowerTitle(), higherTitle(), lowerColumn, higherColumn);
		}
		results.addObject(sb.toString());
		return results;
	}

	/**
	 * Compares two fixed rows, owner and last editor, in a three-column table whose first column
	 * holds the emphasized row labels. On the current side the owner name comes from ContentReview
	 * and the editor from the current text. Each row pair then goes through
	 * applyDiffStringFormatting, and its marked results replace the plain names in place.
	 */
	private String compareUsers() {
		ContentText current = contentReview().contentWrapper.contentText();
		List<String> currentColumn = new ArrayList<String>();
		String currentOwnerName = contentReview().ownerName();
		String currentLastModifiedName = current.userName();
		currentColumn.add(escapeHtml(currentOwnerName));
		currentColumn.add(escapeHtml(currentLastModifiedName));

		/* We can compare Users without having to read the ContentTextXml from disk */
		ContentText older = older();
		List<String> oldColumn = getVersionRelatedUserNames(older);
		List<String> rowLabels = new ArrayList<String>();
		String ownerLabel = contentReview().getLocalizedResource("CONTENTREVIEW_OWNER_LABEL");
		String lastModifiedByLabel = contentReview().getLocalizedResource("CONTENT_REVIEW_LASTMODIFIED_BY_LABEL");
		rowLabels.add(em(ownerLabel));
		rowLabels.add(em(lastModifiedByLabel));

		// Section heading: the owner label, the localized word for and, and the last-modified
		// label, separated by spaced non-breaking spaces.
		diffDetails.usersTitle = ownerLabel + " &nbsp; " + contentReview().getLocalizedResource("CONTENTREVIEW_AND") + " &nbsp; " + lastModifiedByLabel;

		List<String> lowerUserNames = oldColumn;
		List<String> higherUserNames = currentColumn;
		if (!diffDetails.isLeftLowerThanRight()) {
			lowerUserNames = currentColumn;
			higherUserNames = oldColumn;
		}

		// Both lists always hold two names, so rows line up by index.
		assert lowerUserNames.size() == higherUserNames.size();
		for (int i = 0; i < higherUserNames.size(); i++) {
			String[] diffedPair = applyDiffStringFormatting(lowerUserNames.get(i), higherUserNames.get(i));
			assert diffedPair != null && diffedPair.length == 2;
			lowerUserNames.set(i, diffedPair[0]);
			higherUserNames.set(i, diffedPair[1]);
		}

		StringBuilder sb = new StringBuilder();
		if (DEBUG_LOG.isTraceEnabled()) {
			addDebugInfo(sb);
		}
		// Both lists have two entries at this point, so the table branch is the one taken.
		if (higherUserNames.isEmpty() && lowerUserNames.isEmpty()) {
			sb.append(contentReview().getLocalizedResource("DIFF_NOTHING_TO_COMPARE"));
		}
		else {
			// We do NOT want to display titles
			String rowTitle = null;
			generateHTMLTable(sb, rowTitle, lowerTitle(), higherTitle(), rowLabels, lowerUserNames, higherUserNames);
		}
		return sb.toString();
	}

	/**
	 * Prefers each linked user's full name, and falls back to the name stored on the revision when
	 * no user record is linked. Names are escaped for HTML.
	 */
	private List<String> getVersionRelatedUserNames(ContentText ct) {
		List<String> userNames = new ArrayList<String>();
		UserInformation oldOwner = older.owner();
		String oldOwnerName;
		if (oldOwner != null) {
			oldOwnerName = oldOwner.fullName();
		} else {
			oldOwnerName = older.ownerName();
		}
		UserInformation oldUser = older.userInformation();
		String oldLastModifiedName;
		if (oldUser != null) {
			oldLastModifiedName = oldUser.fullName();
		} else {
			oldLastModifiedName = older.userName();
		}
		userNames.add(escapeHtml(oldOwnerName));
		userNames.add(escapeHtml(oldLastModifiedName));
		return userNames;
	}

	/**
	 * Returns null for a null date. When the date equals the default timestamp, it returns the
	 * localized default text, so an end date still at the database default shows as the open
	 * label.
	 */
	private String formattedDate(NSTimestamp date, String format, Date defaultTimestamp, String localizedDefaultString) throws CVDataFormatException {
		String formattedDate = null;
		assert defaultTimestamp != null;
		if (date != null) {
			if (defaultTimestamp != null && defaultTimestamp.equals(date)) {
				formattedDate = localizedDefaultString;
			} else {
				formattedDate = DateTimeUtils.formatDate(date, format);
			}
		}
		return formattedDate;
	}

	// Returns the lower and higher values, marked as removed/added where they differ
	private String[] applyDiffStringFormatting(String val1, String val2) {
		// Equal values, or two nulls, stay plain. A value only on the higher side is marked added,
		// and a value only on the lower side is marked removed. Two different values get both
		// marks; for example (a, b) gives removed a and added b.
		String lowerValue = val1;
		String higherValue = val2;
		if (val1 == null) {
			if (val2 != null) {
				higherValue = insertStyle + val2 + closeSpanTag;
			}
		} else if (val2 == null) {
			if (val1 != null) {
				lowerValue = deleteStyle + val1 + closeSpanTag;
			}
		} else if (!val1.equals(val2)) {
			lowerValue = deleteStyle + val1 + closeSpanTag;
			higherValue = insertStyle + val2 + closeSpanTag;
		}
		return new String[] { lowerValue, higherValue };
	}

	/**
	 * Formats both dates in the active user's date-time format, then orders them lower first. If
	 * formatting throws, both strings stay null and the row shows two empty cells.
	 */
	private String[] compareDates(NSTimestamp currentDate, NSTimestamp oldDate, NSTimestamp defaultTimestamp, String localizedDefaultString) {
		Locale localeToUse = activeUserLocale;
		String format = localeToUse.dateTimeFormat();
		String lowerDateStr = null;
		String higherDateStr = null;
		try {
			String currentDateStr = null;
			String oldDateStr = null;
			if (currentDate != null) {
				currentDateStr = formattedDate(currentDate, format, defaultTimestamp, localizedDefaultString);
			}
			if (oldDate != null) {
				oldDateStr = formattedDate(oldDate, format, defaultTimestamp, localizedDefaultString);
			}
			lowerDateStr = oldDateStr;
			higherDateStr = currentDateStr;
			if (!diffDetails.isLeftLowerThanRight()) {
				lowerDateStr = currentDateStr;
				higherDateStr = oldDateStr;
			}
		} catch (CVDataFormatException e) {
			logger.error(e, e);
		}
		String[] formattedPair = applyDiffStringFormatting(lowerDateStr, higherDateStr);
		return formattedPair;
	}

	/**
	 * Builds a two-row table, publish start and publish end, in the same labeled three-column
	 * layout as compareUsers. A date equal to its database default shows the localized open text.
	 */
	private String comparePublishStartAndEndDates() {
		String openString = contentReview().getLocalizedResource("SITE_WIDE_OPEN");

		List<String> lowerColumn = new ArrayList<String>();
		List<String> higherColumn = new ArrayList<String>();

		String[] formattedStartDates = compareDates(contentReview().contentWrapper.displayStartDate(), older().displayStartDate(), DataBaseTypes.defaultStartDateTimestamp(), openString);
		lowerColumn.add(formattedStartDates[0]);
		higherColumn.add(formattedStartDates[1]);

		String[] formattedEndDates = compareDates(contentReview().contentWrapper.displayEndDate(), older().displayEndDate(), DataBaseTypes.defaultEndDateTimestamp(), openString);
		lowerColumn.add(formattedEndDates[0]);
		higherColumn.add(formattedEndDates[1]);

		List<String> rowLabels = new ArrayList<String>();
		String startDateLabel = contentReview().getLocalizedResource("CONTENTREVIEW_PUBLISH_START_DATE");
		String endDateLabel = contentReview().getLocalizedResource("CONTENTREVIEW_PUBLISH_END_DATE");
		rowLabels.add(em(startDateLabel));
		rowLabels.add(em(endDateLabel));

		StringBuilder sb = new StringBuilder();
		String rowTitle = null;	
		generateHTMLTable(sb, rowTitle, lowerTitle(), higherTitle(), rowLabels, lowerColumn, higherColumn);
		// Here the debug comment follows the table, while the other tables place it before.
		if (DEBUG_LOG.isTraceEnabled() && sb.length() > 0) {
			addDebugInfo(sb);
		}
		return sb.toString();
	}

	/**
	 * Null passes through, so the table later shows an empty cell.
	 */
	private String em(String val) {
		return val != null ? "<em>" + val + "</em>" : val;
	}

	/**
	 * Two-column form without row labels; header3 and column3 are passed as null.
	 */
	private StringBuilder generateHTMLTable(StringBuilder sb, String header1, String header2, List<String> column1, List<String> column2) {
		return generateHTMLTable(sb, header1, header2, null, column1, column2, null);
	}

	/**
	 * With column3 null, the table has two columns. In the three-column form, column1 holds the
	 * row labels and header1 is its heading. Shorter columns are padded with empty cells. For
	 * example, columns of sizes 2 and 3 give 3 rows, and the shorter column's third cell is
	 * &nbsp;.
	 */
	private StringBuilder generateHTMLTable(StringBuilder sb, String header1, String header2, String header3, List<String> column1, List<String> column2, List<String> column3) {
		// Starts a new builder only when sb is null; otherwise the table is appended after
		// whatever sb already holds, such as the debug comment.
		if (sb == null) {
			sb = new StringBuilder();
		}
		sb.append("<table border='1' width='500 px'>");
		sb.append("<tr><th>").append(nullToNBSP(header1)).append("</th><th>");
		sb.append(nullToNBSP(header2)).append("</th>");
		if (column3 != null) {
			sb.append("<th>").append(nullToNBSP(header3)).append("</th>");
		}
		sb.append("</tr>");
		int size = Math.max(column1.size(), column2.size());
		if (column3 != null) {
			size = Math.max(size, column3.size());
		}
		for (int i = 0; i < size; i++) {
			String val1 = i < column1.size() ? nullToNBSP(column1.get(i)) : nullToNBSP(null);
			String val2 = i < column2.size() ? nullToNBSP(column2.get(i)) : nullToNBSP(null);
			sb.append("<tr><td>").append(val1).append("</td><td>").append(val2).append("</td>");
			if (column3 != null) {
				String val3 = i < column3.size() ? nullToNBSP(column3.get(i)) : nullToNBSP(null);
				sb.append("<td>").append(val3).append("</td>");
			}
			sb.append("</tr>");
		}
		sb.append("</table>");
		return sb;
	}

	/**
	 * Every null header or cell becomes a non-breaking space, so no table cell is left without
	 * content.
	 */
	private static String nullToNBSP(String val) {
		return val != null ? val : "&nbsp;";
	}
}
