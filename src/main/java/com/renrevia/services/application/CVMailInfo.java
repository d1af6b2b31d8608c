package com.renrevia.services.application;

import com.webobjects.foundation.NSArray;

/**
 * The SMTP settings and the content of a mail, for CVMail.
 */
public class CVMailInfo {

	public String host = null;
	public boolean useAuth = false;
	public String userName = null;
	public String authPass = null;

	public String from = null;
	/** The addresses (Strings) the mail is sent to. */
	public NSArray tos = null;
	public String subject = null;
	public String textContent = null;
}
