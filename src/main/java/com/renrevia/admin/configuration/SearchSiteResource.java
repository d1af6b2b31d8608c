/*
 * Turns the search form into two qualifier-style filter strings, each a case-insensitive contains
 * pattern. One tests the entered key against searchString and the other tests the entered value
 * against name. Both go, with the chosen locale, to a ListSiteResource page, and processForm
 * routes the form's action name to that search.
 */
package com.renrevia.admin.configuration;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.model.Locale;
import com.renrevia.services.application.CVSession;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

/**
 * Search form for site resources; builds the key and value filters and hands them
 * to the ListSiteResource page.
 */
public class SearchSiteResource extends AdminBasePage implements INavigationForm{
    
    /**
     * Empty input yields a pattern of two wildcards, which matches everything; null falls back to
     * a single wildcard.
     */
    public String searchString = "";
    public Locale  selectedLocale = null;
    public Locale  aLocale   = null;
    public String searchValue = "";

    public SearchSiteResource(WOContext context) {
        super(context);
    }

    /**
     * @return no selection localized string
     */
    public String noSelectionString() {
        return ((CVSession) session()).getLocalizedResource("SITE_WIDE_LOCALE_NO_SELECTION");
    }    
    
    public ListSiteResource searchStringAction(){
        ListSiteResource nextPage = (ListSiteResource)pageWithName("ListSiteResource");   
        
        StringBuffer sbKeySearch = new StringBuffer();        
        // Input is escaped before it goes inside the double-quoted literal, so a"b becomes
        // (searchString caseInsensitiveLike "*a\"b*").
        if(searchString!=null){ 
            sbKeySearch.append("(searchString caseInsensitiveLike \"*"+quotedLiteral(searchString)+"*\")");
        }else{ sbKeySearch.append("(searchString caseInsensitiveLike \"*\")"); } 
        StringBuffer sbValueSearch = new StringBuffer();        
        if(searchValue!=null){ 
            sbValueSearch.append("(name caseInsensitiveLike \"*"+quotedLiteral(searchValue)+"*\")");
        }else{ sbValueSearch.append("(name caseInsensitiveLike \"*\")"); } 
        nextPage.setFilter(sbKeySearch.toString(),sbValueSearch.toString(),selectedLocale);
        return nextPage;        
    }    
    
    /**
     * Puts a backslash before each backslash, double quote and single quote, and copies other
     * characters unchanged. The argument must be non-null, which both callers check first.
     */
    private static String quotedLiteral(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '"' || c == '\'') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }
    
    public  WOComponent processForm(   String actionChoice) {
        WOComponent nextPage = null;        
        if(actionChoice != null){   
            // The choice is trimmed and upper-cased, so searchStringAction and "
            // SearchStringAction " both match. Any other choice, or null, returns null.
            if((actionChoice.trim().toUpperCase()).equals("SEARCHSTRINGACTION"))
                nextPage = searchStringAction();
        }
        
        return nextPage;
    }
    
    
}
