/*
 * Carries the SMTP server, authentication flag, credentials and admin sender address as public
 * fields. The constructor copies all five arguments as given. Without it, the fields start as
 * empty strings and false.
 */
package com.renrevia.admin.data;

/**
 * MergeDataThreadResourceWrapper
 * Holds the mail settings handed from the session to a data thread.
 */
public class MergeDataThreadResourceWrapper {
	public String smtpServer = "";
	public boolean useSmtpAuthentication = false;
	public String smtpUserName = "";
	public String smtpPassword = "";
	public String adminEmail = "";
    
    public MergeDataThreadResourceWrapper(String smtpServer, boolean useSmtpAuthentication, String smtpUserName, String smtpPassword, String adminEmail ) {
        
        this.smtpServer = smtpServer;
        this.useSmtpAuthentication = useSmtpAuthentication;
        this.smtpUserName = smtpUserName;
        this.smtpPassword = smtpPassword;
        this.adminEmail = adminEmail;
    }
    
}
