/*
 * Backs admin pages that collect a new user's sign-up details and check them, keeping one public
 * flag per field error for the page to display. The constructor builds a password checker from the
 * session's configuration and active locale. Callers clear the flags with resetCommonValues and
 * then run isUserInfoValid, because the check only ever sets flags and never clears them. The
 * password messages and the channel name are read through the same checker and session.
 */
package com.renrevia.admin.design;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.im.util.OKPasswordSecurity;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.UserInformation;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.wrappers.IUserRegistration;
import com.webobjects.appserver.WOContext;

public class CommonSiteInfo extends AdminBasePage
{
	/**
	 * Not read or written by any method here, so it starts as null.
	 */
	protected UserInformation user = null;
	public boolean errorNameField; 
	public boolean firstNameError; 
	public boolean lastNameError;
	public boolean passwordError;
	public boolean retypeError;
	public boolean loginError;
	public boolean emailError; 
	public boolean pageError;
	public boolean domainError; 
	public ContentChannel currentChannel = null;
	/**
	 * Built once per page instance, so password rules and messages follow the locale that was
	 * active at construction.
	 */
	private OKPasswordSecurity passwordChecker;
	public CommonSiteInfo(WOContext context) {
        super(context);
        passwordChecker = new OKPasswordSecurity(cvSession().configurationManager(), cvSession().activeLocale());
    }
	public void resetCommonValues()
	{
		errorNameField = false; 
		firstNameError = false; 
		lastNameError = false;
		passwordError = false;
		retypeError = false;
		loginError = false;
		emailError = false; 
	}
	/**
	 * Returns true when any error flag is set, so true means the input failed.
	 */
	public boolean isUserInfoValid(IUserRegistration siteWrapper)
	{
		// A blank or null address fails, and so does one missing either "@" or "." anywhere;
		// "a.b@c" passes because both characters appear somewhere.
		if ((siteWrapper.userEmail() == null) || (siteWrapper.userEmail().trim().equals(""))||(siteWrapper.userEmail().indexOf("@") == -1)||(siteWrapper.userEmail().indexOf(".") == -1))
		{
			emailError = true;
		}
		if ((siteWrapper.userName() == null) || (siteWrapper.userName().trim().equals("")))
		{
			loginError = true;
		}
		// Unlike email and login, first and last names are not trimmed, so a value of one space
		// passes.
		if ((siteWrapper.userFirstName() == null) || (siteWrapper.userFirstName().equals("")))
		{
			firstNameError = true;
		}
		if ((siteWrapper.userLastName() == null) || (siteWrapper.userLastName().equals("")))
		{
			lastNameError = true;
		}

		String typedInpassword=siteWrapper.userPassword();
		boolean isValid =passwordChecker.isValidPassword(typedInpassword);
		if(!isValid)
			passwordError = true;
		// The retype is compared only when a password was typed; with a null password the retype
		// is ignored and only the checker decides.
		if((typedInpassword != null) && (!typedInpassword.equals(siteWrapper.userRetypedPassword())))
		{
			retypeError = true;
		}
		return(errorNameField || firstNameError || lastNameError || passwordError || retypeError || loginError || emailError);
	}
	/**
	 * Returns null when no channel is set; otherwise the name in the session's active locale.
	 */
	public String contentChannelName() {
		String name=null;
		if(currentChannel!=null)
			name=currentChannel.name(((CVSession)session()).activeLocale());
        return name;
    }
	public String getLocalizedMessageForInvalidPassword()
	{
		return passwordChecker.getLocalizedPasswordInvalidErrorMessage();
	}
	public String getLocalizedDynamicPasswordConfigurationMessage()
	{
		return passwordChecker.getLocalizedPasswordConfigurationMessageForDisplayHTML();
	}
}
