package com.renrevia.services.wrappers;

import com.renrevia.foundation.xml.DOMHelper;
import com.renrevia.model.Content;

/**
 * The metadata document of a content record (the channel's metadata schema, root element META)
 * while ContentMetaDataEdit edits it. ContentSaveHelper.saveMetaData stores it.
 */
public class ContentMetaDataWrapper extends AbstractContentWrapper {

	private static final long serialVersionUID = 1L;

	/** Key of the metadata XML of a content record. */
	public static final String METADATA_XML_KEY = "metaDataXml";
	/** Root element of a metadata document. */
	public static final String METADATA_ROOT = "META";

	private final Content content;

	public ContentMetaDataWrapper(Content content) {
		this.content = content;
		resetMetaDataDoc();
	}

	public Content content() {
		return content;
	}

	/** Reads the document again from the content record (an empty META document when it has none). */
	public void resetMetaDataDoc() {
		clearUploadedFiles();
		clearSecuredUploadedFiles();
		clearTracker();
		String xml = (content != null) ? (String) content.valueForKey(METADATA_XML_KEY) : null;
		try {
			document = (xml != null && xml.trim().length() > 0) ? DOMHelper.stringToDocument(xml, true)
					: DOMHelper.createDocumentWithRoot(METADATA_ROOT, true);
		} catch (Exception e) {
			logger.error("ContentMetaDataWrapper.resetMetaDataDoc() unreadable metadata of " + content, e);
			document = null;
		}
	}
}
