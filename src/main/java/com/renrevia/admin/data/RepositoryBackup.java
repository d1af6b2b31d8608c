/*
 * Backs an export page whose form chooses between exporting the whole repository or selected
 * content channels, with options for categories, user groups, content, download and an e-mail
 * notice. processForm dispatches on the action name; generateExport runs isValid, which for a
 * partial export collects the data lists and channel-backed source channels the selected channels
 * refer to, and starts the export only when none were found. Otherwise showMessage stays set and
 * continueAction starts the export with the lists already gathered. exportPage packs the options
 * into an ExportDataWrapper, hands it to an ExportDataThread run through ThreadPool, and returns a
 * ProgressComponent given that thread.
 */
package com.renrevia.admin.data;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.admin.application.ProgressComponent;
import com.renrevia.foundation.data.ExportDataWrapper;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ThreadPool;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.DataList;
import com.renrevia.model.XMLSchemaAttribute;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.io.File;
import java.io.IOException;

public class RepositoryBackup extends AdminBasePage implements INavigationForm {
	
	//Import/Export specific
    public     NSMutableArray    items    = new NSMutableArray();
    /**
     * Passed to the wrapper as setLeaveOnServer.
     */
    public     boolean            keepChecked = true;
    /**
     * When true the export is built with the session temp directory.
     */
    public	   boolean            downloadChecked = false;
    public	   boolean			  notifyUserWhenDone = false;
    public	   String		      userEmail = "";
    private    NSArray            contentChannels=null;
    public     boolean            exportContents = true; 
    public     NSArray             selectedChannels = null;
    public     ContentChannel     channel = null;
    public     boolean            exportAll = true;
    public     boolean            channelsError = false;
    public     boolean            pageError = false;
    public     boolean            showMessage = false;
    /**
     * Both lists are rebuilt by isValid and handed to the export thread.
     */
    public     NSMutableArray     dependentChannels = new NSMutableArray();
    public     NSMutableArray     dataListsForChannel = new NSMutableArray();
    public     DataList           dataList = null;
    public     boolean			  includeCategories = false;
    public	  boolean			  includeUserGroups = false;
    public	  boolean			  includeContent = true;

    
    public RepositoryBackup(WOContext context)
    {
        super(context);
    }

    /**
     * Resets every flag and both lists first, so results never carry over from an earlier
     * submission; returns false only when a partial export has no channel selected, since
     * pageError just mirrors channelsError.
     */
    public boolean isValid()
    {
		pageError = false;
		channelsError =false;
		showMessage = false;
		dependentChannels = new NSMutableArray();
		dataListsForChannel = new NSMutableArray();
		
		// Only a partial export inspects channels. Every list-type attribute of each selected
		// channel adds its data list and, when that list is channel-backed, the channel it draws
		// from. containsObject keeps both lists free of duplicates. Both lists start empty on
		// each call, so only the current selection is reflected.
		if(!exportAll) // Validate the selected channels
		{			
			// A partial export with no channel chosen is the only error case.
			if(selectedChannels == null || selectedChannels.count()== 0)
				channelsError = true;
			else 
			{
				for(int i = 0; i < selectedChannels.count(); i++)
				{
					ContentChannel c = (ContentChannel)selectedChannels.objectAtIndex(i);				
					NSArray atts = c.allAttributesForChannel();
					for(int j=0; j < atts.count(); j++)
					{
						XMLSchemaAttribute att = (XMLSchemaAttribute)atts.objectAtIndex(j);
						if(att.isListType())
						{
							if(att.dataList()!= null && att.dataList().isChannelType() && 
							   att.dataList().contentChannel() != null && 
							   !dependentChannels.containsObject(att.dataList().contentChannel()))	
							{								
								dependentChannels.addObject(att.dataList().contentChannel());								
							}
							if(att.dataList()!= null && 
							   !dataListsForChannel.containsObject(att.dataList()))	
							{								
								dataListsForChannel.addObject(att.dataList());								
							}							
						}
					}
					                                           
				}
			}
		} 

		// Any referenced data list turns on showMessage; each validation and continueAction turn it off.
		if(dataListsForChannel.count() > 0)
			showMessage = true;

		pageError =  channelsError;
		
		return !pageError;
    }

    /**
     * Localized error page whose back link leads to the ExportData page; exportPage also gives it
     * to the thread before starting it.
     */
    public WOComponent errorPage()
    {
        return super.detailedErrorPage(
            pageWithName("ExportData"),
            super.getLocalizedResource("EXPORTDATA_ERROR_BACK_LINK"), 
            super.getLocalizedResource("EXPORTDATA_ERROR_TITLE"), 
            super.getLocalizedResource("EXPORTDATA_ERROR_MESSAGE"));
    }

    /**
     * Returns null without exporting when validation fails or a data list needs confirming. With
     * exportAll set the lists stay empty and validation passes, so a full export always starts
     * here.
     */
    public WOComponent generateExport()
    {   	
		WOComponent nextPage = null;
	
		if(isValid() && !showMessage)
		{
			nextPage = exportPage();
		}

		return nextPage;
    }
    
    public WOComponent exportPage()
    {
		WOComponent nextPage = null;
		
		try
		{
			File tempDir = null;
			
			// A temp directory is fetched only for a download; without one the thread is built
			// with the constructor that takes no directory.
			if (downloadChecked)
				tempDir = cvSession().sessionTempDirectory();
			
			ProgressComponent progressComponent = (ProgressComponent)pageWithName("ProgressComponent");
			ExportSummary donePage = (ExportSummary)pageWithName("ExportSummary");	
	
			ExportDataWrapper wrapper = new ExportDataWrapper(
											cvSession().smtpServer(),
											cvSession().useSmtpAuthentication(), 
											cvSession().smtpUserName(), 
											cvSession().smtpPassword(),
											cvSession().getConfigParameter("ADMIN_EMAIL"));
	
			wrapper.setExportRepository(exportAll);
			// Channel guids are passed even for a full export; the array is empty when nothing is
			// selected.
			wrapper.setContentChannels(guidsForSelectedChannels());
			
			wrapper.setExportContentData(exportContents);			
			wrapper.setExportCategories(includeCategories);
			wrapper.setExportUserGroups(includeUserGroups);
			wrapper.setLeaveOnServer(keepChecked);
			wrapper.setIncludeContent(this.includeContent);
			wrapper.setNotifyWhenDone(notifyUserWhenDone);
			wrapper.setUserEmail(userEmail);
			wrapper.setFullName(activeUser().fullName());
	
			ExportDataThread thread = null;
			
			if (downloadChecked)
				thread = new ExportDataThread(wrapper, activeLocale().guid(), activeSite().guid(), tempDir);
			else
				thread = new ExportDataThread(wrapper, activeLocale().guid(), activeSite().guid() );
	
			thread.setProgressComponent(progressComponent);
			thread.setNextPageComponent(donePage);
			// These lists come from the latest isValid call, which continueAction relies on
			// because it does not validate again.
			thread.setDataListsForChannel(dataListsForChannel);
			thread.setDependentChannels(dependentChannels);
			thread.setErrorPage(errorPage());
	
			progressComponent.useThread(thread);
			progressComponent.setWrapperPage("ClearWrapper");
			progressComponent.setPageTitle(super.getLocalizedResource("EXPORTDATA_PAGE_TITLE"));
			ThreadPool.execute(thread);
			nextPage = progressComponent;
		}
		catch (IOException ioe)
		{
			// An IOException raised anywhere in the setup above is logged and the error page is
			// returned instead of the progress page.
			logger.error(ioe, ioe);
			nextPage = errorPage();
		}
		
		return nextPage;
    }
    
    /**
     * Returns the guid of each selected channel in selection order, or an empty array when
     * selectedChannels is null.
     */
    public NSArray guidsForSelectedChannels() 
    {
    	NSMutableArray ret = new NSMutableArray();
    	if (selectedChannels != null) 
    	{
    		for (int i=0; i < selectedChannels.count(); i++) 
    		{
    			ContentChannel cc = (ContentChannel)selectedChannels.objectAtIndex(i);
    			ret.addObject(cc.guid());
    		}
    	}
    	return ret;    	
    }
    
    /**
     * Needs channel set before it is called; the name is taken for the active locale.
     */
    public String channelName()
    {
    	return channel.name(super.activeLocale());
    }
 
	/**
	 * Needs dataList set before it is called; the name is taken for the active locale.
	 */
	public String dataListName()
    {
    	return dataList.name(super.activeLocale());
    }	


    //////////////////////////////////////////////////////////////
    //                   INavigationForm interface logic
    //////////////////////////////////////////////////////////////
    public WOComponent cancelAction()
    {
    	return pageWithName("ManagementHome");
    }

    /**
     * Clears the notice and exports without calling isValid again, so the selection and lists from
     * the last validation are used.
     */
    public WOComponent continueAction()
    {
		showMessage = false;
		return exportPage();
    }
   
    /**
     * Matches the trimmed action name ignoring case; a null or unknown name returns null.
     */
    public WOComponent processForm(String actionChoice)
    {
        WOComponent nextPage = null;
        if ( actionChoice!= null )
        {
            if ( actionChoice.trim().toUpperCase().equalsIgnoreCase("generateExport") )
                nextPage = generateExport();
            else if ( actionChoice.trim().equalsIgnoreCase("cancelAction") )
                nextPage = cancelAction();
            else if ( actionChoice.trim().equalsIgnoreCase("continueAction") )
                nextPage = continueAction();
        }

        return nextPage;
    }
}
