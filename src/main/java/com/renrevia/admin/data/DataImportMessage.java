package com.renrevia.admin.data;

import com.renrevia.admin.application.AdminBasePage;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

/**
 * Report page for a finished import; it shows the parser's counts, the saved count and any reading
 * errors.
 */
public class DataImportMessage extends AdminBasePage {

    /* ----------------------- data ----------------------- */

    /** The parser that handled the import. */ 
    public ParseImportedData parser = null;

    /** The number of records that were entered into the database. */
    public int dataBaseRecords = 0;

    /**
     * The logs associated with the user upload transaction.
     */
    private StringBuffer logs = null;

    /** A flag to indicate if the active user is a console user or not. */
    private boolean consoleUser = false;

    /** Accessor for the consoleUser data member.
     * 
     * @return return <code>true</code> if it is a console user, <code>false</code> if it is a web user.
     */
    public boolean isConsoleUser() {
        return consoleUser;
    }

    /* ----------------------- constructors ----------------------- */

    public DataImportMessage(WOContext context) {
        super(context);
    }

    /* ----------------------- accessors ----------------------- */

    /**
     * Set the results of the import to report.
     * 
     * @param parser
     *            The parser that handled the import.
     * @param dataBaseRecords
     *            The number of records saved to the database.
     * @param consoleUser
     *            Whether the imported users are console users.
     */
    public void useParser(ParseImportedData parser, int dataBaseRecords, boolean consoleUser) {
        // Call before display(); without a parser the report shows only the date and user lines.
        this.parser = parser;
        this.dataBaseRecords = dataBaseRecords;
        this.consoleUser = consoleUser;
    }

    /**
     * Build the HTML report of the import.
     * 
     * @return The HTML report.
     */
    public String display() {
        StringBuffer logBuffer = new StringBuffer();

        /* Refresh the active site so the imported data is picked up. */
        cvSession().defaultEditingContext().invalidateObjectsWithGlobalIDs(
            new NSArray(activeSite().__globalID()));

        logBuffer.append(super.getLocalizedResource("DATAIMPORTMESSAGE_DATE")).append("<BR> ");
        // Time of rendering the report, not of the import itself.
        logBuffer.append(new NSTimestamp());
        logBuffer.append(super.getLocalizedResource("DATAIMPORTMESSAGE_USER")).append("<BR> ");
        logBuffer.append(super.activeUser().fullName());

        int totalRecords = 0;

        if (parser != null) {
            logBuffer.append("<BR><BR>");
            logBuffer.append(super.getLocalizedResource("DATAIMPORTMESSAGE_ROWSINFILE")).append(": ");
            logBuffer.append(parser.totalRecords()).append("<BR>");

            logBuffer.append(super.getLocalizedResource("DATAIMPORTMESSAGE_PARSEDRECORDS")).append(": ");
            // From here on totalRecords means rows parsed successfully, not rows in the file.
            totalRecords = parser.successRecords();
            logBuffer.append(totalRecords).append("<BR>");

            logBuffer.append(super.getLocalizedResource("DATAIMPORTMESSAGE_SAVEDRECORDS")).append(": ");
            logBuffer.append(dataBaseRecords);

            // Shown only when fewer rows were saved than parsed, e.g. 10 parsed and 7 saved gives
            // 3 skipped.
            if (dataBaseRecords < totalRecords) {
                logBuffer.append("<BR><BR>");
                logBuffer.append(super.getLocalizedResource("DATAIMPORTMESSAGE_SKIPPEDUSERS")).append(": ");
                logBuffer.append(totalRecords - dataBaseRecords).append("<BR>");
                // Which reason text appears depends on the consoleUser flag given to useParser.
                if (isConsoleUser()) {
                    logBuffer.append(
                        super.getLocalizedResource("DATAIMPORTMESSAGE_SKIPPED_CONSOLE_USERS_REASON_MESSAGE"));
                } else {
                    logBuffer.append(
                        super.getLocalizedResource("DATAIMPORTMESSAGE_SKIPPED_WEB_USERS_REASON_MESSAGE"));
                }
            }

            // Wrapped in PRE so the parser's error text keeps its line breaks.
            if (parser.getErrors() != null && parser.getErrors().length() > 0) {
                logBuffer.append("<BR><BR><BR><PRE>");
                logBuffer.append(super.getLocalizedResource("DATAIMPORTMESSAGE_READING_ERRORS")).append(": ");
                logBuffer.append(parser.getErrors()).append("</PRE>");
            }
        }

        return logBuffer.toString();

    }

    /**
     * Return to the management home page.
     * 
     * @return The management home page.
     */
    public WOComponent doneAction() {
        return pageWithName("ManagementHome");
    }
}
