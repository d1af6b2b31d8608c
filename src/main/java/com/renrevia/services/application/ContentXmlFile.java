package com.renrevia.services.application;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.renrevia.model.ContentText;
import com.renrevia.model.ContentTextPub;

/**
 * The XML file of a content version as it is published to the resource servers: named after the
 * document ID, holding the version's XML (UTF-8).
 */
public class ContentXmlFile {

	public static final String EXTENSION = ".xml";

	public static String fileName(ContentText contentText) {
		return contentText.documentID() + EXTENSION;
	}

	/** The file of the published version. */
	public static String fileName(ContentTextPub contentTextPub) {
		return fileName(contentTextPub.contentText());
	}

	public static InputStream getContentTextXMLAsStream(ContentText contentText) {
		String xml = contentText.xml();
		return new ByteArrayInputStream((xml == null ? "" : xml).getBytes(StandardCharsets.UTF_8));
	}

	/** The XML of the published version. */
	public static InputStream getContentTextXMLAsStream(ContentTextPub contentTextPub) {
		return getContentTextXMLAsStream(contentTextPub.contentText());
	}
}
