/*
 * Renders a preview of one content text by transforming its wrapped XML with a stylesheet's XSL
 * for the active locale, and returns to the page named in the wrapper on close. Callers set the
 * text and stylesheet through the setters and the wrapper through useWrapper; previewHTML shows
 * nothing until both the text and the stylesheet are set. xml and xsl each log a failure and
 * return an empty string, so the template never receives null.
 */
package com.renrevia.admin.content;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.admin.application.IWrappedBasePage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.xml.XMLFormatter;
import com.renrevia.model.ContentText;
import com.renrevia.model.Stylesheet;
import com.renrevia.services.adaptor.QueryProcessor;
import com.renrevia.services.application.CVResourcePathHelper;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.wrappers.ContentWrapper;
import com.renrevia.services.wrappers.EOBaseWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class ContentPreview extends AdminBasePage implements IWrappedBasePage,INavigationForm {
	public ContentPreview(WOContext ctx) {
		super(ctx);
	}

	public String applicationCSSDirectory() {
		return com.renrevia.services.application.CVResourcePathHelper.applicationResourcePath_CSSURL((com.renrevia.services.application.CVSession)session());
	}

	/**
	 * Rebuilds the previous page from the wrapper's stored page name and gives it the same
	 * wrapper; any failure, such as no wrapper set, is logged and null returned.
	 */
	public WOComponent closeAction()
	{
		WOComponent nextPage = null;
		try {
			nextPage = pageWithName(contentWrapper.previousPageName());
			((IWrappedBasePage)nextPage).useWrapper(contentWrapper);
		}
		catch (Exception e) {
			ExceptionLogWriter.logException(e,"ContentReview.closeAction()");
		}
		return nextPage;
	}

	public ContentWrapper contentWrapper = null;
	public ContentText previewContentText = null;

	/**
	 * Transform output, or an empty string when a setter was skipped or the transform throws.
	 */
	public String previewHTML() {
		String result = null;
		try {
			if(previewContentText != null && previewStylesheet != null)
			{
				String xsl = xsl();
				String xml = xml();
				if(xsl != null && xml != null){
					XMLFormatter xmlFormatter = new XMLFormatter(xml,xsl);
					try {
						result =  xmlFormatter.getOutput();
					}
					finally {
						// The formatter is closed once its output has been read, or if reading fails.
						xmlFormatter.close();
					}
				}
			}
		}
		catch(Throwable t) {
			ExceptionLogWriter.logException(t,"ContentPreview.previewHTML() - " + toString());
		}
		return result == null ? "" : result;
	}

	/**
	 * Stylesheet whose locale-specific XSL drives the transform; set through setStylesheet.
	 */
	public Stylesheet previewStylesheet= null;


	public WOComponent processForm(String actionChoice) {
		WOComponent nextPage = null;

		if (actionChoice != null) {
			// Only CLOSEACTION is handled, matched after trimming and upper-casing; other choices
			// return null.
			if (actionChoice.trim().toUpperCase().equals("CLOSEACTION")){
				nextPage = closeAction();
			}
		}

		return nextPage;
	}


	public void setContentText(ContentText value) {
		previewContentText = value;
	}
	
	public void setStylesheet(Stylesheet value) {
		previewStylesheet = value;
	}

	public String siteCSSDirectory() {
		return CVResourcePathHelper.siteResourcePath_ResourcesURL((CVSession)session(), ((CVSession)session()).activeSite().guid());
	}

    @Override
    public void useWrapper(EOBaseWrapper value){
        if(value instanceof ContentWrapper){
            this.contentWrapper = (ContentWrapper)value;
        }
    }
	
	/**
	 * Content text passed through QueryProcessor's results wrapping, giving the XML input for the
	 * transform.
	 */
	public String xml() {
		String returnValue = null;
		try {
			if (previewContentText != null) {
				returnValue = QueryProcessor.applyResultsWrapping(previewContentText);
			}
		}
		catch (Exception e) {
			ExceptionLogWriter.logException(e,"ContentPreview.xml() previewContentText=" + previewContentText);
		}
		return returnValue == null ? "" : returnValue;
	}

	public String xsl() {
		String xsl = null;
		try {
			// XSL is taken for the session's active locale; database errors add the stylesheet to
			// the logged message.
			xsl = previewStylesheet.xml(((CVSession)session()).activeLocale());
		}
		catch (CVDatabaseException dbException) {
			dbException.appendLogInfo("ContentPreview.xsl()  Problem retrieving xsl from Stylesheet:" + previewStylesheet);
			ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
		}
		catch (Exception e) {
			ExceptionLogWriter.logException(e,"ContentPreview.xsl() Stylesheet:" + previewStylesheet);
		}
		return xsl == null ? "" : xsl;
	}


}
