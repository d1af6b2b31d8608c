package com.renrevia.admin.user;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.admin.application.ApplicationHome;
import com.renrevia.admin.application.IWrappedBasePage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVSecurityException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.CVEncryption;
import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.im.util.OKPasswordSecurity;
import com.renrevia.model.utilities.logs.audit.UserActivityLog;
import com.renrevia.model.utilities.logs.security.SecurityAuditLog;
import com.renrevia.services.components.Message;
import com.renrevia.services.wrappers.EOBaseWrapper;
import com.renrevia.services.wrappers.UserXMLWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

import org.apache.log4j.Logger;

/**
 * Page that sets a user's password in four flows: changing one's own password (current password
 * required), an admin changing another user's password, replacing an expired password, and
 * resetting while unlocking an account. isExpiredPassword, unlockAccount and isMyAccount decide
 * both validation and where save and cancel go.
 */
public class UserChangePassword extends AdminBasePage implements IWrappedBasePage, INavigationForm
{
	
	public static Logger logger = Logger.getLogger(UserInfo.class);

	// User navigation form fields

	public boolean				showMainNav			= true;
	public boolean				isMyAccount			= false;

	public boolean				pageError			= false;
	public String				currentPassword		= null;
	public String				password			= null;
	public String				retypePassword		= null;

	public boolean				currentPasswordError;
	public boolean				passwordError;
	public boolean				retypeError;

	// EO Level Validation Error Flags
	public boolean				eoCurrentPasswordFieldFailed	= false;
	public boolean eoPasswordFieldFailed = false;
	public boolean eoRetypePasswordFieldFailed = false;

	public UserXMLWrapper		userXMLWrapper				= null;

	private boolean unlockAccount = false;
	private boolean isExpiredPassword = false; // set when the user must replace an expired password
	private WOComponent passwordResetNextPage = null; // page shown after a successful password reset
	private WOComponent passwordResetReturnPage = null; // page shown when a password reset is cancelled

	private OKPasswordSecurity passwordChecker = null;


	public UserChangePassword( WOContext context )
	{
		super( context );

		// Password rules and their localized messages come from the session's configuration and
		// active locale at construction time.
		this.passwordChecker = new OKPasswordSecurity(cvSession().configurationManager(), cvSession().activeLocale());
	}

	public String passwordErrorMessage()
	{
		String errorMessage = null;
		if( this.passwordError ) {
			errorMessage = this.passwordChecker.getLocalizedPasswordInvalidErrorMessage();
		}

		return errorMessage;
	}
	
	public String retypedPasswordErrorMessage()
	{
		String errorMessage = null;
		// A blank retype gets the "not re-entered" message and anything else gets the mismatch
		// message. Only shown when retypeError is set.
		if( StringUtils.hasNoValue( this.retypePassword ) ) {
			errorMessage = this.getLocalizedResource("USERINFO_NO_REENTEREDPASSWORD_MSG");
		} else {
			errorMessage = this.getLocalizedResource("SITE_WIDE_PASSWORDMISMATCH_ERROR");
		}

		return errorMessage;
	}
	
	public String currentPasswordErrorMessage()
	{
		String errorMessage = null;

		if( StringUtils.hasNoValue(this.currentPassword) ) {
			//The user did not enter a value
			errorMessage = this.getLocalizedResource("USER_CHANGE_PASSWORD_NO_CURRENT_MSG");
		} else {
			//The user did not enter the correct value
			errorMessage = this.getLocalizedResource("USER_CHANGE_PASSWORD_INVALID_CURRENT_MSG");
		}

		return errorMessage;
	}


	public void setRetypedPasswordErrorMessage( String errorMsg )
	{
	}

	public void setCurrentPasswordErrorMessage( String errorMsg )
	{

	}
	
	@Override
	public void useWrapper( EOBaseWrapper wrapperToUse )
	{
		// Wrappers of any other type are ignored, so userXMLWrapper keeps its previous value,
		// which may still be null.
		if( wrapperToUse instanceof UserXMLWrapper ) {
			this.userXMLWrapper = (UserXMLWrapper) wrapperToUse;
		}
	}

	public WOComponent processForm( String actionChoice )
	{
		WOComponent nextPage = null;

		if( (actionChoice != null) ) {
			// Actions match case-insensitively after trimming. A null or unknown action returns
			// null, so the current page is shown again.
			if( actionChoice.trim().toUpperCase().equals("SAVECHANGES") ) {
				nextPage = saveChanges();
			}
			else if( actionChoice.trim().toUpperCase().equals("CANCELCHANGES") ) {
				nextPage = cancelChanges();
			}
		}
		return nextPage;
	}
	
	public WOComponent saveChanges()
	{

		WOComponent nextPage = null;
		try {
			// Nothing is written unless validation passes. On failure nextPage stays null and the
			// page redisplays with its error flags set.
			if( isValid() ) {

				this.userXMLWrapper.setPassword( this.password.trim() );
				this.userXMLWrapper.doPassword();

				// If we are unlocking the account we also need to update the
				// users status and reset the new User token
				if( this.unlockAccount ) {
					// "Y" is the status code that UserFind lists as active.
					this.userXMLWrapper.setStatus( "Y" );
					this.userXMLWrapper.doStatus();
					this.userXMLWrapper.resetURLToken();
				}

				// One commit covers the password and, when unlocking, the status and token
				// together. Audit entries are written only after this commit succeeds.
				super.defaultEditingContext().saveChanges();

				// Log the password change for audit purposes
				UserActivityLog.logUpdateUser( this.userXMLWrapper.user() );
				String userType = this.userXMLWrapper.user().isAdminUser() ? "CONSOLE" : "WEB";
				String comments = "USER MODIFIED " + userType + " USER USERGUID=" + this.userXMLWrapper.user().guid();
				SecurityAuditLog.info( SecurityAuditLog.SecurityAction.USER_MODIFIED, super.activeLocale(), super.activeSite(), super.activeUser(), comments, super.clientIpAddress() );

				//If this is an expired password, we want to go on to the next page after the password is reset
				if( this.isExpiredPassword ) {
					nextPage = this.passwordResetNextPage;
				}
				// if we are unlocking the account lets not show the preview page
				// but go on to the password reset next page.
				else if( !this.unlockAccount ) {
					if( this.isMyAccount ) {
						nextPage = pageWithName( com.renrevia.admin.application.ApplicationHome.class );
					} else {
						nextPage = pageWithName( com.renrevia.admin.user.UserPreview.class );
						((UserPreview) nextPage).useWrapper( this.userXMLWrapper );
					}
				} else {
					comments = "USER PASSWORD RESET AND USER UNLOCKED " + userType + " USER USERGUID=" + this.userXMLWrapper.user().guid();
					SecurityAuditLog.info( SecurityAuditLog.SecurityAction.USER_UNLOCKED, super.activeLocale(), super.activeSite(), super.activeUser(), comments, super.clientIpAddress() );
					nextPage = this.passwordResetNextPage;
				}

			}

		} catch (CVDatabaseException cvdbe) {

			// Reverting discards the pending password and status edits so a later save on the
			// shared editing context does not commit them.
			super.defaultEditingContext().revert();//Clear the object
			logger.error(cvdbe, cvdbe);

			nextPage = pageWithName(Message.class);
			if (this.isMyAccount) {
				// Link back to 'ApplicationHome'
				((Message) nextPage).useHyperlinkData(hyperlinkText(), "ApplicationHome");
			} else {
				// Link back to 'UserHome'
				((Message) nextPage).useHyperlinkData(hyperlinkText(), "UserHome");
			}
			((Message) nextPage).useTitle(super.userErrorMessageTitle());
			((Message) nextPage).useMessage(super.userErrorMessage());
		}

		return nextPage;

	}

	public boolean isValid() throws CVDatabaseException
	 {
		// All flags are cleared first so errors from an earlier submission do not linger on the
		// page.
		this.passwordError = false;
		this.retypeError = false;
		this.pageError = false;
		this.currentPasswordError = false;

		// Unlocking an account that is neither locked nor imported is
		// treated as a change to one's own account
		if( this.unlockAccount && (!this.userXMLWrapper.user().isAccountLocked()) && (!this.userXMLWrapper.user().isAccountImported()) ) {
			this.unlockAccount = false;
			this.isMyAccount = true;
		}
		// Check for Current Passwords only in case of your changing your own
		// account
		if( this.isMyAccount ) {
			try {
				//Compare the entered password with the one stored for the user.
				this.currentPasswordError = StringUtils.hasNoValue( this.currentPassword ) ||
						!CVEncryption.validatePassword(this.currentPassword.trim(), this.userXMLWrapper.user().password()) ||
						this.eoCurrentPasswordFieldFailed;
			} catch (CVSecurityException e) {
				// Validation fails here without setting any error flag, so the page redisplays
				// with no field message.
				logger.error(e, e);
				return false;
			}
		}

		// The EO-level failure flags are ORed in, so they block the save even when these checks
		// pass.
		this.passwordError = !this.passwordChecker.isValidPassword(this.password,this.userXMLWrapper.user()) || this.eoPasswordFieldFailed;
		// A null password gives no retype error; the password checker decides on it alone.
		this.retypeError = (this.password != null && !this.password.equals( this.retypePassword ) ) ||
				this.eoRetypePasswordFieldFailed;
		this.pageError = this.currentPasswordError || this.passwordError || this.retypeError;

		return !this.pageError;
	}
	
	public String hyperlinkText()
	{
		return super.cvSession().getLocalizedResource("USERINFO_HYPERLINKTEXTFORERRORPAGE");
	}

	public String passwordMaxLength()
	{
		// Maximum length of 20, returned as a string for the template binding.
		return String.valueOf( 20 );
	}

	public String getLocalizedDynamicPasswordConfigurationMessage()
	{
		return this.passwordChecker.getLocalizedPasswordConfigurationMessageForDisplayHTML();
	}

	public WOComponent cancelChanges()
	{
		WOComponent nextPage = null;
		// The unlock and expired flows return to the page supplied by the caller, which is null
		// unless it was set.
		if( this.unlockAccount || this.isExpiredPassword ) {
			nextPage = this.passwordResetReturnPage;
		} else if( this.isMyAccount && !this.unlockAccount ) {
			nextPage = pageWithName( com.renrevia.admin.application.ApplicationHome.class );
		} else if( !this.unlockAccount ) {
			nextPage = pageWithName( com.renrevia.admin.user.UserPreview.class );
			((UserPreview) nextPage).useWrapper( this.userXMLWrapper );
		}

		return nextPage;
	}

	// Setter methods for page specific variables

	public void useMyAccount( boolean value )
	{
		this.isMyAccount = value;
	}

	public void setUnlockAccount( boolean unlockAccount )
	{
		this.unlockAccount = unlockAccount;
	}

	public void setPasswordResetNextPage( WOComponent passwordResetNextPage )
	{
		this.passwordResetNextPage = passwordResetNextPage;
	}

	public void setPasswordResetReturnPage( WOComponent passwordResetReturnPage )
	{
		this.passwordResetReturnPage = passwordResetReturnPage;
	}

	public boolean isExpiredPassword()
	{
		return isExpiredPassword;
	}

	public void setExpiredPassword( boolean isExpiredPassword )
	{
		this.isExpiredPassword = isExpiredPassword;
	}

}
