/*
 * Shows a summary of one site, loaded from a wrapper passed to useWrapper. useWrapper accepts a
 * SiteWrapper directly, or a SiteXMLWrapper whose inner SiteWrapper it passes back to itself. From
 * the wrapper it stores the site, the root attribute of the site schema and the site property XML
 * parsed into doc. pageTitle, defaultUserRoleName and getTaskFilteringText read siteWrapper, so
 * useWrapper must run first. The edit actions open DomainEdit or SchemaAttributeList with
 * returnPage set to this page; a failed setup in editSite or in the schema lookups reverts the
 * session editing context and shows a Message page linking to DomainManagement.
 */
package com.renrevia.admin.design;

import com.renrevia.admin.Session;
import com.renrevia.admin.application.AdminListPage;
import com.renrevia.admin.application.IWrappedBasePage;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.xml.DOMHelper;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.Site;
import com.renrevia.model.SiteProperty;
import com.renrevia.model.Tag;
import com.renrevia.model.XMLSchema;
import com.renrevia.model.XMLSchemaAttribute;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.Message;
import com.renrevia.services.wrappers.EOBaseWrapper;
import com.renrevia.services.wrappers.SiteWrapper;
import com.renrevia.services.wrappers.SiteXMLWrapper;
import com.renrevia.services.wrappers.XMLSchemaWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

import org.w3c.dom.Document;

public class DomainPreview extends AdminListPage implements IWrappedBasePage {
	/**
	 * Set by useWrapper. The accessors and actions below dereference it directly.
	 */
	public SiteWrapper siteWrapper;
	public SiteXMLWrapper siteXMLWrapper;
	public Document doc; // xml document of the site properties
	/**
	 * Holds whichever of the successive lookups in useWrapper ran last.
	 */
	public XMLSchemaAttribute rootSchemaAttribute;
	private String _pageTitle;
	public Tag aTag;
	public Locale aLocale; // the current listing object
	/**
	 * Owner taken from the wrapper in useWrapper; the attribute actions use it for their schema
	 * lookups.
	 */
	private Site site;

	public DomainPreview(WOContext aContext) {
		super(aContext);
	}

	@Override
	public void useWrapper(EOBaseWrapper wrapperToUse) {

		try {

			cvSession().defaultEditingContext();

			if (wrapperToUse != null && wrapperToUse instanceof SiteWrapper) {
				siteWrapper = (SiteWrapper) wrapperToUse;

				siteWrapper.setAvailableLocales(((Session) session()).localeList());

				// An empty schema or attribute list skips this first lookup; the lookups below
				// still run.
				if (siteWrapper.schemaOwner.xmlSchemas().count() > 0) {
					XMLSchema xmlschema = (XMLSchema) siteWrapper.schemaOwner.xmlSchemas().objectAtIndex(0);
					if (xmlschema.schemaAttributes().count() > 0) {
						XMLSchemaAttribute rootAttribute = xmlschema.schemaAttributes().objectAtIndex(0);
						rootSchemaAttribute = rootAttribute;
					}
				}
				// This lookup uses the site schema code's system value and the owner. Its result
				// is replaced a few lines further down by the root attribute of the schema fetched
				// there.
				rootSchemaAttribute = XMLSchemaAttribute.rootAttributeForSchemaTypeAndOwner(cvSession().defaultEditingContext(), LookupCode.siteSchemaCode(cvSession().defaultEditingContext())
						.systemValue(), siteWrapper.schemaOwner);
				site = siteWrapper.wrappedSchemaOwner();

				LookupCode siteCode = LookupCode.siteSchemaCode(cvSession().defaultEditingContext());
				XMLSchema schema = XMLSchema.schemaWithTypeAndOwner(cvSession().defaultEditingContext(), siteCode, siteWrapper.wrappedSchemaOwner());

				rootSchemaAttribute = XMLSchemaAttribute.rootAttributeForSchema(cvSession().defaultEditingContext(), schema);

				// Fetches the site's property record for that schema and parses its XML content
				// into doc.
				SiteProperty property = SiteProperty.propertyForSiteWithSchema(cvSession().defaultEditingContext(), siteWrapper.wrappedSchemaOwner(), schema);
				
				doc = DOMHelper.stringToDocument(property.xmlContent(), true);
			}

			// A SiteXMLWrapper keeps the outer object in siteXMLWrapper and sends its inner
			// SiteWrapper through a recursive call.
			if (wrapperToUse != null && wrapperToUse instanceof SiteXMLWrapper) {
				siteXMLWrapper = (SiteXMLWrapper) wrapperToUse;
				useWrapper(siteXMLWrapper.siteWrapper());
			}
		} catch (Throwable e) {
			// Errors are only logged; fields set before the failure keep their new values.
			ExceptionLogWriter.logException(e, "DomainPreview.useWrapper() wrapperToUse =" + wrapperToUse, cvSession().defaultEditingContext());
		}
	}

	public String tagName() {
		// "--" is returned when no tag is bound.
		String ret = "--";
		if (aTag != null) {
			ret = aTag.displayName(activeLocale());
		}

		return ret;
	}

	public String pageTitle() {
		// Built on the first call from the wrapper's site name, then cached for the page.
		if (_pageTitle == null) {
			_pageTitle = super.getLocalizedResourceWithReplacementText("CONTENTREVIEW_REVIEW", siteWrapper.siteName());
		}
		return _pageTitle;
	}

	public String defaultUserRoleName() {
		String ret = "";

		// Empty text when the wrapper has no default role.
		if (siteWrapper.defaultRole() != null) {
			ret = siteWrapper.defaultRole().displayName(activeLocale());
		}
		return ret;
	}

	public WOComponent editUserAttributes() {
		WOComponent nextPage = null;

		try {
			LookupCode userCode = LookupCode.userSchemaCode(cvSession().defaultEditingContext());
			// Looks up the user schema for the site set in useWrapper and delegates. Lookup
			// failures revert the session editing context and return a Message page. Failures
			// inside editAttributeAction are handled there and never reach this catch.
			XMLSchema schema = XMLSchema.schemaWithTypeAndOwner(cvSession().defaultEditingContext(), userCode, site);

			nextPage = editAttributeAction(userCode, schema);

		} catch (Throwable exception) {
			ExceptionLogWriter.logException(exception, "DomainPreview.editUserAttributes() " + "Problem setting up wrapper for editing User Attributes for site: " + site);

			cvSession().defaultEditingContext().revert();

			nextPage = (Message) pageWithName("Message");
			((Message) nextPage).useHyperlinkData(hyperlinkText(), "DomainManagement");
			((Message) nextPage).useTitle(super.userErrorMessageTitle());
			((Message) nextPage).useMessage(super.userErrorMessage());

		}

		return nextPage;
	}

	private String hyperlinkText() {
		return ((CVSession) session()).getLocalizedResource("DOMAINMANAGEMENT_RETURNPAGE");
	}

	public WOComponent editSiteAttributes() {
		WOComponent nextPage = null;

		try {
			LookupCode siteCode = LookupCode.siteSchemaCode(cvSession().defaultEditingContext());
			// Same flow as editUserAttributes, using the site schema code.
			XMLSchema schema = XMLSchema.schemaWithTypeAndOwner(cvSession().defaultEditingContext(), siteCode, site);

			nextPage = editAttributeAction(siteCode, schema);
		} catch (Throwable exception) {
			ExceptionLogWriter.logException(exception, "DomainPreview.editSiteAttributes() " + "Problem setting up wrapper for editing Site Attributes for site: " + site);

			cvSession().defaultEditingContext().revert();

			nextPage = (Message) pageWithName("Message");
			((Message) nextPage).useHyperlinkData(hyperlinkText(), "DomainManagement");
			((Message) nextPage).useTitle(super.userErrorMessageTitle());
			((Message) nextPage).useMessage(super.userErrorMessage());

		}

		return nextPage;
	}

	public WOComponent editSite() {
		WOComponent nextPage = null;
		
		// DomainEdit is created outside the try, so only wrapper setup failures lead to the revert
		// and the Message page.
		nextPage = pageWithName("DomainEdit");

		try {
			((DomainEdit)nextPage).useWrapper(siteWrapper);
			((DomainEdit)nextPage).returnPage = this;
		} catch (Throwable exception) {
			ExceptionLogWriter.logException(exception, "DomainPreview.editAction() " + "Problem setting up wrapper for editing site");

			cvSession().defaultEditingContext().revert();

			nextPage = (Message) pageWithName("Message");
			((Message) nextPage).useHyperlinkData(hyperlinkText(), "DomainManagement");
			((Message) nextPage).useTitle(super.userErrorMessageTitle());
			((Message) nextPage).useMessage(super.userErrorMessage());
		}

		return nextPage;
	}

	/**
	 * Reuses this page's SiteWrapper and handles its own errors. A failure is logged, and the
	 * SchemaAttributeList page is still returned without the setup steps that were not reached.
	 */
	private WOComponent editAttributeAction(LookupCode schemaType, XMLSchema schema) {
		WOComponent nextPage = pageWithName("SchemaAttributeList");

		try {

			XMLSchemaWrapper selectedSchemaWrapper = new XMLSchemaWrapper();
			SiteWrapper siteWrapper = this.siteWrapper;
			selectedSchemaWrapper.setSchemaOwnerWrapper(siteWrapper);
			selectedSchemaWrapper.setSchemaType(schemaType);

			selectedSchemaWrapper.useSchemaForAttributes(cvSession().defaultEditingContext(), ((CVSession) session()).activeLocale(), schema);

			((SchemaAttributeList) nextPage).useRootWrapper(selectedSchemaWrapper.rootSchemaWrapper());
			((SchemaAttributeList)nextPage).returnPage = this;
		} catch (Throwable e) {
			ExceptionLogWriter.logException(e, "DomainPreview.editAttributeAction()");
		}

		return nextPage;
	}

	public String getTaskFilteringText() {
		String ret = "";

		// Maps the wrapper's task-category restriction flag to the localized SITEWIDE_YES or
		// SITEWIDE_NO text.
		if (siteWrapper.getRestrictTaskCategories()) {
			ret = super.getLocalizedResource("SITEWIDE_YES");
		} else {
			ret = super.getLocalizedResource("SITEWIDE_NO");
		}

		return ret;
	}

}
