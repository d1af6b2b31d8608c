/*
 * Edits the site's search settings: the search URL, an instance context, three on/off flags, two
 * decimal thresholds and a whole-number display count. The constructor reads each value from
 * configuration and keeps the field's default when a value is missing or will not parse.
 * saveAction validates the fields with isValid, stages every value with setValueToBeSaved, writes
 * an audit entry, then saves through the configuration manager. revertToDefaultAction removes all
 * eight keys, saves and reloads the site configuration, then reopens this page.
 */
package com.renrevia.admin.configuration;

import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.CVConfiguration;
import com.renrevia.model.utilities.logs.security.SecurityAuditLog;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

/**
 * Returns a wap component which is a form to edit the search related config parameters 
 * like the RenreVia URL for search, etc
 *
 */
public class RenreviaSearchConfig extends AbstractConfigBasePage implements INavigationForm{
	
	public String urlForSearch = "";
	public String instanceContext = "";
	public boolean urlError = false;
	public boolean pageError = false;
	public boolean useHighlighting = false;
	public boolean useSimilar = false;
	public boolean useDefaultIM = true;
	/**
	 * Defaults used when the stored value is absent or unparsable.
	 */
	public String minScore = "0.90";
	public String minDiff = "0.01";
	public String maxDisplay = "3";
	public boolean minScoreFloatError = false;
	public boolean minDiffFloatError = false;
	public boolean maxDisplayIntError = false;
	
	public RenreviaSearchConfig(WOContext context) {
		super(context, "RENREVIA_URL_FOR_SEARCH");
		urlForSearch = super.getConfigParameter("RENREVIA_URL_FOR_SEARCH");
		instanceContext = super.getConfigParameter("SEARCH_INSTANCE_CONTEXT_IN_IMCONSOLE");
		String highlight = super.getConfigParameter("RENREVIA_HIGHLIGHT_FOR_SEARCH");
		String similar = super.getConfigParameter("RENREVIA_SHOW_SIMILAR_FOR_SEARCH");
		// A flag is true only for "true" in any case, e.g. "True" gives true and "yes" gives
		// false; a null value keeps the field default.
		if(highlight != null)
			useHighlighting = highlight.toUpperCase().equals("TRUE");
		if(similar != null)
			useSimilar = similar.toUpperCase().equals("TRUE");
		String defaultIM = super.getConfigParameter("RENREVIA_DEFAULT_IM");
		if(defaultIM != null) 
			useDefaultIM = defaultIM.toUpperCase().equals("TRUE");
		
		String minScoreValue = super.getConfigParameter("RENREVIA_MIN_SCORE_FOR_SEARCH");
		if(minScoreValue != null) {
			try {
				// Parsing only validates the value; the original text, e.g. "0.85", is what gets
				// kept.
				Float.parseFloat(minScoreValue);
				minScore = minScoreValue;
		    } catch (NumberFormatException e) {
		    	if (logger.isDebugEnabled()) 
		    		logger.debug("Couldn't parse min score float " + minScoreValue);
		    }
		}
		
		String minDiffValue = super.getConfigParameter("RENREVIA_MIN_DIFF_FOR_SEARCH");
		if(minDiffValue != null) {
			try {
				Float.parseFloat(minDiffValue);
				minDiff = minDiffValue;
		    } catch (NumberFormatException e) {
		    	if (logger.isDebugEnabled()) 
		    		logger.debug("Couldn't parse min diff float " + minDiffValue);
		    }
		}
		
		String maxDisplayValue = super.getConfigParameter("RENREVIA_MAX_DISPLAY_FOR_SEARCH");
		if(maxDisplayValue != null) {
			try {
				// parseInt rejects text such as "3.0", so the default "3" stays.
				Integer.parseInt(maxDisplayValue);
				maxDisplay = maxDisplayValue;
		    } catch (NumberFormatException e) {
		    	if (logger.isDebugEnabled()) 
		    		logger.debug("Couldn't parse max display float " + maxDisplayValue);
		    }
		}
	}

	public WOComponent cancelAction() {
		return pageWithName("ConfigurationList");
	}

	public void saveChanges() throws Exception{
		try{	
			setValueToBeSaved(urlForSearch, "RENREVIA_URL_FOR_SEARCH");
			// A null context is stored as an empty string.
			if(instanceContext == null)
				instanceContext = "";
			setValueToBeSaved(instanceContext, "SEARCH_INSTANCE_CONTEXT_IN_IMCONSOLE");
			// Flags are stored as "true" or "false", which the constructor reads back
			// case-insensitively.
			setValueToBeSaved(String.valueOf(useHighlighting), "RENREVIA_HIGHLIGHT_FOR_SEARCH");
			setValueToBeSaved(String.valueOf(useSimilar), "RENREVIA_SHOW_SIMILAR_FOR_SEARCH");
			setValueToBeSaved(String.valueOf(useDefaultIM), "RENREVIA_DEFAULT_IM");
			setValueToBeSaved(minScore, "RENREVIA_MIN_SCORE_FOR_SEARCH");
			setValueToBeSaved(minDiff, "RENREVIA_MIN_DIFF_FOR_SEARCH");
			setValueToBeSaved(maxDisplay, "RENREVIA_MAX_DISPLAY_FOR_SEARCH");

			String comments = " RenreVia Search URL Changed ";
			// The audit entry is written only after all eight values have been staged.
			SecurityAuditLog.info(SecurityAuditLog.SecurityAction.CONFIG_CHANGED,
					activeLocale(), activeSite(),
					activeUser(), comments, clientIpAddress());
			
		}catch(Exception e){
			// The error is logged and not rethrown, so saveAction goes on to the configuration
			// manager's save.
			logger.error("Couldn't save config changes ", e);
		}
	}

	public boolean isValid(){
		// Flags are reset on each call so errors from an earlier submit do not stay set.
		minScoreFloatError = false;
		minDiffFloatError = false;
		maxDisplayIntError = false;
		
		// Only a null or zero-length URL is an error.
		urlError = (urlForSearch == null || urlForSearch.length()<=0);
		
		try {
			Float.parseFloat(minScore);
	    } catch (NumberFormatException e) {
	    	if (logger.isDebugEnabled()) 
	    		logger.debug("Couldn't parse min score float " + minScore);
	    	minScoreFloatError = true;
	    }
		
		try {
			Float.parseFloat(minDiff);
	    } catch (NumberFormatException e) {
	    	if (logger.isDebugEnabled()) 
	    		logger.debug("Couldn't parse min diff float " + minDiff);
	    	minDiffFloatError = true;
	    }
		
		try {
			Integer.parseInt(maxDisplay);
	    } catch (NumberFormatException e) {
	    	if (logger.isDebugEnabled()) 
	    		logger.debug("Couldn't parse min score float " + maxDisplay);
	    	maxDisplayIntError = true;
	    }
		
		// E.g. minScore "abc" sets minScoreFloatError and makes the result false.
		return (!urlError && !minScoreFloatError && !minDiffFloatError && !maxDisplayIntError);
	}

	public WOComponent saveAction() {
		WOComponent nextPage = null;
		// Error flags are cleared first; when validation fails, pageError is set and null is
		// returned so the form is shown again with its flags.
		urlError = false;
		pageError = false;
		if (isValid()) {
			try {
				saveChanges();
				super.cvSession().configurationManager().saveChanges();
				// Reached only if both saves finish without an exception; otherwise nextPage stays
				// null.
				nextPage = pageWithName("ConfigurationList");
			} catch (Exception e) {
				logger.error("In save action ", e);
			}
		}
		else
			pageError = true;
		
		return nextPage;
	}
	
	public WOComponent revertToDefaultAction(){

		WOComponent nextPage = null;
		try {
			// All eight keys are removed before the properties are saved and the site
			// configuration is reloaded, so the new page's constructor reads values without the
			// removed keys.
			removeValueWithKey("RENREVIA_URL_FOR_SEARCH");
			removeValueWithKey("SEARCH_INSTANCE_CONTEXT_IN_IMCONSOLE");
			removeValueWithKey("RENREVIA_HIGHLIGHT_FOR_SEARCH");
			removeValueWithKey("RENREVIA_SHOW_SIMILAR_FOR_SEARCH");
			removeValueWithKey("RENREVIA_DEFAULT_IM");
			removeValueWithKey("RENREVIA_MIN_SCORE_FOR_SEARCH");
			removeValueWithKey("RENREVIA_MIN_DIFF_FOR_SEARCH");
			removeValueWithKey("RENREVIA_MAX_DISPLAY_FOR_SEARCH");
			CVConfiguration siteConfig = super.cvSession().configurationManager().getSiteConfiguration();
			siteConfig.saveProperties();
			super.cvSession().configurationManager().reloadConfigurationForSite();
			nextPage = pageWithName("RenreviaSearchConfig");
		}catch(Exception e){
			logger.error(e,e);
			// On any failure the user goes to ConfigurationList instead.
			nextPage = pageWithName("ConfigurationList");
		}
		
		return nextPage;
	}

	public WOComponent processForm(String actionChoice) {
		WOComponent nextPage = null;
		if (actionChoice != null) {
			// Choices are matched case-insensitively after trimming; any other choice returns
			// null.
			if (actionChoice.trim().equalsIgnoreCase("saveAction"))
				nextPage = saveAction();
			else if (actionChoice.trim().equalsIgnoreCase("cancelAction"))
				nextPage = cancelAction();
			else if (actionChoice.trim().equalsIgnoreCase("overrideAction"))
				nextPage = overrideAction();
			else if (actionChoice.trim().equalsIgnoreCase("revertToDefaultAction"))  
				nextPage = revertToDefaultAction();
		}
		return nextPage;
	}

	public WOComponent errorPageToUse(CVException exception) {
		return null;
	}
}
