package com.renrevia.im.util;

import java.io.File;
import java.util.Properties;

import org.w3c.dom.Document;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.foundation.utilities.CVIOUtils;
import com.renrevia.foundation.xml.DOMHelper;
import com.renrevia.model.ContentText;
import com.renrevia.model.Locale;
import com.renrevia.services.application.TokenScanner;
import com.renrevia.services.wrappers.ContentWrapper;
import com.webobjects.eocontrol.EOEditingContext;

/**
 * Steps of the import of translated content (the files a translation export wrote: per record a
 * <guid>.properties with the versions and a <guid>.xml with the translated text).
 */
public class ContentImportExportHelper {

	private ContentImportExportHelper() {
	}

	/**
	 * Whether the translation may be written into the destination locale. The export recorded the
	 * version the translation would create (DESTINATIONMAJORVERSION/DESTINATIONMINORVERSION).
	 * When the destination's latest version is older, it has not changed since the export: true.
	 * When it is that same version (written since), only with overwriteSameVersion; when it is
	 * newer, only with overwriteNewVersion.
	 */
	public static boolean resolveDestinationVersion(ContentText parentContentText, Locale destinationLocale,
			boolean overwriteNewVersion, boolean overwriteSameVersion, Properties documentProperties) throws CVDatabaseException {
		ContentText latest = parentContentText.latestVersionContentTextForLocale(destinationLocale);
		if (latest == null) {
			return true;
		}
		int exportedMajor = Integer.parseInt(documentProperties.getProperty("DESTINATIONMAJORVERSION", "0").trim());
		int exportedMinor = Integer.parseInt(documentProperties.getProperty("DESTINATIONMINORVERSION", "0").trim());
		int latestMajor = latest.majorVersion() == null ? 0 : latest.majorVersion().intValue();
		int latestMinor = latest.minorVersion() == null ? 0 : latest.minorVersion().intValue();
		int comparison = latestMajor != exportedMajor ? Integer.compare(latestMajor, exportedMajor)
				: Integer.compare(latestMinor, exportedMinor);
		if (comparison < 0) {
			return true;
		}
		return comparison == 0 ? overwriteSameVersion : overwriteNewVersion;
	}

	/**
	 * Prepares the wrappers for writing the translation: the source wrapper holds the record the
	 * translation was made from, the localized wrapper the translated document (from the XML file)
	 * for the destination locale, with the schema of the source.
	 */
	public static void initializeWrappers(EOEditingContext ec, ContentText parentContentText, ContentWrapper sourceWrapper,
			ContentWrapper localizedWrapper, Locale destinationLocale, File xmlFile) throws CVException {
		sourceWrapper.setContentText(parentContentText);
		Document document = DOMHelper.stringToDocument(CVIOUtils.readFileAsString(xmlFile.getPath()), true);
		document = TokenScanner.prepareTokensForWriting(document, destinationLocale);
		localizedWrapper.setXMLSchema(sourceWrapper.xmlSchema());
		localizedWrapper.setSchemaOwner(sourceWrapper.schemaOwner());
		localizedWrapper.setDocument(document);
		localizedWrapper.setLocale(destinationLocale);
	}
}
