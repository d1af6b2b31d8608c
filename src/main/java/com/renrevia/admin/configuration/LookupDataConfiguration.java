/*
 * Starts the lookup data generator on a background thread, shows its progress, can mail the user
 * when it finishes, and opens the generator's log directory. The constructor fills in userEmail
 * from the active user and sets the mail sender to the session's admin email.
 * continueWithProgressThread links the thread and the ProgressComponent in both directions, then
 * hands the thread to ThreadPool. processForm maps navigation choices onto the three actions.
 */
package com.renrevia.admin.configuration;

import com.renrevia.admin.Application;
import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.admin.application.ProgressComponent;
import com.renrevia.admin.management.LogFileList;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ThreadPool;
import com.renrevia.services.application.CVMailInfo;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * LookupData Configuration page allows the user to
 * 1. Run Lookup data generator in a separate thread
 * 2. View the logs
 * 3. Be notified by mail when the generator is done.
 */
public class LookupDataConfiguration extends AdminBasePage implements INavigationForm {

	public String messageFontClass = "normal";
	public String titleFontClass = "sectiontitle";
	public String linkFontClass = "normal";
	public String userEmail = null;
	public boolean notifyUserWhenDone = false;
	public CVMailInfo mailInfo = null;
	
	private static Logger logger = Logger.getLogger(LookupDataConfiguration.class);
	
	public LookupDataConfiguration(WOContext context) {
		super(context);
		// The email is prefilled from the active user and stays editable on the form before the
		// thread is started.
		userEmail = super.activeUser().email();
		mailInfo  = cvSession().mailInfo();  
		// The mail info handed to the generator thread carries the session's admin email as its
		// sender.
		mailInfo.from = cvSession().adminEmail();
	}
	
	public WOComponent processForm(String actionChoice) {
		WOComponent nextPage = null;
		if (actionChoice != null) {
			// Matching ignores case and surrounding spaces; an unmatched choice returns null.
			if (actionChoice.trim().equalsIgnoreCase("viewLogsAction"))
				nextPage = viewLogsAction();
			else if (actionChoice.trim().equalsIgnoreCase("continueWithProgressThread"))
				nextPage = continueWithProgressThread();
			else if (actionChoice.trim().equalsIgnoreCase("goReturnPage"))
				nextPage = goReturnPage();
		}
		return nextPage;
	}

	/* proceed with process of generating lookup data in a seperate thread notify user when done if selected
	 * display ProgressComponent */
	public WOComponent continueWithProgressThread(){
		ProgressComponent  progressPage = pageWithName(ProgressComponent.class);
		// The progress page is shown in ClearWrapper and returns to ConfigurationList when it
		// finishes.
		progressPage.setWrapperPage("ClearWrapper");
		progressPage.setReturnComponent(pageWithName(ConfigurationList.class));
		
		// Locale and site are passed as guids, together with the notify flag, email and mail info
		// as they stand when the action runs.
		LookupDataGeneratorThread thread = new LookupDataGeneratorThread(
				super.activeLocale().guid(), super.activeSite().guid(), notifyUserWhenDone, userEmail, mailInfo  );
		
		// The thread gets its progress page and its next page, and the page gets its thread,
		// before execute is called, so all links exist before the thread starts.
		thread.setProgressComponent(progressPage);
		thread.setNextPageComponent(progressPage.getReturnComponent());
		progressPage.useThread(thread);
		ThreadPool.execute(thread);
		return progressPage;
	}

    /* Invokes Log file list page to show the lookup data generator logs */
    public WOComponent viewLogsAction()
    {
    	LogFileList nextPage = null;
        nextPage = pageWithName(LogFileList.class);
        // E.g. a logs directory of "/var/logs" gives "/var/logs/LOOKUPDATA/analytics", so the
        // parent is "/var/logs/LOOKUPDATA" and the current directory is "analytics".
        nextPage.file = new File(Application.appInstance().logsDirectory()+"/LOOKUPDATA/analytics");
        nextPage.ParentDirectory = nextPage.file.getParent();
        nextPage.CurrentDirectory = nextPage.file.getName();
        // The file list comes from that one directory, and listDirs then lists its parent.
        nextPage.fileList = nextPage.traverseDirectory(nextPage.file);
        nextPage.setWODisplayGroup();
        nextPage.DirList = nextPage.listDirs(nextPage.ParentDirectory);
        return nextPage;
    }

    /* goes to configuration list page */
    public WOComponent goReturnPage() {
        return pageWithName(ConfigurationList.class);
    }  
    
	public String getMessageToUser () {
		return cvSession().getLocalizedResource(super.activeLocale(), "LOOKUPDATA_GENERATOR_LONG_PROCESS_WARNING");
	}
	
	public String getViewLogsMessage () {
		return cvSession().getLocalizedResource(super.activeLocale(), "LOOKUPDATA_VIEW_CURRENT_LOGS");
	}
	
	public boolean isNotifyUserWhenDone() {
		return notifyUserWhenDone;
	}

	public void setNotifyUserWhenDone(boolean notifyUserWhenDone) {
		this.notifyUserWhenDone = notifyUserWhenDone;
	}
}
