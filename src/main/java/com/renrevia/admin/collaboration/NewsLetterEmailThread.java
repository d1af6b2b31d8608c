/*
 * Sends a newsletter's email to its subscribers on a background thread and then records when it
 * was sent. setInitValues must be called before run: it copies the message parts and SMTP settings
 * and moves the newsletter and user into a new editing context of the thread's own. run calls
 * performAction, which fetches the subscriber addresses and mails them either as one message or as
 * one message each, and then stamps dateLastSent and saves that context.
 */
package com.renrevia.admin.collaboration;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.EOFactory;
import com.renrevia.model.NewsLetter;
import com.renrevia.model.SurveyResultsDetails;
import com.renrevia.model.UserInformation;
import com.renrevia.services.application.CVMail;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

public class NewsLetterEmailThread implements Runnable
{

    private String fromAddress = null;
    private String subject = null;
    private String htmlMessage = null;
    private String plainTextMessage = null;
    /**
     * Private editing context created in setInitValues; the newsletter and user objects below
     * belong to it, so the thread does not work with the caller's context.
     */
    private EOEditingContext ec = null;
    private NewsLetter newsLetter = null;
    private UserInformation user = null;
    private String host = null;
    private String smtpUserName = null;
    private String smtpPassword = null;
    private boolean useSmtpAuth = false;
    /**
     * Addresses the mail call reported back; it is filled but not read in this class.
     */
    private NSArray badAddresses = null;
    private NSArray userEmails = null;
    private String bulkEmail = null;
    private String site = "";

    public void setInitValues(String host, boolean useSmtpAuth, String smtpUserName, String smtpPassword, NewsLetter newsLetter, UserInformation user, String fromAddress, String subject,
    String htmlMessage, String plainTextMessage, String bulkEmail, String site)
    {
        this.fromAddress = fromAddress;
        this.subject = subject;
        this.htmlMessage = htmlMessage;
        this.plainTextMessage = plainTextMessage;
        ec = EOFactory.actionEditingContext();
        // localInstanceOfObject gives copies of the caller's objects in this thread's context, so
        // later changes and saves stay in ec.
        this.user = (UserInformation) EOUtilities.localInstanceOfObject(ec, user);
        this.newsLetter = (NewsLetter) EOUtilities.localInstanceOfObject(ec, newsLetter);
        this.site = site;
        this.host = host;
        this.useSmtpAuth = useSmtpAuth;
        this.smtpUserName = smtpUserName;
        this.smtpPassword = smtpPassword;
        this.bulkEmail = bulkEmail;
    }

    @Override
    public void run()
    {
        try
        {
            performAction();
            try
            {
                // performAction logs and handles its own failures, so this timestamp is written
                // after any send attempt, including one that reached no one.
                newsLetter.setDateLastSent(new NSTimestamp());
                ec.saveChanges();
            }
            catch (Throwable e)
            {
                CVDatabaseException dbException = new CVDatabaseException();
                dbException.appendLogInfo("NewsLetterEmailThread.run() -- " + "Unable to update the date las sent property for newsLetter: " + newsLetter);
                ExceptionLogWriter.logException(e, dbException.loggedInfo());
            }
        }
        catch (CVDatabaseException exception)
        {
            ExceptionLogWriter.logException(exception.loggedInfo() + "NewsLetterEmailThread.run() -- " + "An exception has occurred trying to send NewsLetter Emails");
        }
    }

    public void performAction() throws CVDatabaseException
    {
        try
        {
            // A null result skips sending and leaves badAddresses unset.
            userEmails = SurveyResultsDetails.emailAddressesForNewsLetter(ec, newsLetter);

            // Values other than null, "true" or "false" (any case, trimmed), such as "yes", send
            // nothing.
            if (userEmails != null)
            {
                // Bulk mode (the default) sends one message to all subscribers; "false" sends one message per subscriber
                if (bulkEmail == null || bulkEmail.trim().equalsIgnoreCase("true"))
                {

                    // Bulk mode makes one call: the sender's address goes in the recipient list
                    // argument and all subscriber addresses in a separate later argument.
                    badAddresses = CVMail.sendMultiPartMail(host, useSmtpAuth, smtpUserName, smtpPassword,
                    fromAddress, new NSArray(fromAddress), null, userEmails, subject, plainTextMessage, htmlMessage);

                }
                else if (bulkEmail.trim().equalsIgnoreCase("false"))
                {
                    // Per-recipient mode makes one call per address with that address alone in the
                    // recipient list, and merges every call's returned bad addresses; for 3
                    // subscribers where one call reports 1 bad address, badAddresses ends with 1
                    // entry.
                    NSMutableArray tmpBadAddress = new NSMutableArray();

                    for (int i = 0; i < userEmails.count(); i++)
                    {
                        NSArray tmp = CVMail.sendMultiPartMail(host, useSmtpAuth, smtpUserName, smtpPassword,
                        fromAddress, new NSArray((String) userEmails.objectAtIndex(i)), null, null, subject, plainTextMessage, htmlMessage);
                        if (tmp != null)
                        {
                            tmpBadAddress.addObjectsFromArray(tmp);
                        }
                    }
                    badAddresses = tmpBadAddress;
                }
            }

        }
        catch (CVDatabaseException e)
        {
            e.appendLogInfo("NewsLetterEmailThread.performAction() -- " + "Unable to fetch users for sending news letter email");
            ExceptionLogWriter.logException(e.loggedInfo());
        }
        catch (Exception e)
        {
            ExceptionLogWriter.logException(e, "NewsLetterEmailThread.performAction() -- " + "Unable to send news letter email");
        }
    }
}
