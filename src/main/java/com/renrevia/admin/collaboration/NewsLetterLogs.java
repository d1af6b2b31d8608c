/*
 * Shows a plain-text log of past sends for the newsletters, or the channel alerts, on the sites
 * the active user may see, latest first, and returns to the page it was opened from. The text is
 * built once per page instance and then kept.
 */
package com.renrevia.admin.collaboration;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.model.NewsLetter;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;

public class NewsLetterLogs extends AdminBasePage
{
    /**
     * Cached log text; it stays null after a database error, so the next logValue call tries
     * again.
     */
    private String _logValue = null;
    /**
     * Page that doneAction returns to; if it is a NewsLetterManagement page, its mode also decides
     * which list is logged.
     */
    public WOComponent retPage = null;

    public NewsLetterLogs(WOContext context)
    {
        super(context);
    }

    public String logValue()
    {
        if (_logValue == null)
        {
            // the sends of the list this page was opened from (newsletters or channel alerts), latest first
            boolean alerts = retPage instanceof NewsLetterManagement && ((NewsLetterManagement) retPage).isChannelAlert;
            try
            {
                NSArray sites = cvSession().allowedSitesForActiveUser();
                // Alerts are only listed when retPage is a management page in alert mode;
                // otherwise, even when retPage is null, newsletters are listed.
                NSArray letters = alerts ? NewsLetter.channelAlertsAssignedToSitesInLocale(defaultEditingContext(), activeLocale(), sites, false)
                    : NewsLetter.newsLettersAssignedToSitesInLocale(defaultEditingContext(), activeLocale(), sites, false);
                // Sorts by dateLastSent descending before formatting, so the newest send appears
                // on the first line.
                _logValue = generateLogs(EOSortOrdering.sortedArrayUsingKeyOrderArray(letters,
                    new NSArray(EOSortOrdering.sortOrderingWithKey("dateLastSent", EOSortOrdering.CompareDescending))));
            }
            catch (CVDatabaseException e)
            {
                logException(e);
            }
        }
        return _logValue;
    }

    /**
     * Writes one line per item that has been sent, with date, name, subject and sender separated
     * by two spaces; items never sent are skipped.
     */
    private String generateLogs(NSArray logs)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < logs.count(); i++)
        {
            NewsLetter letter = (NewsLetter) logs.objectAtIndex(i);
            if (letter.dateLastSent() != null)
            {
                sb.append(letter.dateLastSent()).append("  ").append(letter.displayName(activeLocale())).append("  ")
                    .append(letter.subject()).append("  ").append(letter.fromEmail()).append("\n");
            }
        }
        return sb.toString();
    }

    public WOComponent doneAction()
    {
        WOComponent nextPage = retPage;

        // Without a return page, goes to a new NewsLetterManagement page instead.
        if (nextPage == null)
        {
            nextPage = pageWithName("NewsLetterManagement");
        }

        return nextPage;

    }
}
