/*
 * Edits the site's SMTP settings: admin email address, host, whether authentication is used, user
 * name and password. The constructor loads all five values from configuration. isValid checks the
 * required fields, and the user name and password are required only when authentication is on.
 * testAction sends a plain-text test mail to the admin address using the entered values, without
 * saving them. saveChanges stages each value and writes an audit entry. revertToDefaultAction
 * removes the five keys, saves the site configuration and reloads it. processForm routes the
 * action names to these methods and to the inherited save, cancel and override actions.
 */
package com.renrevia.admin.configuration;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.foundation.utilities.CVConfiguration;
import com.renrevia.model.utilities.logs.security.SecurityAuditLog;
import com.renrevia.services.application.CVMail;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;

import java.net.UnknownHostException;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;

public class EmailConfig extends AbstractConfigBasePage {

    public String smtpAdminEmail = null;
    public String smtpHostName = null;
    public boolean useSmtpAuthentication = false;

    /**
     * Holds the raw string read from configuration; only useSmtpAuthentication is saved back.
     */
    public String tempUseSmtpAuthentication = null;
    public String smtpUserName = null;
    public String smtpPassword = null;

    /**
     * testSuccessful and testErrorMessage describe the last test. isTesting is cleared by every
     * isValid call and set only when a test mail is actually attempted.
     */
    public boolean testSuccessful = false;
    public String testErrorMessage = "";
    public boolean isTesting = false;


    // Error flags
    public boolean smtpAdminEmailError = false;
    public boolean smtpHostNameError = false;
    public boolean smtpUserNameError = false;
    public boolean smtpPasswordError = false;

    public EmailConfig(WOContext context) {
        super(context,"SMTP_HOST");

        smtpAdminEmail = super.getConfigParameter("ADMIN_EMAIL");
        smtpHostName = super.getConfigParameter("SMTP_HOST");
        // since the property is a boolean, we have to check if the value is null
	tempUseSmtpAuthentication = super.getConfigParameter("SMTP_USE_AUTHENTICATION");
	if (tempUseSmtpAuthentication != null)
	{
		// Matching ignores case, so "true" and "TRUE" both enable authentication, while any other
		// text, such as "yes", disables it.
		useSmtpAuthentication = tempUseSmtpAuthentication.toUpperCase().equals("TRUE");
	} else
	{
		useSmtpAuthentication = false;
	}
        smtpUserName = super.getConfigParameter("SMTP_USER_NAME");
        smtpPassword = super.getConfigParameter("SMTP_PASSWORD");
    }

    @Override
        public boolean isValid() {
        // Every flag is reset first, so errors from an earlier submit do not linger. It also means
        // the user name and password flags stay false when authentication is off.
        isTesting = false;
        smtpAdminEmailError = false;
        smtpHostNameError = false;
        smtpUserNameError = false;
        smtpPasswordError = false;
        pageError = false;

        smtpAdminEmailError = super.isStringEmpty(smtpAdminEmail);
        smtpHostNameError = super.isStringEmpty(smtpHostName);
        if (useSmtpAuthentication) {
            smtpUserNameError = super.isStringEmpty(smtpUserName);
            smtpPasswordError = super.isStringEmpty(smtpPassword);
        }

        // pageError combines all four field flags, and the method returns its negation.
        pageError = smtpAdminEmailError || smtpHostNameError ||
	           smtpUserNameError || smtpPasswordError;

        return !pageError;
    }

    /**
     * Always returns null, so the same page is shown again with the test outcome. An invalid form
     * sends nothing and leaves isTesting false.
     */
    public WOComponent testAction() {
        testErrorMessage = "";
        if (isValid()) {
            isTesting = true;
            try {
                // The admin address is both the sender and the only recipient, so a successful
                // test needs a mailbox that can receive mail.
                CVMail.sendPlainTextMail(smtpHostName, useSmtpAuthentication,
                                         smtpUserName, smtpPassword,
                                         smtpAdminEmail, new NSArray(smtpAdminEmail),
                                         null, null,
                                         super.getLocalizedResource("EMAILCONFIG_TEST_EMAIL_SUBJECT"),
                                         super.getLocalizedResource("EMAILCONFIG_TEST_EMAIL_BODY"));
                testSuccessful = true;
            } catch (Exception e) {
                testSuccessful = false;
                // For a MessagingException, the nested exception from getNextException decides the
                // message. Authentication failures and unknown hosts get fixed text; anything else
                // shows the nested exception's own message.
                if (e instanceof MessagingException) {
                    Exception nestede = ((MessagingException)e).getNextException();
                    if (nestede != null) {
                        if (nestede instanceof AuthenticationFailedException) {
                            testErrorMessage = "SMTP Authentication Failed";
                        } else if (nestede instanceof UnknownHostException) {
                            testErrorMessage = "Unknown SMTP Host";
                        } else {
                            testErrorMessage = nestede.getMessage();
                        }
                    } else {
                        testErrorMessage = e.getMessage();
                    }
                } else {
                    testErrorMessage = e.getMessage();
                }
            }
        }
        return null;
    }


    @Override
        public void saveChanges() throws Exception {
        setValueToBeSaved(smtpAdminEmail,"ADMIN_EMAIL");
        setValueToBeSaved(smtpHostName,"SMTP_HOST");
        // The flag is stored as the text "true" or "false", which the constructor reads back with
        // its upper-case comparison.
        setValueToBeSaved(String.valueOf(useSmtpAuthentication),"SMTP_USE_AUTHENTICATION");
        setValueToBeSaved(smtpUserName,"SMTP_USER_NAME");
        setValueToBeSaved(smtpPassword,"SMTP_PASSWORD");

		// The audit comment records only that SMTP settings changed, never the values themselves.
		String comments = "SMTP CONFIGURATION CHANGED";
        SecurityAuditLog.info(SecurityAuditLog.SecurityAction.CONFIG_CHANGED, activeLocale(), activeSite(),
    						activeUser(),comments,clientIpAddress());


    }

    @Override
        public WOComponent errorPageToUse(CVException e) {
        // Save errors lead to the ConfigurationList page, with SMTPCONFIG_SAVE as the resource key
        // for the error.
        return super.handleExceptionAndReturnPage(pageWithName("ConfigurationList"),
                                                  "SMTPCONFIG_SAVE",
                                                  e, true);
    }

    public WOComponent revertToDefaultAction() {
        WOComponent nextPage = null;
        try {
            // The five keys are removed before the site configuration is saved and reloaded. A new
            // EmailConfig page is then created, and its constructor reads the resulting values.
            removeValueWithKey("ADMIN_EMAIL");
            removeValueWithKey("SMTP_HOST");
            removeValueWithKey("SMTP_USE_AUTHENTICATION");
            removeValueWithKey("SMTP_USER_NAME");
            removeValueWithKey("SMTP_PASSWORD");
            CVConfiguration siteConfig = super.cvSession().configurationManager().getSiteConfiguration();
            siteConfig.saveProperties();
            super.cvSession().configurationManager().reloadConfigurationForSite();
            nextPage = pageWithName("EmailConfig");
        } catch (Throwable thrownCondition) {
            // Any Throwable from removing, saving or reloading is wrapped and reported on the
            // ConfigurationList page under SMTPCONFIG_REVERT.
            CVDatabaseException e = new CVDatabaseException(thrownCondition);
            e.appendLogInfo("EmailConfig.revertToDefaultAction()");
            nextPage = super.handleExceptionAndReturnPage(pageWithName("ConfigurationList"),
                                                          "SMTPCONFIG_REVERT",
                                                          e, true);
        }
        return nextPage;
    }

    /**
     * Emits a showRow call whose argument matches useSmtpAuthentication, e.g. showRow(false); when
     * authentication is off.
     */
    public String javascriptString() {
        StringBuffer sb = new StringBuffer();
        if (useSmtpAuthentication) {
            sb.append("showRow(true);\n");
        } else {
            sb.append("showRow(false);\n");
        }
        return sb.toString();
    }

    @Override
        public WOComponent processForm(String actionChoice) {
        // Action names are compared case-insensitively after trimming. A null or unknown name
        // returns null.
        WOComponent nextPage = null;
        if (actionChoice != null) {
            if (actionChoice.trim().equalsIgnoreCase("saveAction")) {
                nextPage = saveAction();
            } else if (actionChoice.trim().equalsIgnoreCase("cancelAction")) {
                nextPage = cancelAction();
            } else if (actionChoice.trim().equalsIgnoreCase("overrideAction")) {
                nextPage = overrideAction();
            } else if (actionChoice.trim().equalsIgnoreCase("revertToDefaultAction")) {
                nextPage = revertToDefaultAction();
            } else if (actionChoice.trim().equalsIgnoreCase("testAction")) {
                nextPage = testAction();
            }
        }
        return nextPage;
    }

}
