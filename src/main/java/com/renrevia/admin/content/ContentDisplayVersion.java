package com.renrevia.admin.content;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.model.XMLSchemaAttribute;
import com.renrevia.services.wrappers.ContentWrapper;
import com.webobjects.appserver.WOContext;

import org.w3c.dom.Document;

/**
 * Holds state for its template: the content wrapper, the source document and the root schema
 * attribute. The caller sets them, and they stay null until then.
 */
public class ContentDisplayVersion extends AdminBasePage {

	public ContentWrapper contentWrapper = null;
	// variable that will contain the source document
	public Document sourceDocument = null;
	// variable that will contain the root schema attribute of the content
	public XMLSchemaAttribute rootSA = null;

	// //////////////////////////////////////////////////////////////////////
	// Life Cycle
	// //////////////////////////////////////////////////////////////////////
	public ContentDisplayVersion(WOContext context) {
		super(context);
	}

}
