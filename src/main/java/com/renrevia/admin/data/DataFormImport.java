/*
 * Lets a user upload a delimited file and import its rows into a survey, optionally assigning
 * sites and newsletters and deleting existing data first. isValid checks the file and delimiter
 * and, as a side effect, builds the DataFormImportThread from the current choices. processForm
 * routes the action: when existing data is to be deleted, the thread waits until the confirmation
 * page calls deleteAction, which goes through performParse. performParse submits the stored thread
 * to the ThreadPool and clears it. Upload or thread-creation failures lead to an error page and
 * removal of the uploaded file or its directory.
 */
package com.renrevia.admin.data;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.utilities.ThreadPool;
import com.renrevia.model.NewsLetter;
import com.renrevia.model.Site;
import com.renrevia.model.Survey;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * This component provides the ability to import data from comma, tab, or any other delimited file.
 *
 */

public class DataFormImport extends DataImportBase implements INavigationForm, IDeletableContentContainer
{
	private static String _className = "DataFormImport";
    private Survey survey = null;
    public boolean deleteExisting = false;
    public boolean appendToList = true;
	public NewsLetter currentNewsLetter = null;
	private NSArray _availableNewsLetters = null;
	public NSArray<NewsLetter> selectedNewsletters = null;
    
    public NSArray<Site> selectedSites = null;
    public Site site = null; // the views list's item
    public boolean performValidation = false;
    public String userEmail = null;
    public boolean notifyUserWhenDone = true;
    private DataFormImportThread parseThread;
    private boolean importThreadCreationException = false;
    
    public DataFormImport(WOContext context)
    {
        super(context);
        
        useSessionTempDir = false;
    }
    
    /**
     * Both the security provider's authorization for this class and the system-site permission are
     * needed.
     */
    public boolean canDeleteSurvey()
    {
        return CVSecurityProvider.authorize((CVSession)session(), _className, "canDeleteSurvey") && systemSitePermission();
    }    
    
    /**
     * The notification address defaults to the active user's email, but only when that email is
     * set and not empty.
     */
    public void useSurvey(Survey value)
    {
        this.survey = value;
        if(super.activeUser() != null && super.activeUser().email() != null
        		&& !super.activeUser().email().equals(""))
        {
        	userEmail = super.activeUser().email();
        }
    }
    

   
    public boolean showNewsLetterSection()
    {
    	return survey.isNewsLetterForm() || survey.isChannelAlertForm();
    }
	
	public String newsLetterName()
	{
			return currentNewsLetter.displayName(((CVSession)session()).activeLocale());
	}
	
	// accessors for the list of available newsletters (for assignment)     
	public NSArray availableNewsLetters()
	{
		if(_availableNewsLetters == null)
		{
			try
			{
				if (survey.isNewsLetterForm())
				{
					_availableNewsLetters = NewsLetter.newsLettersAssignedToSurveyAndSitesInLocale(
						cvSession().defaultEditingContext(), 
						((CVSession)session()).activeLocale(), allowedSites(), survey, true,false);
					
					
				} 
				else if (survey.isChannelAlertForm()) 
				{
					_availableNewsLetters = NewsLetter.newsLettersAssignedToSurveyAndSitesInLocale(
						cvSession().defaultEditingContext(), 
						((CVSession)session()).activeLocale(), allowedSites(), survey, true,true);
				}
			}
			catch(CVDatabaseException exception)
			{
				ExceptionLogWriter.logException(exception, "ResultDetail.availableNewsLetters() Unable to generate news letter list for survey:"+survey);
			}
		}
		return _availableNewsLetters;
	}
	
		
	public NSArray allowedSites()
	{
		return ((CVSession)session()).allowedSitesForActiveUser();
	}
	
    
    public WOComponent confirmDeletion()
    {
        DeleteConfirmationPage nextPage = (DeleteConfirmationPage)pageWithName("DeleteConfirmationPage");
        nextPage.useDeletableContentPage(this);
        nextPage.useDeleteConfirmationMessage(super.getLocalizedResource("DELETECONFIRMATIONPAGE_CONTENTIMPORT"));
        return nextPage;
    }
    
    public WOComponent deleteAction()
    {
        WOComponent nextPage = performParse();
        return nextPage;
    }    
    
    
    /**
     * Each flag starts as true and is cleared by the check that fails. The thread is built
     * whenever the file exists, even when the delimiter check below then fails. A missing text
     * qualifier becomes character 0, and the notification email is passed only when
     * notifyUserWhenDone is set. An IllegalArgumentException from the thread constructor marks the
     * file invalid. A database error only sets importThreadCreationException, which the return
     * value ignores, so processForm checks it separately.
     */
    @Override
    protected boolean isValid()
    {
    	this.hasFile = true;
        this.hasDelimiter = true;
        this.isFileValid = true;
        if(this.importFile == null || !this.importFile.exists())
        {
        	this.hasFile = false;
        }
        else
        {
    		char selectedTextQualiferChar = (char)0;
    		if(this.selectedTextQualifier != null){
    			selectedTextQualiferChar = this.selectedTextQualifier.charAt(0);
    		}
    		
    		String emailToUse = null;
    		if(this.notifyUserWhenDone){
    			emailToUse = this.userEmail;
    		}
    		
    		NSMutableArray<String> sitesGuids = new NSMutableArray<String>();
			NSMutableArray<String> newsletterGuids = new NSMutableArray<String>();
			if(this.selectedSites != null)
			{
				for(Site site : this.selectedSites)
				{
					sitesGuids.addObject(site.guid());
				}	
			}
			if(this.selectedNewsletters != null)
			{
				for(NewsLetter newsletter : this.selectedNewsletters)
				{
					newsletterGuids.addObject(newsletter.guid());
				}	
			}
            
            try
            {
        		this.parseThread = new DataFormImportThread(this.survey.guid(), this.importFile, this.charDelimiter(this.selectedDelimiter), 
        				selectedTextQualiferChar, this.deleteExisting, sitesGuids, newsletterGuids, 
        				super.clientIpAddress(), emailToUse, super.activeUser().guid(),performValidation,
        				cvSession().smtpServer(), cvSession().useSmtpAuthentication(),cvSession().smtpUserName(), 
        				cvSession().smtpPassword(), cvSession().getConfigParameter("ADMIN_EMAIL"),
                        cvSession().getLocalizedResource("SITE_WIDE_IMPORT_EMAIL_SUBJECT"),
                        super.activeLocale().guid());
            }
            catch (CVDatabaseException cvdbe)
            {
            	logger.error(cvdbe,cvdbe);
                this.importThreadCreationException = true;
            }
            catch (IllegalArgumentException iae)
            {
            	logger.error(iae,iae);
            	this.isFileValid = false;
            }
        }
        
        if(this.selectedDelimiter == null)
        {
            this.hasDelimiter = false;
        }
        else if(this.selectedDelimiter.equals(this.otherDelimiterDict) && (this.otherCharacter == null || this.otherCharacter.trim().length() == 0))
        {
            this.hasDelimiter = false;
        }
        
        return this.hasFile && this.hasDelimiter && this.isFileValid;
    }
    
    
    /**
     * Depends on isValid having stored a thread. Clearing the field afterwards keeps the same
     * thread from being submitted a second time.
     */
    public WOComponent performParse()
    {
    	ThreadPool.execute(this.parseThread);
		this.parseThread = null;
		return pageWithName("DataMessagePage");
    }
    
    
    @Override
    public WOComponent cancelAction()
    {
        return pageWithName("DataFormImportManagement");
    }


    public WOComponent processForm(String actionChoice)
    {
        WOComponent nextPage = null;
        if(actionChoice != null)
        {
            if(actionChoice.trim().equalsIgnoreCase("performParse"))
            {
            	// After a failed upload, the partial file is deleted and a general I/O error page
            	// is shown instead of parsing.
            	if(this.uploadFailureException!=null){
            		if(this.importFile != null && !this.importFile.delete())
                    {
                        logger.warn("Unable to remove invalid upload file: "+this.importFile.getAbsolutePath());
                    }
                    nextPage = detailedErrorPage(pageWithName("RepositoryImport"), super.getLocalizedResource("DATAFORMIMPORT_ERROR_RETURN_LINK"),
                    		super.getLocalizedResource("DATAFORMIMPORT_ERROR_TITLE") ,
                    		super.getLocalizedResource("DATAFORMIMPORT_IO_ERROR") );
            	}
            	else{
	                if(this.isValid()){
	                	if(this.deleteExisting){
	                		nextPage = this.confirmDeletion();
	                	}
	                	else{
	                		nextPage = this.performParse();
	                	}
	                }
	                // A failure to create the thread overrides any page chosen above and deletes
	                // the whole parent directory of the uploaded file.
	                if (this.importThreadCreationException){
	            		nextPage = detailedErrorPage(pageWithName("RepositoryImport"), super.getLocalizedResource("DATAFORMIMPORT_ERROR_RETURN_LINK"),
	                    		super.getLocalizedResource("DATAFORMIMPORT_ERROR_TITLE") ,
	                    		super.getLocalizedResource("DATAFORMIMPORT_GENERAL_ERROR") );
	                	File tempDir = this.importFile.getParentFile();
	                	try
	                	{
							FileUtils.deleteDirectory(tempDir);
						}
	                	catch (IOException ioe)
	                	{
	                		logger.error("Unable to delete temp dir: "+tempDir+": "+ioe,ioe);
						}
	            	}
	            }
            }
            else if(actionChoice.trim().equalsIgnoreCase("cancelAction"))
            {
                nextPage = cancelAction();
            }
        }
        // The confirmation page's deleteAction still submits the thread built by isValid.
        if (!(nextPage instanceof DeleteConfirmationPage)) this.parseThread = null;
        return nextPage;
    }
}
