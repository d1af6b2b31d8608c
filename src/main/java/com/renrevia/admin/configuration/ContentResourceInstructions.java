/*
 * Admin page that shows where content resources live: it loads RESOURCE_HOST_URL, fixes the
 * resources folder name, and builds example paths for the active site; doneAction returns to
 * ConfigurationList.
 */
package com.renrevia.admin.configuration;

import com.renrevia.admin.application.AdminBasePage;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class ContentResourceInstructions extends AdminBasePage {


    public String resourceHostUrl  = null;
    public String resourcePathResources  = null;

    public ContentResourceInstructions(WOContext context) {
        super(context);
        resourceHostUrl = super.getConfigParameter("RESOURCE_HOST_URL");
        resourcePathResources = "resources";
    }

    public String liveExample() {
        // For a site key "demo", this gives
        // sites/demo/content/live/<CHANNEL_REF_KEY>/1000/<DOCID>/<LOCALE_CODE>/.
        return "sites/" + super.activeSite().referenceKey() + "/content/live/<CHANNEL_REF_KEY>/1000/<DOCID>/<LOCALE_CODE>/";
    }

    public String stagingExample() {
        return "sites/" + super.activeSite().referenceKey() + "/content/staging/<CHANNEL_REF_KEY>/1000/<DOCID>/<LOCALE_CODE>/<VERSION>/";
    }


    public WOComponent doneAction() {
        return pageWithName("ConfigurationList");
    }


}
