/*
 * Builds the two parallel string columns, labels and values, of a global search-and-replace
 * request summary sheet, reading everything from one GSRRequestWrapper. init() fills both arrays
 * in a single pass and caches them. It lays out four sections: summary, find criteria, replace
 * criteria and options. Each section opens with a blank row and a heading row, and the locale and
 * channel lists take a variable number of rows. getColumnHeaders() and getData(wrapper) both
 * trigger init() on first use, so the wrapper must already hold its request and processing stats
 * by then.
 */
package com.renrevia.admin.content;

import com.renrevia.foundation.exceptions.CVDataFormatException;
import com.renrevia.foundation.utilities.DateTimeUtils;
import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.Locale;
import com.renrevia.services.spreadsheet.IDataExtractor;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class GSRRequestDataExtractor implements IDataExtractor<GSRRequestWrapper> {

    /**
     * Matches a run of one or more slashes, colons or whitespace characters, so each run collapses
     * to a single underscore; for example "a / b:c" becomes "a_b_c".
     */
    private static Pattern DATE_TO_FILENAME_RX = Pattern.compile("[/:\\s]+");

    /**
     * Set only through the constructor; every label, value and format used by init() comes from
     * this wrapper.
     */
    private GSRRequestWrapper wrapper = null;
    /**
     * Filled together with allData by init() and null until then; the two arrays always have equal
     * length, so index i of one labels index i of the other.
     */
    private String[] allHeaders;
    private String[] allData;

    public GSRRequestDataExtractor(GSRRequestWrapper requestWrapper) {
        wrapper = requestWrapper;
    }
    
    /**
     * Must list ten labels in the same order as the ten values in init()'s reportSummarySection,
     * or labels and values would sit on the wrong rows.
     */
    private String[] getReportSummarySectionHeaders() {
        String[] sectionHeaders = {
            wrapper.getLocalizedRequestedByLabel(),
            wrapper.getLocalizedStartDateLabel(),
            wrapper.getLocalizedEndDateLabel(),
            wrapper.getLocalizedTotalTimeToCompleteLabel(),
            wrapper.getLocalizedRequestStateLabel(),
            wrapper.getLocalizedDocumentsSelectedLabel(),
            wrapper.getLocalizedDocumentsPendingLabel(),
            wrapper.getLocalizedDocumentsUpdatedLabel(),
            wrapper.getLocalizedDocumentsPublishedLabel(),
            wrapper.getLocalizedDocumentsFailedLabel() 
        };
        return sectionHeaders;
    }
    
    /**
     * The find labels are split into a top part and a bottom part because init() puts the locale
     * and channel rows between them.
     */
    private String[] getFindCriterionSectionTopHeaders() {
        String[] sectionTopHeaders = {
            wrapper.getLocalizedFindLabel()
        };
        return sectionTopHeaders;
    }
    
    private String[] getFindCriterionSectionBottomHeaders() {
        String[] sectionBottomHeaders = {
                wrapper.getLocalizedMatchCaseLabel(),
                wrapper.getLocalizedFindWholeWordsOnlyLabel()
            };
        return sectionBottomHeaders;
    }
    
    private String[] getReplaceCriterionSectionHeaders() {
        String[] sectionHeaders = {
            wrapper.getLocalizedReplaceLabel(),
            wrapper.getLocalizedRetainCaseLabel()
        };
        return sectionHeaders;
    }

    private String[] getOptionSelectedSectionHeaders() {
        String[] sectionHeaders = {
            wrapper.getLocalizedBypassWorkflowLabel(),
            wrapper.getLocalizedSuppressSubscriptionsLabel(),
            wrapper.getLocalizedSuppressTranslationsLabel(),
            wrapper.getLocalizedSuppressNotificationLabel()
        };
        return sectionHeaders;
    }

    /**
     * Formats with the wrapper's active date-time format and turns a null result into "", so a
     * request with no completion date gets a blank cell.
     */
    String formatDateTime(NSTimestamp dateTime) {
        return StringUtils.nullAsBlank(
                        DateTimeUtils.formatNullableTimeStamp(
                                dateTime,
                                wrapper.activeLocaleDateTimeFormat()
                        )
        );
    }
    
    /**
     * Turns the checked CVDataFormatException into an IllegalArgumentException that quotes both
     * inputs, and maps a null result to "".
     */
    public static String formatNullableTimeStamp(NSTimestamp dateTime, String formatStr) {
        String result = "";
        try {
            result = DateTimeUtils.formatDate(dateTime, formatStr);
        } catch (CVDataFormatException e) {
            throw new IllegalArgumentException("ERROR: Cannot format NSTimestamp: [" + dateTime + "] with format: [" + formatStr + "]");
        }
        if (result == null)
            result = "";
        return result;
    }

    /**
     * Formats the timestamp first, so the result follows the wrapper's date-time format before
     * separators are replaced.
     */
    String asFileName(NSTimestamp dateTime) {
        String result = formatDateTime(dateTime);
        return asFileName(result);
    }

    String asFileName(String str) {
        return DATE_TO_FILENAME_RX.matcher(str).replaceAll("_");
    }

    /**
     * Returns one description per locale of the request, in the order the request gives them;
     * init() uses the list size to pad the header column.
     */
    private List<String> getLocaleNames() {
        List<String> localeNames = new ArrayList<String>();
        NSArray<Locale> locales = wrapper.getRequest().locales();
        for (Locale locale : locales) {
            localeNames.add(
                    locale.localeDesc()
            );
        }
        return localeNames;
    }

    /**
     * Channel names are resolved in the wrapper's active locale code, so changing that code before
     * init() changes these values.
     */
    private List<String> getChannelNames() {
        List<String> channelNames = new ArrayList<String>();
        NSArray<ContentChannel> contentChannels  = wrapper.getRequest().channels();
        for (ContentChannel contentChannel : contentChannels) {
            channelNames.add(
                    contentChannel.name(wrapper.activeLocaleCode())
            );
        }

        return channelNames;
    }

    /**
     * Reads the request, stats, total time and state from the wrapper in one pass. With 2 locales
     * and 1 channel the arrays have 12 summary rows, 10 find rows, 4 replace rows and 6 option
     * rows, so 32 rows each.
     */
    private void init() {
        String[] reportSummarySection =
            {
                wrapper.getRequest().requestorFullName(),
                formatDateTime(wrapper.getRequest().dateAdded()),
                formatDateTime(wrapper.getRequest().dateCompleted()),
                wrapper.getTotalTime(),
                wrapper.requestState(),
                String.valueOf(wrapper.getProcessingStats().getDocumentsSelected()),
                String.valueOf(wrapper.getProcessingStats().getDocumentsPending()),
                String.valueOf(wrapper.getProcessingStats().getDocumentsUpdated()),
                String.valueOf(wrapper.getProcessingStats().getDocumentsPublished()),
                String.valueOf(wrapper.getProcessingStats().getDocumentsFailed())
            };

        List<String> localeNames = getLocaleNames();
        List<String> channelNames = getChannelNames();

        String[] findCriterionSectionTop =
            {
                wrapper.getRequest().findText()
            };

        String[] findCriterionSectionBottom =
            {
                StringUtils.getYesNoString(wrapper.getRequest().matchCase()),
                StringUtils.getYesNoString(wrapper.getRequest().matchWholeWordsOnly())
            };

        String[] replaceCriterionSection =
            {
                wrapper.getRequest().replaceText(),
                StringUtils.getYesNoString(wrapper.getRequest().retainCase())
            };

        String[] optionsSelectedSection =
            {
                StringUtils.getYesNoString(wrapper.getRequest().bypassWorkflow()),
                StringUtils.getYesNoString(wrapper.getRequest().suppressSubscriptions()),
                StringUtils.getYesNoString(wrapper.getRequest().suppressTranslation()),
                StringUtils.getYesNoString(wrapper.getRequest().suppressNotificationToOwner())
            };

        // Each section's two leading blanks in the data column line up with the blank row and the
        // heading row in the header column.
        List<String> allData = new ArrayList<String>();
        allData.add(""); allData.add("");
        addAll(allData, reportSummarySection);

        allData.add(""); allData.add("");
        addAll(allData, findCriterionSectionTop);
        // The blank before each name list lines up with the Locales or Channels label, so the
        // names start on the row below their label.
        allData.add("");  allData.addAll(localeNames);
        allData.add(""); allData.addAll(channelNames);
        addAll(allData, findCriterionSectionBottom);

        allData.add(""); allData.add("");
        addAll(allData, replaceCriterionSection);

        allData.add(""); allData.add("");
        addAll(allData, optionsSelectedSection);

        List<String> allHeaders = new ArrayList<String>();

        allHeaders.add(""); allHeaders.add(wrapper.getLocalizedSummarySectionHeading());
        addAll(allHeaders, getReportSummarySectionHeaders());

        allHeaders.add(""); allHeaders.add(wrapper.getLocalizedFindSectionHeading());
        addAll(allHeaders, getFindCriterionSectionTopHeaders());
        allHeaders.add(wrapper.getLocalizedLocalesLabel());
        // One blank label per locale keeps the header column as long as the data column.
        addBlankRows(allHeaders, localeNames.size());
        allHeaders.add(wrapper.getLocalizedChannelsLabel());
        addBlankRows(allHeaders, channelNames.size());
        addAll(allHeaders, getFindCriterionSectionBottomHeaders());


        allHeaders.add(""); allHeaders.add(wrapper.getLocalizedReplaceSectionHeading());
        addAll(allHeaders, getReplaceCriterionSectionHeaders());

        allHeaders.add(""); allHeaders.add(wrapper.getLocalizedOptionsSectionHeading());
        addAll(allHeaders, getOptionSelectedSectionHeaders());

        // An empty typed array lets toArray return a String[] of the right size for both lists.
        String[] stringArray = new String[0];
        this.allHeaders = allHeaders.toArray(stringArray);
        this.allData = allData.toArray(stringArray); 
    }

    private static void addBlankRows(List<String> list, int numRowsToAdd) {
        for (int i = 0; i < numRowsToAdd; i++) {
            list.add("");
        }
    }

    private static void addAll(List<String> list, String[] array) {
        for (String item : array) {
            list.add(item);
        }
    }

    /**
     * Lazy: the first call builds both arrays, and later calls return the cached array even if the
     * wrapper has changed since.
     */
    private String[] getData() {
        if (allData == null) {
            init();
        }
        return allData;
    }

    /**
     * Shares the cache with getData(), so whichever is called first builds both arrays.
     */
    public String[] getColumnHeaders() {
        if (allHeaders == null) {
            init();
        }
        return allHeaders;
    }

    public String getSummaryPageTitle() {
        return wrapper.getLocalizedPageTitle();
    }

    /**
     * Accepts only the very wrapper given to the constructor, compared by identity; any other
     * instance, even an equal one, causes an IllegalArgumentException.
     */
    @Override
    public String[] getData(GSRRequestWrapper requestWrapper) {
        if (requestWrapper != wrapper)
            throw new IllegalArgumentException("ERROR: Cannot handle this!");

        return getData();
    }
}
