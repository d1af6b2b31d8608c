package com.renrevia.admin.content;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.model.ReplacementTokens;
import com.webobjects.appserver.WOContext;

/**
 * Page used as an iframe embedded within non-html angle bracket content 
 * token tab, used for previewing dropped content tokens 
 *
 */
public class TokenIframePreview extends AdminHoverListPage
{
	//instance var used to get the fields of the content token to preview in this iframe used in 
	//lists 
	public ReplacementTokens tokenToPreview = null;
	
	public TokenIframePreview(WOContext context) {
		super(context);
	}
	
	/**
	 * formats the token name by taking off the .html or .txt extensions on
     * template names; this method is going to be used for displaying the
     * token Name on the pages
	 * @return the token name without its extension, or null if it has none
	 */
	public String getTokenName()
	{
	  // Requires tokenToPreview to be set.
	  String fullTokenName = tokenToPreview.tokenName(); 	
	  return formatTokenNameForDisplay(fullTokenName);
	}
	
	/**
	 * formats the token name given by taking off the .html or .txt extensions on
     * template names; this method is going to be used for displaying the
     * token Name on the pages if the string passed in is non-template, then null is returned
     * 
	 * @param name = the content token name to check
	 * @return string version of content token without .txt or .html extension 
	 */
	
	public String formatTokenNameForDisplay(String name)
	{
	  String returnVal = null;  	
	  // Keeps the text before the first dot: "welcome.html" gives "welcome", and "a.b.txt" gives
	  // "a". A null or empty name, or one without a dot, gives null.
	  if (name != null && name.length() > 0 && name.indexOf(".") > -1)
	     returnVal = name.substring(0, name.indexOf("."));
	  return returnVal;
	}
	
	public String getReplacementText()
	{
	  String replacementText = null;
	  
	  // Uses the text for the token's own locale. A null result becomes an empty string.
	  replacementText = tokenToPreview.replacementText(tokenToPreview.locale());
	  
	  if (replacementText == null)
		  replacementText = "";
	  
	  return replacementText;
	}
}
