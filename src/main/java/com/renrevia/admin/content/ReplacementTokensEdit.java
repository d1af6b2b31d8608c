package com.renrevia.admin.content;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.admin.application.IWrappedBasePage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.EOFactory;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.ReplacementTokens;
import com.renrevia.services.wrappers.ContentWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

/**
 * <b>Usage:</b> <br/>
 * This WOComponent is used to add or edit a replacement token
 */
public class ReplacementTokensEdit extends AdminHoverListPage implements
		INavigationForm {

	private static final long serialVersionUID = -7929340169021631558L;
    /**
     *  Boolean variable indicates whether the 'Token' is new or the one to be edited
     *  true indicates a new token, false indicates the token to edit
     */
	public boolean isNewToken = true;
	/**
     * variable indicates whether name field has error or not 
     */
	public boolean errorNameField = false;
	/**
     * variable indicates whether replacement text field has error or not 
     */	
	public boolean errorReplacementTextField = false;
	/**
     * Name of token 
     */
	private String tokenName;
	/**
     * Holds the token name error message set during validation 
     */
	private String nameErrorMessage;
	/**
     * Replacement text of component 
     */
	protected String replacementText;
	/**
     * Flag to show the error occured or not 
     */
	public boolean pageError;
	/**
     * holds the token object that is about to modify 
     */
	private ReplacementTokens tokenToEdit;
	
	private ReplacementTokens token;
	private WOComponent previousPage = null;
	public String replacementTextErrorMessage = "";
	
	private LookupCode _htmlAreaType = null;
	private static final String HTMLLEVEL = "LEVEL_3";
	private ContentWrapper contentWrapper = null;
	private ReplacemenTokenType replacemenTokenType;
	
	private boolean esapiError = false;
	/**
	 * Holds the preview locale
	 */
	private Locale previewLocale;
	
	/**
	 * Constructs the ReplacementTokensEdit component
	 * @param context {@link WOContext}
	 */
	public ReplacementTokensEdit(WOContext context) {
		super(context);
		replacemenTokenType=new ReplacemenTokenType();
		previewLocale=activeLocale();
	}
	/**
	 * Returns the preview locale
	 * @return {@link Locale}
	 */
	public Locale getPreviewLocale() {
		return previewLocale;
	}
	/**
	 * Sets the preview locale
	 * @param previewLocale {@link Locale}
	 * @return void
	 */
	public void setPreviewLocale(Locale previewLocale) {
		this.previewLocale = previewLocale;
	}
	
	/**
	 * Returns esapi error
	 * @return boolean
	 */
	public boolean isEsapiError() {
		return esapiError;
	}
	
	/**
	 * Sets the esapi error
	 * @param esapiError boolean
	 * @return void
	 */
	public void setEsapiError(boolean esapiError) {
		this.esapiError = esapiError;
	}
 	/**
 	 * Returns the token name
 	 * @return String
 	 */
	public String getTokenName()
	{
		return formatTokenNameForDisplay(tokenName);
	}
	/**
	 * Sets the token name
	 * @param newTokenName String
	 * @return void
	 */
	public void setTokenName(String newTokenName)
	{
		tokenName = newTokenName;
	}
	
	/**
	 * Gets the name error message
	 * @return String 
	 */
	public String getNameErrorMessage()
	{
		return nameErrorMessage;
	}
	
	/**
	 * sets the name error message
	 * @param newNameErrorMessage
	 * @return void
	 */
	public void setNameErrorMessage(String newNameErrorMessage)
	{
		nameErrorMessage = newNameErrorMessage;
	}
	
	/**
	 * Returns the {@link ReplacemenTokenType}
	 * @return {@link ReplacemenTokenType} 
	 */
	public ReplacemenTokenType getReplacemenTokenType() {
		return replacemenTokenType;
	}
	/**
	 * Sets the {@link ReplacemenTokenType}
	 * @param replacemenTokenType
	 * @return void
	 */
	public void setReplacemenTokenType(ReplacemenTokenType replacemenTokenType) {
		this.replacemenTokenType = replacemenTokenType;
	}
	
	/**
	 * Sets the ReplacementTokens object to this page object
	 * @param newToken {@link ReplacementTokens}
	 * @return void
	 */
	public void setTokenToEdit(ReplacementTokens newToken)
	{
		tokenToEdit = newToken;
		// Stored names carry a locale suffix ("NAME.LOCALECODE"), so only the part before the
		// first dot is kept for editing.
		tokenName = formatTokenNameForDisplay(newToken.tokenName());
		try {
			// Prefers the preview locale and falls back to the active locale only when none is
			// set. On any failure the text is emptied but the token type keeps its previous value.
			if(previewLocale!=null)
			{
				replacementText = newToken.replacementText(previewLocale);
				replacemenTokenType.setTokenType(newToken.tokenType(previewLocale));
			}
			else
			{
				replacementText = newToken.replacementText(activeLocale());
				replacemenTokenType.setTokenType(newToken.tokenType(activeLocale()));
			}	
			replacemenTokenType.setTokenText(replacementText);

		} catch (Exception e) {
			replacementText = "";
			logger.error(e,e);
		}
	}
	/**
	 * Formats the token name
	 * @param name String
	 * @return String
	 */
	public String formatTokenNameForDisplay(String name)
	{
		// Cuts at the first dot, so "FOO.EN" gives "FOO". A name without a dot, an empty name or
		// null is returned unchanged. hasIllegalCharacters rejects dots, so a saved name never
		// holds one before its suffix.
		String returnVal = name;
		if( (name != null) && (name.length() > 0) && (name.indexOf('.') > -1) )
		{
			returnVal = name.substring(0,name.indexOf('.'));
		}
		return returnVal;
	}
	
    /**
     * Saves the new or edited token to the database
     * @return void
     */
    private void saveAction()
    {
        // A new token is inserted into the session editing context before its fields are set, so
        // one saveChanges call writes both the insert and the fields.
        EOEditingContext ec = cvSession().defaultEditingContext();
        try
        {
            if (isNewToken)
            {
                token = new ReplacementTokens();
                ec.insertObject(token);
                token.setSiteID(activeSite().guid());
                token.setLocaleID(activeLocale().guid());
                token.setLocale(activeLocale());
            }
            else
            {
                token = tokenToEdit;
            }
            // Because of the leading !isNewToken, this branch runs only for an existing token with
            // a preview locale set. New tokens always take the active locale.
            if (!isNewToken && (isNewToken || previewLocale != null))  {
            	// The trimmed name gets the locale suffix, and the whole result is upper-cased.
            	// For example, " Foo" with locale code "en" becomes "FOO.EN".
            	tokenName=tokenName.trim().concat('.' + previewLocale.localeCode()).toUpperCase();
                token.setReplacementText(previewLocale, replacemenTokenType.tokenText(),replacemenTokenType.tokenType());
             }  
            else   {
            	tokenName=tokenName.trim().concat('.' + activeLocale().localeCode()).toUpperCase();
                token.setReplacementText(activeLocale(), replacemenTokenType.tokenText(),replacemenTokenType.tokenType());
            }  
            token.setTokenName(tokenName);
            token.setLastModifiedBy(activeUser().fullName());
            ec.saveChanges();
        }
        catch (Exception e)
        {
            // Failures are logged, the pending changes are reverted and the error is passed on,
            // so saveChanges does not go on to savePage.
            logger.error(e,e);
            ec.revert();
            throw new RuntimeException(e);
        }
    }
    /**
     * Validates the fields.. <br/>
     * It will validate tokenName and replacement text fields. 
     * @return boolean
     */
	public boolean isValid()
	{
		// All error flags are reset first, so errors from an earlier submit never stay visible.
		boolean result = true;
		errorNameField = false;
		errorReplacementTextField = false;
		pageError=false;
		 // The text is read from the token type holder, not from the bound field, because that
		 // holder is what saveAction writes.
		 replacementText = replacemenTokenType.tokenText();
		// The three name checks exclude each other, so only one name error is reported. The text
		// check below always runs, so a name error and a text error can appear together.
		if( (tokenName == null) || (tokenName.trim().length() <= 0) )
		{
			errorNameField = true;
			pageError = true;
			nameErrorMessage = super.getLocalizedResource("REPLACEMENTTOKENS_NONAME_ERROR"); 
			result = false;
		}
		else if(hasIllegalCharacters(tokenName.trim()))
		{
			errorNameField = true;
			pageError = true;
			nameErrorMessage = super.getLocalizedResource("REPLACEMENTTOKENS_ILLEGAL_CHAR_ERROR");
			result = false;
		}
		else if (isNewToken)
		{
		    // The lookup uses the upper-cased name, because stored names are upper-cased when they
		    // are saved.
		    NSArray victims = tokenForName(tokenName.toUpperCase().trim());
	        if( (victims != null) && (victims.count() > 0) )
	        {
	            errorNameField = true;
				pageError = true;
				// The first matching row supplies the locale that is named in the duplicate
				// message.
				NSDictionary dic=(NSDictionary) victims.objectAtIndex(0);
				Locale locale=null;
				try {
					EOEditingContext ec = EOFactory.actionEditingContext();
					locale=Locale.localeForLocaleCode(ec, (String) dic.valueForKey("LOCALEID"));
				} catch (Exception e) {
					logger.error(e, e);					
				}
				nameErrorMessage = super.getLocalizedResourceWithReplacementText("REPLACEMENTTOKENS_DUPLICATENAME_ERROR",locale != null ? locale.localeNameString() : ""); 
				result = false;
	        }			
		}
		if( (replacementText == null) || (replacementText.trim().length() <= 0) )
		{
			errorReplacementTextField = true;
			pageError = true;
			replacementTextErrorMessage = super.getLocalizedResource("REPLACEMENTTOKENS_RT_ERROR");
			result = false;
		}
		return result;
	}
	/**
	 * Returns whether the token is  not new or new 
	 * @return boolean
	 */
	public boolean isNotNewToken()
	{
		return !isNewToken;
	}

    /**
     * Returns the html area type from the <i>LookupCode</i>
     * @return {@link LookupCode}
     */
    public LookupCode htmlAreaType(){
        // The lookup is cached after the first success. If it fails, the field stays null and the
        // lookup is tried again on the next call.
        if(this._htmlAreaType == null){
            try{
                this._htmlAreaType = LookupCode.lookupCodeForSystemValue(super.defaultEditingContext(), "HTMLAREA_LEVEL", HTMLLEVEL);
            } catch (CVDatabaseException e) {
                super.logException(e);
            }
        }
        return _htmlAreaType;       
    }
    
	/**
	 * Checks for validity of tokenName
	 * @param tokenName String
	 * @return boolean
	 * */
	public boolean hasIllegalCharacters(String tokenName) {
		boolean result = false;
		// Only letters, digits and '_' are allowed, and Unicode letters count as letters. An empty
		// string has no characters to check, so it returns false.
		StringCharacterIterator iterator = new StringCharacterIterator(tokenName);
		char character = iterator.current();
		while (character != CharacterIterator.DONE) {
			if (!((Character.isLetterOrDigit(character)) || (Character.valueOf('_').equals(character)))) {
				result = true;
				break;
			}
			character = iterator.next();
		}
		return result;
	}
	
	/**
	 * Return tokens for the name
	 * @param name  String
	 * @return NSArray
	 */
	public NSArray tokenForName(String name) {
            NSArray tokens = null;
            try
            {
                 StringBuilder sql = new StringBuilder();
                 sql.append("SELECT * FROM REPLACEMENTTOKENS RT WHERE RT.SITEID = '");
                 sql.append(activeSite().guid());
                 sql.append("' and RT.TOKENNAME LIKE '");
                 sql.append(name.replace("_", "\\_"));
                 // The pattern "NAME.%" matches this name in every locale of the active site.
                 sql.append(".%' ESCAPE '\\'");
                 // Returns null if the query fails. isValid then treats the name as free.
                 tokens = EOUtilities.rawRowsForSQL(cvSession().defaultEditingContext(), AbstractEO.modelName(), sql.toString(), null); 
            }
            catch (Exception e)
            {
                logger.error(e,e);
            }
            return tokens;
	}
	
	/**
	 * Validates and saves the changes, then returns the next page
	 * @return WOComponent
	 */
	public WOComponent saveChanges() {
		// Returns null when validation fails, and the page error flags carry the messages.
		WOComponent nextPage = null;

		if ( isValid() )
		{
			try {
				saveAction();
				nextPage = savePage();
			} catch (Exception e) {
				logger.error(e, e);
			}

			return nextPage;
		}
		else
			return nextPage;
	}
	
	/**
	 * Returns the content review page when a {@link ContentWrapper} is set,
	 * otherwise the token preview page
	 * @return WOComponent
	 */
	public WOComponent savePage() {
		
			WOComponent nextPage = null;
			
			if (contentWrapper != null)
			{
				// With a content wrapper, the next page is the content review. If the scan throws,
				// the plain token preview is shown instead.
				nextPage = pageWithName("ContentReview");
				try {
					((IWrappedBasePage)nextPage).useWrapper(contentWrapper);
					((ContentReview)nextPage).doScan();
				
				} catch (CVDatabaseException e) {
					nextPage = pageWithName("PreviewToken");
					((PreviewToken)nextPage).tokenToPreview = token;
				}
				
			}
			else
			{
					nextPage = pageWithName("PreviewToken");
                    ((PreviewToken)nextPage).setSelectedLocale(getPreviewLocale());
					((PreviewToken)nextPage).tokenToPreview = token;
			}
			return nextPage;
	}

	/**
	 * Sets the previous page to it's local object
	 * @param retPage WOComponent
	 * @return void
	 */
	public void setPreviousPage(WOComponent retPage) {
		previousPage=retPage;
		}
	
	/**
	 * Sets the contentwrapper to local object
	 * @param cw {@link ContentWrapper}
	 * @return void
	 */
	public void setContentWrapper(ContentWrapper cw) {
		contentWrapper = cw;
	}

	/**
	 * Reverts to previous page
	 * @return WOComponent
	 */
	public WOComponent cancelChanges()
	{
		return previousPage;
	}

	/**
	 * Returns the replacement text
	 * @return string
	 */
	public String getReplacementText() {
		return replacementText;
	}

	/**
	 * Sets the local object <i>replacementText</i> field
	 * @param newReplacementText string
	 * @return void
	 */
	public void setReplacementText(String newReplacementText) {
		replacementText = newReplacementText;
	}
	
    /**
     * Process the actions to be performed
     * @param actionChoice string String containing the action choice
     * @return WOComponent
     */
    public WOComponent processForm(String actionChoice)
    {
        WOComponent ret = null;
        if (actionChoice != null)
        {
            if (actionChoice.equalsIgnoreCase("saveChanges"))
            {
                ret = saveChanges();
            }
            else if (actionChoice.equalsIgnoreCase("cancelChanges"))
            {
                ret = cancelChanges();
            }
            else if (actionChoice.equalsIgnoreCase("textfieldmode"))
            {
                // "1" selects plain text mode and "0" selects rich text mode.
                ret = changeTokenType("1");
            }
            else if(actionChoice.equalsIgnoreCase("richtextmode"))
            {
                ret = changeTokenType("0");
            }
        }
        return ret;
    }
    /**
     * Changes the token type 
     * @param tokenType
     * @return {@link WOComponent}
     */
    private WOComponent changeTokenType(String tokenType)
    {
        WOComponent nextPage = null;
        if(tokenType != null)
        {
            // Error flags are cleared so that errors from the other mode are not shown after a
            // switch.
            pageError = false;
            errorNameField = false;
            errorReplacementTextField = false;
            replacemenTokenType.switchTokenType(tokenType);
            // Returning this page keeps the user on the form with the entered values.
            nextPage = this;
        }
        return nextPage;
        
    }
    /**
     * Gets the text field html class name based on the activeLocale
     * @return String
     */
    public String getTextFieldClass() {
        return replacemenTokenType.getTextFieldClass(activeLocale());
    }
    /**
     * Returns the warning message
     * @return String
     */
    public String getTokenTypeWarningMessage(){
        final String key = "REPLACEMENT_TOKENS_WARNING_MESSAGE";
        return getLocalizedResource(key);
    }
    public String getRichTextTokenInputFieldName(){
        return "richTextTokenText";
    }
    public String getRichTextTokenInputFieldId(){
        return "wysiwygfieldid";
    }
}
