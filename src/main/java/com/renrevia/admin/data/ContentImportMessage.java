/*
 * Shows the summary after a content import as HTML: when and by whom it ran, the parser's row
 * counts, the number of saved records, and any reading errors. The import step passes its results
 * through useParser before the page renders. logAction then opens ChannelLogs for the same
 * channel, and doneAction returns to RepositoryImport.
 */
package com.renrevia.admin.data;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.model.ContentChannel;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.foundation.NSTimestamp;

public class ContentImportMessage extends AdminBasePage{
	public ParseImportedData parser = null;
	public int dataBaseRecords = 0;
	private StringBuffer logs = null;
	private ContentChannel channel = null;
	/**
	 * Any count above zero only adds one localized notice; the number itself is not shown.
	 */
	private int noOfFailedImportsDueToInvalidRegex = 0;

	public ContentImportMessage(WOContext context) {
		super(context);
	}

	public void useParser(ParseImportedData parser, int dataBaseRecords , ContentChannel channel, int noOfFailedImportsDueToInvalidRegex) {
		this.parser = parser;
		this.dataBaseRecords = dataBaseRecords;
		// A null channel leaves the field null, and logAction then hands ChannelLogs a null
		// object.
		if(channel != null){
			// set the passed in copy of channel to be part of our editing context
			this.channel = (ContentChannel)EOUtilities.localInstanceOfObject(super.defaultEditingContext(), channel);
		}
		this.noOfFailedImportsDueToInvalidRegex = noOfFailedImportsDueToInvalidRegex;
	}

	public String display() {
		StringBuffer logBuffer = new StringBuffer();
		logBuffer.append(super.getLocalizedResource("DATAIMPORTMESSAGE_DATE")).append("<BR> ");
		logBuffer.append(new NSTimestamp());
		logBuffer.append(super.getLocalizedResource("DATAIMPORTMESSAGE_USER")).append("<BR> ");
		logBuffer.append(super.activeUser().fullName());
		int totalRecords = 0;
		// Without a parser, only the date and user lines are produced.
		if (parser != null) {
			logBuffer.append("<BR><BR>");
			logBuffer.append(super.getLocalizedResource("DATAIMPORTMESSAGE_ROWSINFILE")).append(": ");
			logBuffer.append(parser.totalRecords()).append("<BR>");
			logBuffer.append(super.getLocalizedResource("DATAIMPORTMESSAGE_PARSEDRECORDS")).append(": ");
			totalRecords = parser.successRecords();
			logBuffer.append(totalRecords).append("<BR>");
			logBuffer.append(super.getLocalizedResource("DATAIMPORTMESSAGE_SAVEDRECORDS")).append(": ");
			logBuffer.append(dataBaseRecords);

			if(noOfFailedImportsDueToInvalidRegex > 0) {
				logBuffer.append("<BR><BR>");
				logBuffer.append(super.getLocalizedResource("DATAIMPORTMESSAGE_READING_ERRORS_INVALID_ESAPI_REGEX"));
			}

			// Errors are wrapped in a PRE block so their line breaks show.
			if (parser.getErrors() != null && parser.getErrors().length() > 0) {
				logBuffer.append("<BR><BR><BR><PRE>");
				logBuffer.append(super.getLocalizedResource("DATAIMPORTMESSAGE_READING_ERRORS")).append(": ");
				logBuffer.append(parser.getErrors()).append("</PRE>");
			}

		}
		return logBuffer.toString();
	}

	public WOComponent logAction() {
		// The CHANNEL code with goToListPage set makes cancel on the log page go to the channel
		// list page.
		WOComponent donePage = pageWithName("ChannelLogs");
		((ChannelLogs)donePage).useObject(channel, ChannelLogs.CHANNEL,true);
		return donePage;
	}

	public WOComponent doneAction() {
		return pageWithName("RepositoryImport");
	}
}
