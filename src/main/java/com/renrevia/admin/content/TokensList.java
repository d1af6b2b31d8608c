package com.renrevia.admin.content;

import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.model.Locale;
import com.renrevia.model.ReplacementTokens;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

/**
 * TokensList
 * 
 * Class used to display and manage the list of tokens
 */
public class TokensList extends TokensListUtil implements INavigationForm {
	private WOContext context = null;
	
	/**
	 * TokensList()
	 * Constructor for tokens list   
	 */
	public TokensList(WOContext context) {
		super(context);		
		this.context = context;
		// Set before fetchTokens so the first fetch shows 15 tokens per page. The locale is also
		// resolved first so the fetch uses it.
		tokensToDisplayPerPage = 15;
		resolveLocale();
		fetchTokens(ReplacementTokens.SortBy.TOKENNAME);
		
	}
	
	private void resolveLocale() {
		try {
			if(selectedLocale == null) {
				// The whole query string is used as a locale code. An unknown code falls back to
				// the active locale. With no query string, selectedLocale stays null. Any error is
				// only logged.
				String queryString = context.request().queryString();
				if(queryString != null && queryString.length() > 0) {
					selectedLocale = Locale.determineLocaleForCode(this.defaultEditingContext(), queryString);
					if(selectedLocale == null)
						selectedLocale = activeLocale();
				}
			}
		}
		catch(Exception e) {
			logger.error(e,e);
		}
	}
	
	
	/** 
     * processForm()
     * Method where form is processed. Use the action choice to determine
     * the action to be invoked.
     *
     * @param  actionChoice
     * @return WOComponent
     */
    public WOComponent processForm(String actionChoice){
        WOComponent ret = null;

        if(actionChoice != null) {
              // Only filterAction is handled; every other choice returns null.
              if(actionChoice.trim().equalsIgnoreCase("filterAction"))
                  ret = this.filterAction();
        }

        return ret;
    }

}
