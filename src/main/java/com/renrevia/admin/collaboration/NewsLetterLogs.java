package com.renrevia.admin.collaboration;

import com.renrevia.admin.application.AdminBasePage;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;

public class NewsLetterLogs extends AdminBasePage
{
    private String _logValue = null;
    public WOComponent retPage = null;

    public NewsLetterLogs(WOContext context)
    {
        super(context);
    }

    public String logValue()
    {
        if (_logValue == null)
        {
        }
        return _logValue;
    }

    private String generateLogs(NSArray logs)
    {
        StringBuffer sb = new StringBuffer();

        return sb.toString();
    }

    /**
     * Returns to retPage when a caller has set it. Otherwise goes to the newsletter management
     * page.
     */
    public WOComponent doneAction()
    {
        WOComponent nextPage = retPage;

        if (nextPage == null)
        {
            nextPage = pageWithName("NewsLetterManagement");
        }

        return nextPage;

    }
}
