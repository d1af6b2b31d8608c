/*
 * Runs lookup data generation as a background progress task. performAction locks one editing
 * context and resolves the site by ID. It then drives a LookupDataGenerator through a fixed
 * sequence of event-generation calls, publishing localized status text and a 0 to 100 progress
 * value before each call. A system site makes the generator collect every repository, while any
 * other site limits it to that one. Start, completion and failure go to the generator's log
 * methods and the activity log. Once the lock is released, an optional plain-text mail goes to the
 * requesting user.
 */
package com.renrevia.admin.configuration;

import com.renrevia.admin.application.CVProgressThread;
import com.renrevia.model.EOFactory;
import com.renrevia.model.Site;
import com.renrevia.model.utilities.logs.audit.LookupDataActivityLog;
import com.renrevia.services.analytics.LookupDataGenerator;
import com.renrevia.services.application.CVLocalizedResourceManager;
import com.renrevia.services.application.CVMail;
import com.renrevia.services.application.CVMailInfo;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

public class LookupDataGeneratorThread extends CVProgressThread
{
    /**
     * Locale for every status string and for the mail text. activeSiteID is only a key; it is
     * resolved to a Site inside performAction.
     */
    private String activeLocaleID=null;
    private String activeSiteID=null;
    
    /**
     * Mail is sent only when this flag is true and userEmail is non-null and non-empty. mailInfo
     * is the caller's object, and its recipients, subject and text are overwritten before sending.
     */
    private boolean notifyUserWhenDone=false;
    private String userEmail = null;
    private CVMailInfo mailInfo = null;


    /**
     * Only stores the arguments; nothing is looked up or checked until performAction runs, so
     * problems with them surface there.
     */
    public LookupDataGeneratorThread(String activeLocaleID, String activeSiteID,boolean notifyUserWhenDone, String userEmail, CVMailInfo mailInfo)
    {
        super("Lookup Data Generator");
        this.activeLocaleID = activeLocaleID;
        this.activeSiteID = activeSiteID;
        this.notifyUserWhenDone = notifyUserWhenDone;
        this.userEmail = userEmail;
        this.mailInfo = mailInfo;
    }

    @Override
    public void performAction()
    {

        super.setMajorStatus(CVLocalizedResourceManager.resourceForKeyAndLocale("CONFIGURATIONLIST_CREATE_LOOKUP_DATA",activeLocaleID));
        super.setMinorStatus(CVLocalizedResourceManager.resourceForKeyAndLocale("LOOKUPDATA_GENERATOR_GENERATE",activeLocaleID));
        // Progress is passed as strings, with the total fixed at 100 so each step's value reads as
        // a percentage.
        super.setTotalProgress("100");
        super.setCurrentProgress("0");
        
        LookupDataGenerator lookupDataGenerator = new LookupDataGenerator();
        // The context is locked before the generator gets it and unlocked in the finally block, so
        // the lock is released even when a step throws. Because lock is called outside the try,
        // unlock runs only after lock has succeeded.
        EOEditingContext ec = EOFactory.actionEditingContext();
        ec.lock();
        lookupDataGenerator.setEditingContext(ec);
        // The same text goes to logStart, logCompleted and logFailed. It keeps the
        // all-repositories wording unless a non-system site is chosen below.
        String logInfo = "for all repositories";
        
        
        try {
            Site activeSite = (Site)Site.objectForID(ec,Site.eoEntityName(), this.activeSiteID);

            // number of progress steps below
            int totalActionItems = 22;

            // totalActionItems must equal the number of i++ steps below (22, counting the
            // completion step) so the last value is exactly 100. Double division keeps the
            // fraction: 100.0/22 ≈ 4.545, whereas integer 100/22 would give 4 and finish at 88.
            double progressFactor = (100.0 /totalActionItems);
            int i = 0;


            super.setMinorStatus(CVLocalizedResourceManager.resourceForKeyAndLocale("LOOKUPDATA_GENERATOR_CREATE_DIR",activeLocaleID));
            // First step gives round(1 × 4.545) = 5 and the second round(9.09) = 9. Adding or
            // removing a step means changing totalActionItems as well.
            i++;
            super.setCurrentProgress(String.valueOf(Math.round(i * progressFactor)));
            super.setMinorStatus(CVLocalizedResourceManager.resourceForKeyAndLocale("LOOKUPDATA_GENERATOR_GET_ALL_REPOSITORIES",activeLocaleID));

            //LOG Lookup data started
            LookupDataActivityLog.logLookupDataStarted();

            // A system site means all repositories. Otherwise the generator is scoped to this site
            // as its repository, and the log text names it by referenceKey.
            if(activeSite.isSystemSite()){
                lookupDataGenerator.getAllRepositories();
            }

            else{
                lookupDataGenerator.setRepository(activeSite);
                logInfo ="for repository " + activeSite.referenceKey();
            }
            lookupDataGenerator.logStart(logInfo);
            
            i++;
            super.setCurrentProgress(String.valueOf(Math.round(i * progressFactor)));
            super.setMinorStatus(CVLocalizedResourceManager.resourceForKeyAndLocale("LOOKUPDATA_GENERATOR_REPOSITORY",activeLocaleID));
            // Every block below keeps the same order: advance the counter, publish the percentage,
            // show the step's localized label, then run the generator call. The bar therefore
            // counts steps begun, not steps finished.
            lookupDataGenerator.generateRepositoryEvents();

            i++;
            super.setCurrentProgress(String.valueOf(Math.round(i * progressFactor)));
            super.setMinorStatus(CVLocalizedResourceManager.resourceForKeyAndLocale("LOOKUPDATA_GENERATOR_CATEGORY",activeLocaleID));
            lookupDataGenerator.generateCategoryEvents();

            i++;
            super.setCurrentProgress(String.valueOf(Math.round(i * progressFactor)));
            super.setMinorStatus(CVLocalizedResourceManager.resourceForKeyAndLocale("LOOKUPDATA_GENERATOR_CONTENT",activeLocaleID));
            lookupDataGenerator.generateContentEvents();

            i++;
            super.setCurrentProgress(String.valueOf(Math.round(i * progressFactor)));
            super.setMinorStatus(CVLocalizedResourceManager.resourceForKeyAndLocale("LOOKUPDATA_GENERATOR_RECOMMENDATION",activeLocaleID));
            lookupDataGenerator.generateRecommendationEvents();

            i++;
            super.setCurrentProgress(String.valueOf(Math.round(i * progressFactor)));
            super.setMinorStatus(CVLocalizedResourceManager.resourceForKeyAndLocale("LOOKUPDATA_GENERATOR_BOARD",activeLocaleID));
            lookupDataGenerator.generateBoardEvents();

            i++;
            super.setCurrentProgress(String.valueOf(Math.round(i * progressFactor)));
            super.setMinorStatus(CVLocalizedResourceManager.resourceForKeyAndLocale("LOOKUPDATA_GENERATOR_FORUM",activeLocaleID));
            lookupDataGenerator.generateForumEvents();

            i++;
            super.setCurrentProgress(String.valueOf(Math.round(i * progressFactor)));
            super.setMinorStatus(CVLocalizedResourceManager.resourceForKeyAndLocale("LOOKUPDATA_GENERATOR_MESSAGE",activeLocaleID));
            lookupDataGenerator.generateMessageEvents();

            i++;
            super.setCurrentProgress(String.valueOf(Math.round(i * progressFactor)));
            super.setMinorStatus(CVLocalizedResourceManager.resourceForKeyAndLocale("LOOKUPDATA_GENERATOR_TOPIC",activeLocaleID));
            lookupDataGenerator.generateTopicEvents();

            i++;
            super.setCurrentProgress(String.valueOf(Math.round(i * progressFactor)));
            super.setMinorStatus(CVLocalizedResourceManager.resourceForKeyAndLocale("LOOKUPDATA_GENERATOR_GROUP",activeLocaleID));
            lookupDataGenerator.generateUserGroupEvents();

            i++;
            super.setCurrentProgress(String.valueOf(Math.round(i * progressFactor)));
            super.setMinorStatus(CVLocalizedResourceManager.resourceForKeyAndLocale("LOOKUPDATA_GENERATOR_USER",activeLocaleID));
            lookupDataGenerator.generateUserEvents();

            i++;
            super.setCurrentProgress(String.valueOf(Math.round(i * progressFactor)));
            super.setMinorStatus(CVLocalizedResourceManager.resourceForKeyAndLocale("LOOKUPDATA_GENERATOR_REPUTATION",activeLocaleID));
            lookupDataGenerator.generateReputationEvents();

            i++;
            super.setCurrentProgress(String.valueOf(Math.round(i * progressFactor)));
            super.setMinorStatus(CVLocalizedResourceManager.resourceForKeyAndLocale("LOOKUPDATA_GENERATOR_VIEW",activeLocaleID));
            lookupDataGenerator.generateViewEvents();

            i++;
            super.setCurrentProgress(String.valueOf(Math.round(i * progressFactor)));
            super.setMinorStatus(CVLocalizedResourceManager.resourceForKeyAndLocale("LOOKUPDATA_GENERATOR_WORKFLOW",activeLocaleID));
            lookupDataGenerator.generateWorkflowEvents();

            i++;
            super.setCurrentProgress(String.valueOf(Math.round(i * progressFactor)));
            super.setMinorStatus(CVLocalizedResourceManager.resourceForKeyAndLocale("LOOKUPDATA_GENERATOR_STEP",activeLocaleID));
            lookupDataGenerator.generateWorkflowStepEvents();

            i++;
            super.setCurrentProgress(String.valueOf(Math.round(i * progressFactor)));
            super.setMinorStatus(CVLocalizedResourceManager.resourceForKeyAndLocale("LOOKUPDATA_GENERATOR_TEAM",activeLocaleID));
            lookupDataGenerator.generateWorkTeamEvents();

            i++;
            super.setCurrentProgress(String.valueOf(Math.round(i * progressFactor)));
            super.setMinorStatus(CVLocalizedResourceManager.resourceForKeyAndLocale("LOOKUPDATA_GENERATOR_CHANNEL",activeLocaleID));
            lookupDataGenerator.generateChannelEvents();

            i++;
            super.setCurrentProgress(String.valueOf(Math.round(i * progressFactor)));
            super.setMinorStatus(CVLocalizedResourceManager.resourceForKeyAndLocale("LOOKUPDATA_GENERATOR_LOCALE",activeLocaleID));
            lookupDataGenerator.generateLocaleEvents();

            i++;
            super.setCurrentProgress(String.valueOf(Math.round(i * progressFactor)));
            super.setMinorStatus(CVLocalizedResourceManager.resourceForKeyAndLocale("LOOKUPDATA_GENERATOR_SURVEY_TEMPLATE",activeLocaleID));
            lookupDataGenerator.generateSurveyTemplateEvents();

            i++;
            super.setCurrentProgress(String.valueOf(Math.round(i * progressFactor)));
            super.setMinorStatus(CVLocalizedResourceManager.resourceForKeyAndLocale("LOOKUPDATA_GENERATOR_SURVEY_QUESTION",activeLocaleID));
            lookupDataGenerator.generateSurveyQuestionEvents();

            i++;
            super.setCurrentProgress(String.valueOf(Math.round(i * progressFactor)));
            super.setMinorStatus(CVLocalizedResourceManager.resourceForKeyAndLocale("LOOKUPDATA_GENERATOR_SURVEY_ANSWER",activeLocaleID));
            lookupDataGenerator.generateSurveyAnswerEvents();


            // The last increment brings i to 22, so progress becomes round(22 × 100/22) = 100
            // before completion is logged.
            i++;
            super.setCurrentProgress(String.valueOf(Math.round(i * progressFactor)));
            lookupDataGenerator.logCompleted(logInfo);
            LookupDataActivityLog.logLookupDataEnded();
            // Reached only when every step returned normally; an exception jumps to the catch and
            // done is not set.
            super.setDone(true);
            
            
        } catch (Exception e){
            // Any exception from the site lookup or a generation step stops the sequence there.
            // The remaining steps are skipped, and the failure is logged with the same scope text.
            lookupDataGenerator.logFailed(logInfo,e);
        }
        
        finally {   
            ec.unlock();
        }

        // Send the mail Now...
        if(notifyUserWhenDone && ((this.userEmail!=null )&& (!this.userEmail.isEmpty()))){
            // Runs after the finally block on both the success and failure paths, with the context
            // already unlocked. Any exception here, including one from a null mailInfo, is caught
            // and given to logNotificationError, so it cannot escape performAction.
            try{
                // The recipient list is replaced by this single address. Subject and body use the
                // same locale as the status text.
                this.mailInfo.tos = new NSArray(this.userEmail);
                this.mailInfo.subject = CVLocalizedResourceManager.resourceForKeyAndLocale("SITE_WIDE_IMPORT_EMAIL_SUBJECT",activeLocaleID);
                this.mailInfo.textContent = CVLocalizedResourceManager.resourceForKeyAndLocale("LOOKUPDATA_GENERATOR_COMPLETED",activeLocaleID);
                CVMail.sendPlainTextMail(this.mailInfo);
            }catch(Exception e){ lookupDataGenerator.logNotificationError(e);}
        }
        
    }

}
