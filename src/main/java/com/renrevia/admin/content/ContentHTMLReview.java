/*
 * Prepares a content document for review with its tokens replaced. A wrapper, or a content text
 * turned into a new wrapper, supplies the DOM document, which is deep-cloned and passed through a
 * token scanner. The result is exposed as clonedDocument, while the original document stays in its
 * field. The root schema attribute is looked up from the wrapper's schema owner when first asked
 * for and then cached. Cancel returns whatever page was stored with setPreviousPage.
 */
package com.renrevia.admin.content;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.model.ContentText;
import com.renrevia.model.XMLSchemaAttribute;
import com.renrevia.services.application.TokenScanner;
import com.renrevia.services.wrappers.ContentWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class ContentHTMLReview extends AdminBasePage {

	private static Logger logger = Logger.getLogger(ContentHTMLReview.class);
	private ContentWrapper contentWrapper;
	private Document document;

	private XMLSchemaAttribute rootSA;
	private WOComponent previousPage;
	private Document clonedDocument; // copy of the document with tokens replaced
	private String _formName;

	public ContentHTMLReview(WOContext context) {
		super(context);
	}

	/**
	 * Runtime failures are logged and rethrown as IllegalArgumentException, so the caller learns
	 * that the wrapper could not be used.
	 */
	public void useWrapper(ContentWrapper value) {
		try {
			this.contentWrapper = value;
			this.document = contentWrapper.document();
			replaceTokens();
		} catch (RuntimeException e) {
			logger.error("ContentHTMLReview.useWrapper() ContentWrapper=" + value + ":" + e, e);
			throw new IllegalArgumentException("ERROR: Cannot useWrapper() ContentWrapper=" + value + ":" + e, e);
		}
	}

	/**
	 * Set a document for the document transformation display.
	 */
	public void setContentText(ContentText value) {
		// The wrapper and document are built in locals and assigned only after both succeed. A
		// null value is ignored, and errors are only logged, not rethrown.
		try {
			if (value != null) {
				ContentWrapper newWrapper = new ContentWrapper();
				newWrapper.setContentText(value);
				Document newDocument = newWrapper.document();
				this.contentWrapper = newWrapper;
				this.document = newDocument;
				replaceTokens();
			}
		} catch (Exception e) {
			logger.error("ContentHTMLReview.setContentText() ContentText=" + value + ":" + e, e);
		}
	}

	/**
	 * Replaces the tokens in a copy of the document; falls back to the
	 * original document on failure.
	 */
	private void replaceTokens() {
		try {
			// Deep-cloning lets the scanner change the copy without touching this.document.
			Document tmpDocument = (Document) this.document.cloneNode(true);

			TokenScanner tokenScanner = getTokenScanner();
			clonedDocument = tokenScanner.scanForTokens(tmpDocument);
		} catch (Exception e) {
			logger.error("ContentHTMLReview.doScan() this.document=" + document, e);
			clonedDocument = this.document;
		}
	}

	/**
	 * Returns an empty string when the wrapper holds no content text.
	 */
	public String getVersion() {
		ContentText contentText = contentWrapper.contentText();
		String displayVersion = "";
		if (contentText != null) {
			displayVersion = contentText.version();
		}

		return displayVersion;
	}

	public Document clonedDocument() {
		return clonedDocument;
	}

	public XMLSchemaAttribute rootSA() {
		// The result is cached only when one is found. With no schema owner, or after an error,
		// the field stays null and the next call tries the lookup again.
		if (this.rootSA == null) {
			XMLSchemaAttribute rootSA = null;

			try {
				if (this.contentWrapper.schemaOwner() != null) {
					rootSA = XMLSchemaAttribute.rootAttributeForSchemaTypeAndOwner(super.defaultEditingContext(), "RESPONSE", this.contentWrapper.schemaOwner());
					this.rootSA = rootSA;
				}
			} catch (Exception e) {
				logger.error("ContentHTMLReview.rootSA() contentWrapper=" + contentWrapper + ", contentWrapper.schemaOwner:" + this.contentWrapper.schemaOwner(), e);
			}
		}
		return this.rootSA;

	}

	public ContentWrapper contentWrapper() {
		return contentWrapper;
	}

	/**
	 * Sets the previous page to 'previousPage'
	 * 
	 * @param component
	 */
	public void setPreviousPage(WOComponent component) {
		previousPage = component;
	}

	/**
	 * Returns the page given to setPreviousPage, or null if none was set.
	 */
	public WOComponent cancelAction() {
		return previousPage;
	}

	public String formNameValue() {
		return _formName;
	}

	public void setFormNameValue(String value) {
		_formName = value;
	}
}
