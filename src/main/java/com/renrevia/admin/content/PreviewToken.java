/*
 * Backs an admin page that previews one replacement token in one locale and leads from it to
 * editing, translating or the token list. Name, replacement text, modified date and locale
 * description are read for selectedLocale, falling back to activeLocale when none is selected.
 * aLocale, set from outside, is the locale that showTranslate and translateAction check for an
 * existing translation, and localeList offers the site locales other than the current one.
 * tokenToPreview must be set before the page renders, since most getters dereference it without a
 * null check.
 */
package com.renrevia.admin.content;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.Locale;
import com.renrevia.model.ReplacementTokens;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

public class PreviewToken extends AdminHoverListPage implements INavigationForm {
  public ReplacementTokens    tokenToPreview = null;
  private NSArray             _localeList   = null;
  public Locale               aLocale;
  private Locale              selectedLocale;

  public PreviewToken( WOContext context ) {
    super( context );
  }

  public Locale getSelectedLocale() {
    return this.selectedLocale;
  }

  public void setSelectedLocale( Locale selectedLocale ) {
    this.selectedLocale = selectedLocale;
  }
  /**
   * Shows only the part of the stored name before the first dot.
   */
  public String getTokenName() {
    return formatTokenNameForDisplay(tokenToPreview.tokenName());
  }

  /**
   * A failing lookup is logged and shown as an empty string, so one bad locale does not break the
   * page.
   */
  public String getReplacementText() {
    String replacementText = "";
    try {
      if ( selectedLocale != null ) {
        replacementText = tokenToPreview.replacementText(selectedLocale);
      }
      else {
        replacementText = tokenToPreview.replacementText(activeLocale());
      }
    }
    catch( Exception e ) {
      replacementText = "";
      logger.error(e, e);
    }
    return replacementText;
  }

  public String getLastModifiedBy() {
    return tokenToPreview.lastModifiedBy();
  }


  public WOComponent cancelAction() {
    // Goes back to the token list for the same locale, fetched again sorted by token name with
    // isAscending set to false.
    WOComponent backToTokenList = this.pageWithName( "ReplacementTokensList" );
	((ReplacementTokensList)backToTokenList).selectedLocale = getSelectedLocale();
	((ReplacementTokensList)backToTokenList).isAscending    = false;
	((ReplacementTokensList)backToTokenList).fetchTokens( ReplacementTokens.SortBy.TOKENNAME );
    return backToTokenList;
  }

  public boolean showLocalizeButton(){
    return canModifyTokens();
  }


   /**
    * True when aLocale has no replacement text, null or empty, and also when the lookup throws,
    * because the catch leaves the text empty.
    */
   public boolean showTranslate() {

        String replacementText = "";

        try
         {

          replacementText = tokenToPreview.replacementText(aLocale);


       } catch(Exception e) {
         replacementText ="";
         logger.error(e, e);

       }

        return (replacementText == null || replacementText.length() == 0 );
     }

   public String formatTokenNameForDisplay (String name ) {
      String returnVal = null;

      if ( name != null && name.length() > 0  ) {
        if (name.indexOf('.') > -1 ) {
           returnVal = name.substring(0, name.indexOf('.'));
        }
      }

      return returnVal;
    }


    /**
     * Built once and cached. It drops the selected locale, or the active one when none is
     * selected, so only the other locales are listed. If building fails, the error is logged, the
     * cache stays null, this call returns null and the next call tries again.
     */
    public NSArray localeList() {
		if (_localeList == null){
			try{
                NSMutableArray siteLocaleList = new NSMutableArray(super.activeSite().availableLocales());
			if(selectedLocale != null ) {
				siteLocaleList.removeObject(selectedLocale);
			}else {
				siteLocaleList.removeObject(this.activeLocale());
			}

			_localeList = siteLocaleList;
			} catch (Throwable exception) {
				ExceptionLogWriter.logException(exception,"ContentHostoryList.localeList() ");
			}
		}
		return _localeList;

	}


  /**
   * Prepares the TranslateTokens page to translate tokenToPreview into aLocale. isNewToken follows
   * showTranslate, so a locale without text starts a new translation. Any Throwable is logged and
   * the action then returns null.
   */
  public WOComponent translateAction() {
         WOComponent nextPage= null;
         try
         {
           nextPage = this.pageWithName( "TranslateTokens" );
           ((TranslateTokens)nextPage).setRetPage(this);
           ((TranslateTokens)nextPage).token = tokenToPreview;

           if((tokenToPreview != null)&(tokenToPreview.locale() != null))
              {
                ((TranslateTokens)nextPage).tokenLocaleDesc = tokenToPreview.locale().localeDesc();
              }
              if(aLocale != null)
              {
                 ((TranslateTokens)nextPage).tokenToTranslateLocaleDesc = aLocale.localeDesc();
              }

              ((TranslateTokens)nextPage).translateLocale = aLocale;
              if(showTranslate()) {

                  ((TranslateTokens)nextPage).isNewToken = true;
              } else {

                 ((TranslateTokens)nextPage).isNewToken = false;
              }
                ((TranslateTokens)nextPage).setTokenToEdit();
                ((TranslateTokens)nextPage).prevPage = this;
       }catch(Throwable t)
       { nextPage = null; ExceptionLogWriter.logException(t, "PreviewToken.translateAction()");
       }


       return nextPage;

     }



  /**
   * Opens the edit page for this existing token, previewing in selectedLocale, which may be null,
   * with this page registered as its previous page.
   */
  public WOComponent editToken() {
    ReplacementTokensEdit editPage = ( ( ReplacementTokensEdit ) this.pageWithName( "ReplacementTokensEdit" ) );

    editPage.setPreviewLocale( getSelectedLocale() );

    editPage.isNewToken = false;   // editing, not adding

    editPage.setTokenToEdit( tokenToPreview );

    editPage.setPreviousPage( this );

    return editPage;
  }


  /**
   * Matches the action name without regard to case; a null or unknown name yields null.
   */
  public WOComponent processForm(String actionChoice) {
    WOComponent ret = null;

    if (actionChoice != null) {

        if (actionChoice.equalsIgnoreCase("editToken")) {
            ret = editToken();
        }
        else if (actionChoice.equalsIgnoreCase("cancelAction")) {
            ret = cancelAction();
        }
    }

    return ret;
  }


  @Override
  public boolean canModifyTokens() {
    return super.canModifyTokens();
  }


  /**
   * Rich text means the token's type for selectedLocale is "0", the rule ReplacemenTokenType
   * applies.
   */
  public boolean isRichTextToken()
  {
    return ReplacemenTokenType.isRichTextToken(tokenToPreview.tokenType( selectedLocale ) );
  }

  public NSTimestamp getModifiedDate()
  {
    if(selectedLocale != null)
    {
        return tokenToPreview.getLocalizedTokenDateModified( selectedLocale );
    }
    else
    {
        return tokenToPreview.getLocalizedTokenDateModified( activeLocale() );
    }
  }

    public String getTokenLocaleDesc()
    {
        if ( selectedLocale != null )
        {
            return selectedLocale.localeDesc();
        }
        else
        {
            return activeLocale().localeDesc();
        }
    }

}
