/*
 * Builds the fixed list of configuration pages shown to administrators, each entry pairing a
 * localization key with the name of the page component to open. The constructor fills the list
 * once, adding the LDAP entry only when canViewLdap allows it. The navigation actions open
 * whichever entry or sub-entry is currently bound to item or subItem.
 */
package com.renrevia.admin.configuration;

import com.renrevia.admin.application.AdminHoverListPage;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

public class ConfigurationList extends AdminHoverListPage
{
	/**
	 * Entries in display order; item and subItem are set to the entry being rendered, which the go
	 * actions then open by name.
	 */
	public NSMutableArray<ConfigItem> items = null;
	public ConfigItem item = null;
	public ConfigItem subItem = null;
	
	
	public ConfigurationList(WOContext context)
    {
        super(context);
        
		items = new NSMutableArray();
        
        ConfigItem fileTransferConfig = new ConfigItem("CONFIGURATIONLIST_FILETRANSFER_LABEL","FileTransferConfig"); 
        
        // The file transfer entry is the only one given a sub-entry, for its instructions page.
        fileTransferConfig.addSubComponent("CONFIGURATIONLIST_FILETRANSFERINSTRUCTIONS_LABEL","ContentResourceInstructions");
        items.addObject(fileTransferConfig);

        
        /*
         * LDAP configuration is only listed when it may be viewed.
         */
        if(super.canViewLdap())
        {
            items.addObject(new ConfigItem("CONFIGURATIONLIST_LDAP_LABEL","LDAPConfig"));
        }
        
        items.addObject(new ConfigItem("CONFIGURATIONLIST_EMAIL_LABEL","EmailConfig"));
		items.addObject(new ConfigItem("CONFIGURATIONLIST_RENREVIA_SEARCH_CONFIG","RenreviaSearchConfig"));
		items.addObject(new ConfigItem("CONFIGURATIONLIST_DELEGATE_CLASSES","delegateConfiguration"));
		items.addObject(new ConfigItem("CONFIGURATIONLIST_TRANSLATION_DELEGATE_CLASS","DelegateTranslation"));
		items.addObject(new ConfigItem("CONFIGURATIONLIST_CREATE_LOOKUP_DATA","LookupDataConfiguration"));
		items.addObject(new ConfigItem("CONFIGURATIONLIST_FILE_ATTACHMENT","ContentFileAttachmentConfiguration"));
		items.addObject(new ConfigItem("OK_PASSWORD_CONFIG","PasswordConfig"));
		items.addObject(new ConfigItem("ESAPI_CONFIG_CUSTOMIZATION","ESAPIConfigCustomization"));
    }
	public WOComponent goToConfig()
    {
        // Depends on item being set to the chosen entry before this action runs.
        return pageWithName(item.component);
    }
	
	public WOComponent goToSubComponent()
    {
        return pageWithName(subItem.component);
    }
    
    /*
     * Loads the expert configuration mode page.
     */
    public WOComponent goToExpertMode()
	{
		return pageWithName("ListConfigParameter");
	}


    /**********************************************************************************************
     * Inner Class: ConfigItem
     *
     **********************************************************************************************/
	public class ConfigItem
	{
		public String itemName = null;
		public String component = null;
		private NSMutableArray subItems = null;
		
		public ConfigItem(String itemName, String component)
		{
			this.itemName = itemName;
			this.component = component;
		}
		
		/**
		 * The sub-entry list is created on the first call, so entries that never get a sub-entry
		 * keep it null.
		 */
		public void addSubComponent(String itemName, String component)
		{
			if (subItems == null)
			{
				subItems = new NSMutableArray();
			}
			
			ConfigItem val = new ConfigItem(itemName,component);
			subItems.addObject(val);
		}
		
		public NSArray subComponents()
		{
			// Returns null for entries without sub-entries, so callers must handle null as well as
			// an empty array.
			return subItems;
		}
	}
}
