package com.renrevia.admin.content;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.admin.application.ProgressComponent;
import com.renrevia.admin.management.ManagementHome;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVSystemException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.Application;
import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.foundation.utilities.ThreadPool;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.GSRRequest;
import com.renrevia.model.GSRSearchResult;
import com.renrevia.model.IContentText;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.services.search.LuceneSearchEngine;
import com.renrevia.services.search.SearchEngine;
import com.renrevia.services.search.SearchEngineFactory;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;
import org.cyberneko.html.HTMLEntities;

public class GSRFind extends AdminBasePage implements INavigationForm {
    
	public static Logger logger = Logger.getLogger(GSRFind.class); 
	
    // Be sure to update serialVersionUID when there is a major change to this component
    private static final long serialVersionUID = 1L;
    
    /**
     * Both limits are compared with the text as entered on the form.
     */
    public static final int MAX_FIND_LENGTH = 255;
    public static final int MAX_REPLACE_LENGTH = 255;
    
    
    /**
     * <p>
     * The application property name for setting the Java regular expression that identifies 
     * characters which can comprise text that may be searched for in GSR when the "Find whole
     * words only" search preference is set.
     * </p>
     * <p>
     * If the property is empty (or contains only white space), then the default
     * expression is used.
     * </p> 
     */
    private static final String VALIDATE_FINDTEXT_FOR_FIND_WHOLE_WORDS_ONLY_JAVA_RX_PROPERTY_NAME 
        = "gfr.validate.findtext.for.find_whole_words_only.java.rx";
    
    /**
     * <p>
     * The application property name for setting the Javascript regular expression that identifies 
     * characters which can comprise text that may be searched for in GSR when the "Find whole
     * words only" search preference is set.
     * </p>
     * <p>
     * If the property is empty (or contains only white space), then the default
     * expression is used.
     * </p> 
     */
    private static final String VALIDATE_FINDTEXT_FOR_FIND_WHOLE_WORDS_ONLY_JS_RX_PROPERTY_NAME 
        = "gfr.validate.findtext.for.find_whole_words_only.javascript.rx";
    
    /**
     * <p>
     * The application property name for setting whether HTML entity references are to be allowed 
     * in the find text when the "whole words only" preference is checked.
     * </p> 
     */
    private static final String VALIDATE_FINDTEXT_FOR_FIND_WHOLE_WORDS_ONLY_ALLOW_ENTITIES_PROPERTY_NAME 
        = "gfr.validate.findtext.for.find_whole_words_only.allow.entities";
    
    /**
     * Default regular expression which identifies characters which can comprise text that 
     * may be searched for in GSR when the "Find whole words only" search preference is set.
     */
    private static final String VALIDATE_FINDTEXT_FOR_FIND_WHOLE_WORDS_ONLY_JAVA_RX_STR = 
        "[^`~\\!@#\\$%\\^&\\*\\(\\)\\-_\\=\\+\\[\\{\\]\\}\\\\\\|;\\:'\",<\\.>\\/\\? \\s]";
   
    /**
     * Default regular expression for Javascript which identifies characters which can comprise text that 
     * may be searched for in GSR when the "Find whole words only" search preference is set.
     */
    private static final String VALIDATE_FINDTEXT_FOR_FIND_WHOLE_WORDS_ONLY_JS_RX_STR = 
        "[^`~\\!@#\\$%\\^&\\*\\(\\)\\-_\\=\\+\\[\\{\\]\\}\\\\\\|;\\:'\",<\\.>\\/\\? \\s]";
   
    /**
     * Default decision flag for whether entities will be allowed within "whole words only"-valid strings.
     */
    private static final boolean VALIDATE_FINDTEXT_FOR_FIND_WHOLE_WORDS_ONLY_ALLOW_ENTITIES = true;
    
    /**
     * Non-capturing regular expression string to match an HTML entity (names, decimal, or hex value).
     */
    private static final String HTML_ENTITY_RX_STR 
        = "&(?:[A-Za-z\\d]+|#\\d+|#[xX][a-fA-F\\d]+);";
    
    /**
     * Capturing regular expression string to match an HTML entity (name, decimal, or hex value).
     */
    private static final String HTML_ENTITY_CAPTURING_RX_STR 
        = "&(?:([A-Za-z\\d]+)|#(\\d+)|#[xX]([a-fA-F\\d]+));";
    
    /**
     * Pattern instance used to pick out the parts of an HTML entity.
     * The groups have the following values: 
     * 1--entity name, 2--decimal value, 3--hex value
     */
    private static final Pattern HTML_ENTITY_CAPTURING_RX = Pattern.compile(HTML_ENTITY_CAPTURING_RX_STR);
    
    /**
     * Whether HTML entities are allowed in the find text when "find whole words only" is set.
     */
    private static boolean allowEntities = true; 
    
    /**  
     * Properly-formed regular expression string, built with VALIDATE_FINDTEXT_FOR_FIND_WHOLE_WORDS_ONLY_JAVA_RX_PROPERTY_NAME,
     * which identifies characters which can comprise text that may be searched for
     * in GSR when the "Find whole words only" search preference is set.
     */
    private static String validateFindTextForFindWholeWordsOnlyJavaRXStr = null;
    
    /**
     * Java Regular expression that "compiles" validateFindTextForFindWholeWordsOnlyJavaRXStr using <CODE>Pattern.compile()</CODE>
     */
    private static Pattern validateFindTextForFindWholeWordsOnlyJavaRX = null;
    
    /**
     * Javascript Regular expression that is properly built with VALIDATE_FINDTEXT_FOR_FIND_WHOLE_WORDS_ONLY_JS_RX_PROPERTY_NAME.
     */
    private static String validateFindTextForFindWholeWordsOnlyJSRXStr = null;
    
    /**
     * Javascript definition of the g_INVALID_HTML_ENTITIES map, built by initializeEntityMap.
     */
    private static String invalidEntitiesJSMapStr = "";
    
    /**
     * Map built by initializeEntityMap that maps lower-case entity names and the decimal
     * and hex values of invalid characters to their lower-case hex value.
     */
    private static Map<String, String> invalidEntitiesMap = null;
    
    /**
     * Flag for whether or not the client validation data structures have been initialized.
     */
    private static boolean initialized = false;
    
    /**
     * The string to find.
     */
    private String findText;
    

    /**
     * Flag indicating whether an error occurred for find text. This occurs when the
     * text is missing or too long. Controls whether error message
     * is displayed.
     */
    private boolean hasFindTextError;
    
    /**
     * Message key for the find text error (such as missing text or maximum length
     * exceeded) in the resource manager.
     */
    private String findErrorResourceSelector;
    
    /**
     * The case sensitivity flag for matching the find text. 
     */
    private boolean matchCase;
    
    /**
     * A flag indicating that boundaries are to be placed around the find text.
     */
    private boolean findWholeWordsOnly;
    
    /**
     * True if "find whole words only" search preference is true and a search 
     * string has characters which cannot be allowed in a whole words only
     * search (e.g. search is "xy&z" with literal ampersand).
     */
    private boolean cannotDoFindWholeWordsOnlyError;
    
    /**
     * Message key for the "can't do whole words only search" error message in
     * the resource manager.
     */
    private String cannotDoFindWholeWordsOnlyErrorResourceSelector;
    
    /**
     * Error flag indicating no locales were selected. At least one locale must be
     * selected to run the FIND-REPLACE request.
     */
    private boolean localeNotSelectedError;
    
    /**
     * Error flag indicating no channels were selected. At least one channel must 
     * be selected to run the FIND-REPLACE request.
     */
    private boolean channelNotSelectedError;
    
    /**
     * Message key used to localize the message for the missing locale error.
     */
    private String localeErrorResourceSelector;
    
    /**
     * Message key used to localize the message for the missing channel error.
     */
    private String channelErrorResourceSelector;
    
    /**
     * An instance of a single Locale from the list of site locales. Used in WO 
     * repetition.
     */
    private Locale aLocale; 
    
    /**
     * A list of the locales that are selected. The selected locales should be the
     * locales to use in the search.
     */
    private NSMutableArray<Locale> selectedLocales;
    
    /**
     * List of channels for this site.
     */
    public NSArray<ContentChannel> channels;
    
    /**
     * Handle to instance of the channel contained in the repetition.
     */
    private ContentChannel aChannel;
    
    /**
     * List of channels from the <code>channels</code> list that were selected by the user
     */
    private NSMutableArray<ContentChannel> selectedChannels;

    /**
     * Text to replace the find text with when replace action occurs.
     */
    private String replaceText;
    
    /**
     * Flag indicating whether an error occurred for the replace text. This 
     * occurs when the text is missing or its length exceeds the database field
     * length. Controls whether error message is displayed.
     */
    private boolean hasReplaceTextError;
    
    /**
     * Message key for the replace text error (missing text or maximum length exceeded).
     */
    private String replaceErrorResourceSelector;
    
    /**
     * A flag indicating that the case of the replaced text should be the same as
     * the find text.
     */
    private boolean retainCaseOfReplacedText;
    
    /**
     * Default constructor for this class. Sets selected locale: the active locale
     * that the user logged in with. Also gets the list of channels for this site
     * and sets all channels as selected initially.  
     * @param context WOContext that the component is associated with
     */
    public GSRFind(WOContext context) {
        // The first instance sets up the static validators for the whole application, and later
        // instances reuse them. The active locale and all channels the user may view start out
        // selected.
        super(context);

        // Always include the active locale as the selected locale
        addToSelectedLocales(activeLocale());
        // Get list of channels 
        initializeChannelListAndSelectedChannels();
        // Set up the find whole words only validators
        initializeFindWholeWordsOnlyValidators();
    }

    /**
     * Resets the error flags.
     */
    public void reset() {
    	// Only the flags are cleared. The message keys keep their last values.
    	cannotDoFindWholeWordsOnlyError = false;
        hasReplaceTextError = false;
        channelNotSelectedError = false;
        localeNotSelectedError = false;
        hasFindTextError = false;
    }

    /**
     * Process the actionChoice that determines page navigation.
     */
    public WOComponent processForm(String actionChoice) {
        WOComponent nextPage = null;

        // A null or unknown choice returns null, so WebObjects redisplays this page.
        if (actionChoice != null) {
            if (actionChoice.equals("findAction")) {
                nextPage = findAction();
            }
            else if (actionChoice.equals("cancelAction")) {
                nextPage = cancelAction();
            }
        }
        return nextPage;
    }

    /**
     * Handle cancel action.
     */
    public WOComponent cancelAction() {
        return pageWithName(ManagementHome.class); // back to the main hub page (ManagementHome)   
    }

    /**
     * Creates the <code>SearchEngine</code> instance and populates it with the proper search criteria.  Searches 
     * are based on selected channels, selected locales, whether a whole word must be searched for only, and whether
     * a case match is necessary.
     * @return populated instance of a <code>SearchEngine</code>
     * @throws CVSystemException
     */
    protected SearchEngine createAndPopulateSearchEngine() throws CVSystemException {

        SearchEngine search = SearchEngineFactory.newInstance().newSearchEngine();
        search.setSearchType(2);
        
        // Domain
        search.setRepositoryReferenceKey(activeSite().referenceKey());

        // Content Channels
        if ((selectedChannels != null) && (selectedChannels.size() > 0)) {
            // Get the channel criteria
            String usersAllowedChannelRefKeys = LuceneSearchEngine.getChannelCriteria(new NSArray<ContentChannel>(selectedChannels));
            // Channel criteria are added only for a non-empty selection, and validate() already
            // rejects an empty one.
            search.addCriteria("channels", usersAllowedChannelRefKeys);
        }
        // Views
        NSArray<Site> usersAllowedViews = cvSession().allowedSitesForActiveUserFull();
        // View criteria come from the sites the active user may see, independently of the
        // selections on the form.
        if (usersAllowedViews != null) {
            search.addViewCriteria(usersAllowedViews);
        }
        // Locales
        if ((selectedLocales != null) && (selectedLocales.size() > 0)) {
            // Get the locale criteria
            String selectedLocalesString = LuceneSearchEngine.getLocaleCriteria(selectedLocales);
            search.addCriteria("locale", selectedLocalesString);
        }
        
        search.setMatchWholeWordsOnly(findWholeWordsOnly);
        search.setCaseSensitive(matchCase);

        search.setPublishedRecordsOnly(false); // no lifecycle criteria needed
        search.addCriteria("domain", activeSite().referenceKey());
        search.addCriteria("domainObject", activeSite());
        search.setDirection("descending");
        search.setNeedResults(false);
        
        // The find text may contain escaped HTML, so unescape it before searching
        String newFindText = GSRTextReplacer.unescapeHTMLRecursively(findText);
        
        // The engine receives the unescaped text, so "&amp;" entered in the form is searched for
        // as "&".
        search.addCriteria("searchstring", newFindText);
    
        return search;
    }

    /**
     * Handles the find action. Deletes the previous search results of this instance and
     * session, validates the form, runs the search and starts the background processing
     * of the found records.
     * @return the progress page if no errors occur; otherwise, the form page with
     * errors, a generic error page or a detailed error page
     */
    public WOComponent findAction() {
        WOComponent nextPage = null;
        NSArray<IContentText> results = null;
        
        boolean dataSuccessfullyDeleted = false;
        
        try {
        	
            // Earlier results for this application instance and session are removed before
            // anything else. If that fails, no validation or search runs, and the error page's
            // return link leads to a fresh GSRFind.
            GSRSearchResult.deleteForIntanceAndSession(((Application)application()).getInstanceNumber(), session().sessionID());
            dataSuccessfullyDeleted = true;
            // This flag is set only after a successful delete, so it is cleared together with the
            // old results.
            session().setObjectForKey(false, "com.inqura.admin.content.gsr_replace_initiated");
        }catch(CVDatabaseException e){
            logger.debug(e, e);
        }
          
        // When validation fails, nextPage stays null, and WebObjects then redisplays this page
        // with its error flags.
        if(dataSuccessfullyDeleted){
        	// Validate the form data. If there are errors, it will post error message
            if(validate()) {
                
                NSArray<String> recordIDs = new NSArray<String>();
                
                try {
                    // This runs only after validate(), so at least one channel and one locale are
                    // selected.
                    SearchEngine search = createAndPopulateSearchEngine();
                    search.performSearch();
                    recordIDs = search.getPrimaryKeys();
                    
                    if (logger.isDebugEnabled()) {
                    	logger.debug("GSRFind number of recordID's =" + (recordIDs == null ? "list was null" : String.valueOf(recordIDs.size())));
                    }
                    
                    
                    // The request bean carries findText as typed, whereas the search engine
                    // receives the unescaped form.
                    ContentTextFindResultProcessor thread = 
						new ContentTextFindResultProcessor(session().sessionID(), ((Application) application()).getInstanceNumber(), createGSRRequestBean(), recordIDs);

                    // The results are processed in the background, so a progress page is shown to the user
                    ProgressComponent progressComponent = pageWithName(ProgressComponent.class);
                    
                    // Every collaborator is set on the thread before ThreadPool.execute. The
                    // result and error pages are created here in the request and handed over to
                    // the thread.
                    thread.setProgressComponent(progressComponent);
                    thread.setNextPageComponent(resultListPage());
                    thread.setErrorPage(errorPage());
                    
                    // The progress component shows the status of this thread
                    progressComponent.useThread(thread);
                    progressComponent.setWrapperPage("ClearWrapper");
                    // Title of the find processing page
                    progressComponent.setPageTitle(super.getLocalizedResource("GSR_FINDPROCESSING_PAGE_TITLE"));
                    
                    // The thread works on its own after this method has returned the progress
                    // page.
                    ThreadPool.execute(thread);
                    
                    nextPage = progressComponent;
                    
                } catch (CVSystemException cvse) {
                    logger.error("Unable to create instance of SearchEngine: " + 
                    		cvse, cvse);
                    // super.getClass() still returns the runtime class, so this passes "GSRFind"
                    // or the name of a subclass.
                    nextPage = genericErrorPage(super.getClass().getSimpleName());
                } 
            }
        }else{
            nextPage = detailedErrorPage(
                pageWithName(GSRFind.class), 
                getLocalizedResource("GSR_DELETEGSRSEARCHRESULT_ERROR_RETURN_LINK"), 
                getLocalizedResource("GSR_DELETEGSRSEARCHRESULT_ERROR_TITLE"),
                getLocalizedResource("GSR_DELETEGSRSEARCHRESULT_ERROR")); 
            
        }
        return nextPage;
    }
     
    /**
     * Creates a GSRRequestBean and populates with the necessary state indicated by the user.  The Find Text, the
     * Replace Text, the Preference for case, Whole Words Only, the locale's of which the records must belong,
     * and the content channel's.
     * @return Instance of a GSRRequestBean update with necessary state
     */
    private GSRRequestBean createGSRRequestBean() {
    	GSRRequestBean gsrRequestBean = new GSRRequestBean();
    	gsrRequestBean.setFindText(this.findText());
    	gsrRequestBean.setMatchCase(this.isMatchCase());
    	gsrRequestBean.setMatchWholeWordsOnly(this.isFindWholeWordsOnly());
    	gsrRequestBean.setReplaceText(this.replaceText());
    	gsrRequestBean.setRequestState(GSRRequest.RequestState.STOPPED);
    	gsrRequestBean.setRetainCase(this.isRetainCaseOfReplacedText());
    	gsrRequestBean.setBypassWorkflow(false);
    	gsrRequestBean.setSuppressNotificationToOwner(false);
    	gsrRequestBean.setSuppressSubscriptions(false);
    	gsrRequestBean.setSuppressTranslation(false);
    	gsrRequestBean.setLastModifiedBy(cvSession().activeUser());
    	
    	// Set the channels that the user selected to search
    	gsrRequestBean.setChannels(this.getSelectedChannels());
        // Set the locales that the user selected to search
    	gsrRequestBean.setLocales(this.getSelectedLocales());
        // Set the user that requested the find-replace text operation
        gsrRequestBean.setRequestor(cvSession().activeUser());
    	// Set the site that the GSR request should be tracked for
        gsrRequestBean.setSite(cvSession().activeSite());
        
        return gsrRequestBean;
    }
    
    
    /**
     * Display the find results page.
     * @return references to the <code>GSRList</code> component
     */
    public WOComponent resultListPage() {
    	WOComponent resultListPage = pageWithName(GSRList.class);
        return resultListPage;
    }
    
    
    /**
     * Display the insert error page.  This occurs due to Internal DB Errors.
     * @return references to detailed error page of <code>GSRFind</code>
     */
    public WOComponent errorPage() {
    	WOComponent errorPage =
            detailedErrorPage(pageWithName(GSRFind.class), 
                getLocalizedResource("GSRFIND_INSERTGSRSEARCHRESULT_ERROR_RETURN_LINK"), 
                getLocalizedResource("GSRFIND_INSERTGSRSEARCHRESULT_ERROR_TITLE"),
                getLocalizedResource("GSRFIND_INSERTGSRSEARCHRESULT_ERROR")); 
        return errorPage;
    }
    
    
    /**
     * Accessor method for the findText instance variable
     * @return the text to find as a string value
     */
    public String findText() {
        return findText;
    }

    /**
     * Mutator method for the findText instance variable
     * @param findText, the find string to set
     */
    public void setFindText(String findText) {
        this.findText = findText;
    }

    /**
     * Whether the locale not selected error has occurred
     * @return <code>true</code> if a locale has not been selected; 
     * <code>false</code> if a locale has been selected
     */
    public boolean hasLocaleNotSelectedError() {
        return localeNotSelectedError;
    }

    /**
     * Set the locale not selected error boolean. <code>true</code> if a 
     * locale has not been selected; <code>false</code> if a locale has 
     * been selected
     */
    public void setLocaleNotSelectedError(boolean localeNotSelectedError) {
        this.localeNotSelectedError = localeNotSelectedError;
    }

    /**
     * Message key used to localize the message for the missing locale error.
     * @return the missing locale error key
     */
    public String getLocaleErrorResourceSelector() {
        return localeErrorResourceSelector;
    }

    /**
     * Set message key used to localize the message for the missing locale error.
     * @param localeErrorResourceSelector, the locale error resource selector for 
     * localize the message
     */
    public void setLocaleErrorResourceSelector(String localeErrorResourceSelector) {
        this.localeErrorResourceSelector = localeErrorResourceSelector;
    }

    /**
     * Whether the channel not selected error has occurred
     * @return <code>true</code> if a channel has not been selected; 
     * <code>false</code> if a channel has been selected
     */
    public boolean hasChannelNotSelectedError() {
        return channelNotSelectedError;
    }

    /**
     * Set the channel not selected error boolean. <code>true</code> if a 
     * channel has not been selected; <code>false</code> if a channel has 
     * been selected
     */
    public void setChannelNotSelectedError(boolean channelNotSelectedError) {
        this.channelNotSelectedError = channelNotSelectedError;
    }

    /**
     * Message key used to localize the message for the missing channel error.
     * @return the missing channel error key
     */
    public String getChannelErrorResourceSelector() {
        return channelErrorResourceSelector;
    }

    /**
     * Set message key used to localize the message for the missing channel error.
     * @param channelErrorResourceSelector, the channel error resource selector for 
     * localize the message
     */
    public void setChannelErrorResourceSelector(String channelErrorResourceSelector) {
        this.channelErrorResourceSelector = channelErrorResourceSelector;
    }
    
    /**
     * Flag indicating whether an error occurred for find text. This occurs when the
     * text is missing or too long. Controls whether error message
     * is displayed.
     * @return <code>true</code> if the find text error has occurred; <code>false</code>
     * if the find text error has not occurred
     */
    public boolean hasFindTextError() {
        return hasFindTextError;
    }

    /**
     * Sets the boolean value for the find text error.
     * @param hasFindTextError boolean value for the find text error (occurs or not)
     */
    public void setHasFindTextError(boolean hasFindTextError) {
        this.hasFindTextError = hasFindTextError;
    }

    /**
     * Flag indicating whether an error occurred for the replace text. This 
     * occurs when the text is missing or its length exceeds the database field
     * length. Controls whether error message is displayed.
     * @return <code>true</code> if the replace text error has occurred; 
     * <code>false</code> if the replace text error has not occurred
     */
    public boolean hasReplaceTextError() {
        return hasReplaceTextError;
    }

    /**
     * Sets the boolean value for the replace text error.
     * @param hasReplaceTextError boolean value for the replace text error (occurs or not)
     */
    public void setHasReplaceTextError(boolean hasReplaceTextError) {
        this.hasReplaceTextError = hasReplaceTextError;
    }

    /**
     * Text to replace the find text with when replace action occurs.
     * @return text to use replace the find text with
     */
    public String replaceText() {
        return replaceText;
    }

    /**
     * Sets the text to replace the find text with when replace action occurs.
     * @param replaceText text to replace the find text with when replace occurs
     */
    public void setReplaceText(String replaceText) {
        this.replaceText = replaceText;
    }

    /**
     * The case sensitivity flag for matching the find text.  
     * @return <code>true</code> if must match case of the find 
     * text; <code>false</code> if can ignore case 
     */
    public boolean isMatchCase() {
        return matchCase;
    }

    /**
     * Sets the case sensitivity for matching the find text.
     * @param matchCase, the case sensitivity flag for find text
     */
    public void setMatchCase(boolean matchCase) {
        this.matchCase = matchCase;
    }

    /**
     * A flag indicating that boundaries are to be placed around the find text.
     * @return <code>true</code> if the user indicated that they desired to search only for whole words; <code>false</code> otherwise
     */
    public boolean isFindWholeWordsOnly() {
        return findWholeWordsOnly;
    }

    /**
     * Mutator for adding boundaries around the find text.  
     * @param findWholeWordsOnly, boolean representation of adding boundaries
     */
    public void setFindWholeWordsOnly(boolean findWholeWordsOnly) {
        this.findWholeWordsOnly = findWholeWordsOnly;
    }

    /**
     * A flag indicating that the case of the replaced text should be the same as
     * the find text.
     * @return <code>true</code> if the user indicated that they desired to retain case; <code>false</code> otherwise
     */
    public boolean isRetainCaseOfReplacedText() {
        return retainCaseOfReplacedText;
    }

    /**
     * Mutator method for retaining the case of the replaced text.
     * @param retainCaseOfReplacedText, boolean representation for having the case of the replaced text the same
     */
    public void setRetainCaseOfReplacedText(boolean retainCaseOfReplacedText) {
        this.retainCaseOfReplacedText = retainCaseOfReplacedText;
    }

    /**
     * Accessor method for selected locales.
     * @return a list of locales that are currently selected
     */
    public NSMutableArray<Locale> getSelectedLocales() {
        return selectedLocales;
    }

    /**
     * Set the selected locales.
     * @param selectedLocales, a list of the locales selected to be used in the find request
     */
    public void setSelectedLocales(NSMutableArray<Locale> selectedLocales) {
        this.selectedLocales = selectedLocales;
    }

    /**
     * Add a locale to the list of selected list.
     * @param locale, the locale to add to the selected locales list
     */
    public void addToSelectedLocales(Locale locale) {
        // If the list is null, then initialize the list
        if (selectedLocales == null) {
            selectedLocales = new NSMutableArray<Locale>();
        }
        // If the selected locales list does not contain the locale, then add it to the list
        if (!selectedLocales.contains(locale)) {
            // A locale that is already selected is not added a second time.
            selectedLocales.add(locale);
        }
    }

    /**
     * Accessor for getting selected channels.
     * @return list of selected channels
     */
    public NSMutableArray<ContentChannel> getSelectedChannels() {
        return selectedChannels;
    }
    
    /**
     * Setter for selected channels.
     * @param selectedChannels, list of selected channels for the find execution
     */
    public void setSelectedChannels(NSMutableArray<ContentChannel> selectedChannels) {
        this.selectedChannels = selectedChannels;
    }

    /**
     * Retrieves the list of channels.  By default, all of the channels are selected.  The user may uncheck
     * a content channel to indicate that they desire not to include it in the find-replace operation.
     */
    private void initializeChannelListAndSelectedChannels() {
        if (channels == null) {
            // Channels are loaded only once per component. A later call leaves both the list and
            // the current selection untouched.
            channels = cvSession().allowedToViewContentChannelsForActiveUser();
            // Make all the channels selected initially
            if (selectedChannels == null) {
                selectedChannels = new NSMutableArray<ContentChannel>();
                selectedChannels.addAll(channels);
            }
        }
    }

    /**
     * Handle to the instance of the locale list.
     * @return a locale
     */
    public Locale getALocale() {
        return aLocale;
    }

    /**
     * Sets a single locale to be acted upon in the locale list.
     * @param locale, the locale to set
     */
    public void setALocale(Locale locale) {
        this.aLocale = locale;
    }

    /**
     * Handle to the instance of the channel list.
     * @return a channel
     */
    public ContentChannel getAChannel() {
        return aChannel;
    }

    /**
     * Sets a single channel to be acted upon in the channel list.
     * @param channel, the channel to set
     */
    public void setAChannel(ContentChannel channel) {
        this.aChannel = channel;
    }
    
    /**
     * Accessor method for getting the name of the channel
     * @return the name of the channel in the active locale
     */
    public String channelName() {
        // aChannel is set by the channel repetition, so this is meant to be called only inside it.
        return aChannel.name(cvSession().activeLocale());
    }
    
    /**
     * Message key for the find text error in the resource manager.
     * @return Message key as a String
     */
    public String getFindErrorResourceSelector() {
        return findErrorResourceSelector;
    }

    /**
     * Sets the message key for the find text error in the resource manager.
     * @param findErrorResourceSelector as String
     */
    public void setFindErrorResourceSelector(String findErrorResourceSelector) {
        this.findErrorResourceSelector = findErrorResourceSelector;
    }

    /**
     * Message key for the replace text error in the resource manager.
     * @return Message key as a String
     */
    public String getReplaceErrorResourceSelector() {
        return replaceErrorResourceSelector;
    }

    /**
     * Sets the message key for the replace text error in the resource manager.
     * @param replaceErrorResourceSelector as String
     */
    public void setReplaceErrorResourceSelector(String replaceErrorResourceSelector) {
        this.replaceErrorResourceSelector = replaceErrorResourceSelector;
    }

    /**
     * True if "find whole words only" preference is true and a search string 
     * has characters which cannot be allowed (e.g. search is "xy&z" having a
     * literal ampersand).
     * @return true if the whole words only search cannot be done for the find text
     */
    public boolean isCannotDoFindWholeWordsOnlyError() {
        return cannotDoFindWholeWordsOnlyError;
    }

    /**
     * Sets whether the "whole words only" search cannot be done for the find text
     * (e.g. search is "xy&z" having a literal ampersand).
     * @param cannotDoFindWholeWordsOnlyError, the boolean value to set
     */
    public void setCannotDoFindWholeWordsOnlyError(boolean cannotDoFindWholeWordsOnlyError) {
        this.cannotDoFindWholeWordsOnlyError = cannotDoFindWholeWordsOnlyError;
    }

    /**
     * Message key for the "can't do whole words only search" error message in
     * the resource manager.
     * @return key to used to access error message in resource manager
     */
    public String getCannotDoFindWholeWordsOnlyErrorResourceSelector() {
        return cannotDoFindWholeWordsOnlyErrorResourceSelector;
    }

    /**
     * Sets the Message key for the "can't do whole words only search" error message in
     * the resource manager.
     * @param cannotDoFindWholeWordsOnlyErrorResourceSelector, the string to key to access the error message
     */
    public void setCannotDoFindWholeWordsOnlyErrorResourceSelector(String cannotDoFindWholeWordsOnlyErrorResourceSelector) {
        this.cannotDoFindWholeWordsOnlyErrorResourceSelector = cannotDoFindWholeWordsOnlyErrorResourceSelector;
    }
    
    /**
     * Provide a line of javascript that sets up the "g_GOOD_CHAR_RX" pattern, so that the find text can be
     * checked in the browser against the same set of permissible characters.
     *  
     * @return string concatenated with pattern defined from "gfr.validate.findtext.for.find_whole_words_only.javascript.rx"
     */
    public String findWholeWordsOnlyJSDecider() {
        // The built string is placed between slashes as a JavaScript literal, so a configured
        // JavaScript RX must escape "/" (the default writes it as "\/"). When entities are
        // allowed, it includes the entity alternative.
        return "g_GOOD_CHAR_RX = /" + validateFindTextForFindWholeWordsOnlyJSRXStr + "/;";
    }
    
    /**
     * Returns the Javascript map of invalid HTML entities, mapping lower-case entity names
     * and decimal and hex values of invalid characters to their Javascript unicode escapes.
     * @return a string defining a Javascript map.  Returns the empty string when <code>allowEntities</code> is false.
     */
    public String invalidHTMLEntitiesJSMap() {
        // This is empty when entities are disallowed, and the page then receives no
        // g_INVALID_HTML_ENTITIES definition.
        return invalidEntitiesJSMapStr;
    }

    /**
     * Returns the Javascript string setting whether entities are allowed.
     * An example of the return string is {@code g_ARE_ENTITIES_ALLOWED = false;}. 
     */
    public String isAreEntitiesAllowed() {
        // With the default setting this yields "g_ARE_ENTITIES_ALLOWED = true;".
        return "g_ARE_ENTITIES_ALLOWED = " + allowEntities + ";";
    }
    
    /**
     * Validator method to catch all of the rules for the Find and Replace process.
     * This includes checking for the following: <br>
     * &nbsp;&nbsp;The find text is non-null and not too long <br>
     * &nbsp;&nbsp;The find text is allowed for a whole words only search <br> 
     * &nbsp;&nbsp;At least one locale is selected <br>
     * &nbsp;&nbsp;At least one channel is selected <br>
     * &nbsp;&nbsp;The replace text is non-null <br> 
     * &nbsp;&nbsp;The replace text does not exceed the length of the database field <br> 
     * The error flags are reset first so that previous errors are not displayed. 
     * @return <code>true</code> if the form data is valid
     */
    protected boolean validate() {
        
        // First, reset the error messages so each time Find is hit the previous
        // error messages are not displayed
        hasFindTextError = false;
        hasReplaceTextError = false;
        localeNotSelectedError = false;
        channelNotSelectedError = false;
        cannotDoFindWholeWordsOnlyError = false;
        
        // Next, start performing validation
        boolean validate = true;
        
        //Validate the find text
        validate = validateFindText();
        
        // Validate that a locale is selected
        if (selectedLocales == null || selectedLocales.size() == 0) {
            localeNotSelectedError = true;
            setLocaleErrorResourceSelector("GSR_MISSING_LOCALE_ERROR");
            validate = false;
        }
        
        // Validate that a channel is selected
        if (selectedChannels == null || selectedChannels.size() == 0) {
            channelNotSelectedError = true;
            setChannelErrorResourceSelector("GSR_MISSING_CHANNEL_ERROR");
            validate = false;
        }
        
        // The replace text has two potential errors, being null and when it 
        // exceeds the maximum string length of the database field.
        if (!StringUtils.isNotNull(replaceText)) {
            hasReplaceTextError = true;
            setReplaceErrorResourceSelector("GSR_REPLACE_TEXT_MISSING_ERROR");
            validate = false;
        } 
        else if (replaceText.length() > MAX_REPLACE_LENGTH) {
            hasReplaceTextError = true;
            setReplaceErrorResourceSelector("GSR_REPLACE_TEXT_MAXLENGTH_ERROR");
            validate = false;
        }      
        // validate starts from the result of validateFindText(), and the later checks only ever
        // set it to false. Every failing field is therefore flagged in one pass. Placing the
        // find-text call after another check would overwrite that check's false.
        return validate;
    }
    
    /**
     * Validation logic for the contents of the Find Text.  Checks to make sure
     * it exists and it's not too long, and, when "find whole words only" is set,
     * that it only contains allowed characters and entities.
     */
   private boolean validateFindText(){
       
       boolean valid = true;
       
       String findTextErrorResourceSelector = null;

       // The Find text has two potential errors, being null, and 
       // exceeding the maximum length        
       if (!StringUtils.isNotNull(findText)) {
           // Missing text skips both the length check and the whole-words check, since both need a
           // non-null string.
           findTextErrorResourceSelector = "GSR_FIND_TEXT_MISSING_ERROR";
       }
       else {
           // Length is counted on the raw text before any unescaping, so "&amp;" counts as 5. Text
           // that is too long still goes through the whole-words check, so both errors can show at
           // once.
           if (findText.length() > MAX_FIND_LENGTH) {
               findTextErrorResourceSelector = "GSR_FIND_TEXT_MAXLENGTH_ERROR";
           }
           
           if(findWholeWordsOnly && !validateForFindWholeWordsOnly(findText)){
               cannotDoFindWholeWordsOnlyError = true;
               setCannotDoFindWholeWordsOnlyErrorResourceSelector("GSR_FINDWHOLEWORDSONLY_DISALLOWED_ERROR");
               valid = false;
           }
           
       }
        
       // The length error and the whole-words error are flagged independently. Only the missing or
       // too-long case sets hasFindTextError.
       if (findTextErrorResourceSelector != null) {
           setFindErrorResourceSelector(findTextErrorResourceSelector);
           hasFindTextError = true;
           valid = false;
       }
          
       return valid;
   }
   
   /**
    * Checks that the find text only consists of characters (and, if allowed, entities) that may be
    * searched for while "find whole words only" is set.
    * 
    * @param findText to be searched for based on Find Whole Words Only
    * @return false if the characters cannot be searched for while whole words is set
    */ 
   private boolean validateForFindWholeWordsOnly(String findText) {
       // The whole text must match. With entities allowed it must be a run of allowed characters
       // and entity references. For example "caf&eacute;" passes this step, while "a&b" fails
       // because the bare "&" is in the excluded set.
       boolean ok = validateFindTextForFindWholeWordsOnlyJavaRX.matcher(findText).matches();
       
       // This pass runs only when entities are allowed. invalidEntitiesMap is only built in that
       // case, so it is never read while it is still null.
       if(ok && allowEntities){
           Matcher matcher = HTML_ENTITY_CAPTURING_RX.matcher(findText);
           while(matcher.find()){
               String entity = null;
               // groupCount is 3 for HTML_ENTITY_CAPTURING_RX. The three alternatives are
               // exclusive, so the loop stops at the single group that took part in the match.
               int groupCount = matcher.groupCount();
               boolean namedEntity = false;
               for(int i = 1; i <= groupCount; i++){
                   if(matcher.group(i) == null)
                       continue;
                   entity = matcher.group(i);
                   if (i == 1)  // named entity
                       namedEntity = true;
                   break;
               }
               if(entity != null){ // only one group is captured per match
                   String entityInLower = entity.toLowerCase();
                   // Names and hex digits are lowercased first, so "&AMP;" and "&#X26;" both hit
                   // the '&' entries. "a&amp;b" passes the pattern above but is rejected here,
                   // because "amp" names a disallowed character.
                   String value = invalidEntitiesMap.get(entityInLower);
                   if(value != null) { // entity of a disallowed character
                       ok = false;
                       break;
                   }
                   if(namedEntity) {
                       // HTMLEntities.get(String) returns -1 for a name it does not know. The name
                       // is passed as typed, so "&foo;" is rejected even though it fits the entity
                       // pattern.
                       if(0 > HTMLEntities.get(entity)){ // unknown named entity
                           ok = false;
                           break;
                       }
                   } 
               }
           }
       }
       return ok;
   }
   
   /**
    * This handles the one-time setup of the RX validators.
    * It uses synchronized such that all of the static stuff is initialized once per application runtime. 
    */
   private void initializeFindWholeWordsOnlyValidators(){
       // Locking on the class means concurrent first pages build the static validators only once.
       // initialized is set last, so an exception part-way leaves it false and the next instance
       // tries again.
       synchronized(GSRFind.class){
           if(!initialized){
               allowEntities = true;  // by default
               String allowEntitiesStr = Application.getProperty(VALIDATE_FINDTEXT_FOR_FIND_WHOLE_WORDS_ONLY_ALLOW_ENTITIES_PROPERTY_NAME);
               if(allowEntitiesStr != null && allowEntitiesStr.trim().length() > 0){
                   // Any non-blank value other than "false" (trimmed, any case) turns entities on.
                   // For example "no" or "0" still allows them.
                   allowEntities = !allowEntitiesStr.trim().equalsIgnoreCase("false"); 
                   if (logger.isDebugEnabled()) {
                      logger.debug(
                         "GSRFind: Allow Entities in Find Whole Words Only: Set to [" + allowEntities + "]"
                         + " using value [" + allowEntitiesStr + "]"
                         + " configured for application property [" + VALIDATE_FINDTEXT_FOR_FIND_WHOLE_WORDS_ONLY_ALLOW_ENTITIES_PROPERTY_NAME + "]");
                   }
               }
               // Both builders pass allowEntities to buildPatternStr, so it must be settled before
               // they run.
               initializeFindWholeWordsOnlyJavaValidator();
               initializeFindWholeWordsOnlyJSValidator();
               initialized = true; // finally declare completion of static init
           }
       }
   }   
   
   /**
    * Sets up the Javascript RX string and, if entities are allowed, the maps of invalid entities.
    */
   private void initializeFindWholeWordsOnlyJSValidator() {
       String javascriptRXStr 
           = Application.getProperty(VALIDATE_FINDTEXT_FOR_FIND_WHOLE_WORDS_ONLY_JS_RX_PROPERTY_NAME);
       
       // A blank JavaScript property falls back to the default, so the JavaScript RX string is
       // never null after this point.
       if ((javascriptRXStr == null) || (javascriptRXStr.trim().length() == 0)) {
           javascriptRXStr = VALIDATE_FINDTEXT_FOR_FIND_WHOLE_WORDS_ONLY_JS_RX_STR;
           if (logger.isDebugEnabled()) {
              logger.debug(
                  "GSRFind: Javascript RX: Using default value [" + javascriptRXStr + "]");
           }
       }
       else if (logger.isDebugEnabled()) {
          logger.debug(
              "GSRFind: Javascript RX: Using value [" + javascriptRXStr + "]"
              + " configured for application property [" + VALIDATE_FINDTEXT_FOR_FIND_WHOLE_WORDS_ONLY_JS_RX_PROPERTY_NAME + "]");
       }
       
       validateFindTextForFindWholeWordsOnlyJSRXStr 
           = buildPatternStr(javascriptRXStr, allowEntities);
       if(allowEntities){
           // The entity map comes from the JavaScript RX string, not the Java one. The server-side
           // entity check therefore follows the JavaScript character list, even when the two
           // properties differ.
           initializeEntityMap(javascriptRXStr);
       }else{
           invalidEntitiesJSMapStr = ""; // clear the existing string, if there is one
       }
   }

   /**
    * Builds the Javascript and Java maps of invalid entities from the characters of the given RX string.
    * Letters are skipped; every other character is mapped by its entity name (if any), its decimal value
    * and its hex value.
    * 
    * @param javascriptRXStr the RX string whose characters are taken as invalid characters
    */
   private void initializeEntityMap(String javascriptRXStr){
       
       // Keyed by character code. The stored value only marks the character as handled and is not
       // read otherwise.
       Map<Integer, String> dupDetectorMap = new HashMap<Integer, String>(); // characters already handled
       Map<String, String> javaMap = new HashMap<String, String>(); // names, decimal and hex values to hex values
       
       //Build the JS map
       final String LS = System.getProperty("line.separator");
       StringBuilder sb = new StringBuilder(128);
       sb.append("g_INVALID_HTML_ENTITIES = {").append(LS);
       
       // Loop through all of the possibly invalid chars
       boolean firstTime = true;
       for(int i = 0; i < javascriptRXStr.length(); i++){
           char c = javascriptRXStr.charAt(i);
           // Letters never get an entry, so the "s" of "\s" in the default string is skipped.
           // Every other character of the RX string is taken as an invalid character, including
           // its brackets, "^" and backslashes. This fits a negated class that lists the
           // disallowed characters.
           if((c >= 'A' && c <= 'Z')||(c >= 'a' && c <= 'z')){
               // letters are skipped
           }else{
               String entityName = null;
               int intK = c; // unicode number
               Integer intKey = intK;
               // The default string repeats the backslash many times. This lookup makes each
               // character code produce its entries only once.
               entityName = dupDetectorMap.get(intKey); // null unless the char was already handled
               if (entityName == null) {
               
                   entityName = HTMLEntities.get(intK); // non-null if the char has a named entity
                   
                   String hexInLower = Integer.toHexString((int)intKey).toLowerCase();
                   String javaScriptUnicodeChar = "\"\\\\u" + hexInLower + "\"";
                   
                   if (firstTime) {
                       firstTime = false;
                   }
                   else {
                       // The last line of each entry (the hex form) has no trailing comma, so the
                       // separator is written before the next entry instead. This way the final
                       // entry is not followed by a comma.
                       sb.append(",").append(LS);
                   }
                   if (entityName != null) {
                       dupDetectorMap.put(intKey, entityName);
                       
                       // Entities are looked up in lower-case
                       String entityNameInLower = entityName.toLowerCase();
                       // A named line ends with ", " and a JavaScript line comment, so the decimal
                       // and hex lines of the same character follow it inside the same object.
                       sb.append("\'" + entityNameInLower + "\':" + javaScriptUnicodeChar + ", // " + entityName).append(LS);
                       
                       // Only names need lowercasing. Decimal keys are digits and hex keys are
                       // already lower-case, so validateForFindWholeWordsOnly can lowercase any
                       // captured group before the lookup.
                       javaMap.put(entityNameInLower, hexInLower);
                   }else{
                       dupDetectorMap.put(intKey, hexInLower);
                   }
                   
                   // Decimal and hex forms map to the same hex value
                   javaMap.put(String.valueOf(intKey), hexInLower); 
                   javaMap.put(hexInLower, hexInLower);
                   
                   sb.append("\'" + intKey + "\':" + javaScriptUnicodeChar + ", // " + c).append(LS); // decimal form
                   sb.append("\'" + hexInLower + "\':" + javaScriptUnicodeChar); // hex form
                   
               }
           }
       } // end traversal through possible RX chars 
       sb.append("};").append(LS);
       // The statics are replaced only after the loop has finished building both results.
       invalidEntitiesJSMapStr = sb.toString();
       invalidEntitiesMap = javaMap;
   }


   /**
    * This sets up a java RX.
    */
   private void initializeFindWholeWordsOnlyJavaValidator() {
       String javaRXStr 
           = Application.getProperty(VALIDATE_FINDTEXT_FOR_FIND_WHOLE_WORDS_ONLY_JAVA_RX_PROPERTY_NAME);
       
       // The default is compiled first and is not guarded, so a PatternSyntaxException here would
       // abort initialization. Only the configured value below is caught.
       String defaultFullJavaRXStr = buildPatternStr(VALIDATE_FINDTEXT_FOR_FIND_WHOLE_WORDS_ONLY_JAVA_RX_STR, allowEntities);
       
       // Make sure that the default always works (fail-safe)
       Pattern javaRX 
       = Pattern.compile(defaultFullJavaRXStr);
       
       validateFindTextForFindWholeWordsOnlyJavaRX = javaRX;
       validateFindTextForFindWholeWordsOnlyJavaRXStr =  defaultFullJavaRXStr;
       
       // This is null when the property is missing or blank, and the default installed above then
       // stays.
       String fullJavaRXStr = buildPatternStr(javaRXStr, allowEntities);
       
       if (fullJavaRXStr == null) { // no property configured, keep the default
           /* intentionally empty */
       }
       else {
           try {
               javaRX 
                   = Pattern.compile(fullJavaRXStr);
               validateFindTextForFindWholeWordsOnlyJavaRX = javaRX;
               validateFindTextForFindWholeWordsOnlyJavaRXStr =  fullJavaRXStr;
               
               if (logger.isDebugEnabled()) {
                  logger.debug(
                      "GSRFind: Java RX: Using value [" + javaRXStr + "]"
                      + " configured for application property [" + VALIDATE_FINDTEXT_FOR_FIND_WHOLE_WORDS_ONLY_JAVA_RX_PROPERTY_NAME + "]");
               }
           }
           catch (PatternSyntaxException e) {
               // The default installed above remains in use. Because initialization runs once, the
               // configured value is ignored for the life of the application.
               logger.warn(
                   "GSRFind: Cannot compile pattern: [" + fullJavaRXStr + "]"
                   + ", built with value [" + javaRXStr + "]"
                   + " configured for application property [" + VALIDATE_FINDTEXT_FOR_FIND_WHOLE_WORDS_ONLY_JAVA_RX_PROPERTY_NAME + "]."
                   + " Proceeding with default value: [" + VALIDATE_FINDTEXT_FOR_FIND_WHOLE_WORDS_ONLY_JAVA_RX_STR + "]");
           } // end catch of bad RX syntax
       } // end if valid java RX defined
   }

   /**
    * Builds a full RX matching one or more of the characters of the given character RX and, if entities
    * are allowed, HTML entities. Returns null if the given RX is null or blank.
    */
   private String buildPatternStr(String patternStr, boolean allowEntities){
       String fullPatternStr = null;
       // A null or blank input yields null. The Java builder relies on that null to keep its
       // default.
       if ((patternStr == null) || (patternStr.trim().length() == 0)) { // nothing to build
           /* intentionally empty */
       }
       else {
           if(allowEntities){
               // Example with entities allowed: "^(?:&(?:...);|[^...])+$". Without entities the
               // result is "^[^...]+$". In that form "+" repeats only the last atom of patternStr,
               // so a value such as "ab" would become "^ab+$". A single character class behaves
               // the same in both forms.
               fullPatternStr = "^(?:" + HTML_ENTITY_RX_STR + "|" + patternStr + ")+$";
           }else{
               fullPatternStr = "^" + patternStr + "+$";
           }
       }
       return fullPatternStr;
   }
}
