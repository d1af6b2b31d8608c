package com.renrevia.admin.reports;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.Application;
import com.renrevia.foundation.utilities.Version;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSComparator;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Admin page that renders JVM, WebObjects, host, database and miscellaneous settings plus runtime
 * statistics as HTML tables. Each key setter stores the key of one row, and the matching value
 * getter looks that key up. The setter must therefore be called before its getter.
 */
@SuppressWarnings("serial")
public class SupportStats extends AdminHoverListPage implements INavigationForm {

    public boolean method1 = true;
    public boolean method2 = false;
    public boolean method3 = false;
    public boolean method4 = false;
    public String lastTab = "1";

    private String key = "";
    private String woKey = "";
    private String sysKey = "";
    private String dbKey = "";
    public Properties jvmProps = null;
    NSDictionary statistics = null;
    public final String WOSTATS_MEMKEY = "Memory";
    public final String WOSTATS_DETAILS = "WebService";
    public final String WOSTATS_WEBSERVICE = "Details";
    public final String WOSTATS_STARTTIME = "StartedAt";
    public final String WOSTATS_PAGES = "Pages";
    public final String WOSTATS_SESSIONS = "Sessions";
    public final String WOSTATS_DIRECTACTIONS = "DirectActions";
    public final String WOSTATS_TRANSACTIONS = "Transactions";
    /**
     * This order is the display order of the system table; it is not sorted. "Host Name" and "IP
     * Address" are not JVM properties; the constructor adds them to jvmProps.
     */
    public final String[] systemkeys = { "Host Name", "IP Address", "os.name", "os.version", "os.arch", "IM_HOME",
            "user.name", "user.home", "user.dir", "user.country", "user.language", "user.timezone" };
    public PropertiesConfiguration appData = null;

    /**
     * Contructor.
     * @param context a WOContext object.
     */
    public SupportStats(WOContext context) {

        super(context);

        // System.getProperties() returns the live system properties object, so the two puts below
        // add "Host Name" and "IP Address" to the JVM-wide properties, not to a private copy.
        jvmProps = System.getProperties();
        if (jvmProps == null) {
            jvmProps = new Properties();
        }

        // Setting the hostname and ip
        try {
            // A failed host lookup is only logged. The page still builds, and both entries then
            // read as null.
            InetAddress addr = InetAddress.getLocalHost();
            String hostAddress = addr.getHostAddress();
            String hostName = addr.getHostName();
            jvmProps.put("Host Name", hostName);
            jvmProps.put("IP Address", hostAddress);
        } catch (Exception e) {
            logger.error(e, e);
        }

        Application.appInstance();
        appData = Application.appData;
        // The dictionary is fetched once here, and every usage table reads this same reference.
        statistics = application().statisticsStore().statistics();

    }

    /**
     * Render the ManagementHome page for the current active site.
     * @return a WOComponent object.
     */
    public WOComponent cancelAction() {

        WOComponent nextPage = pageWithName("ManagementHome");
        return nextPage;

    }

    /**
     * Return JVM Properties
     * @return a NSArray object.
     */
    public NSArray jvmPropeties() {

        NSMutableArray allKeys = new NSMutableArray();
        try {
            String keyForValue;
            Enumeration props = jvmProps.keys();
            while (props.hasMoreElements()) {
                keyForValue = (String) props.nextElement();
                // Keeps only keys not shown elsewhere: names starting with "WO" or "_WO" go to
                // woPropeties, and system keys go to systemProperties. A non-String key throws
                // ClassCastException, which is logged, and the keys gathered so far come back
                // unsorted.
                if (!keyForValue.startsWith("WO") && !keyForValue.startsWith("_WO") && !isSystemKey(keyForValue)) {
                    allKeys.addObject(keyForValue);
                }
            }
            allKeys.sortUsingComparator(NSComparator.AscendingCaseInsensitiveStringComparator);
        } catch (Exception e) {
            logger.error(e, e);
        }
        return allKeys;

    }

    /**
     * Return the WOKeys Properties
     * @return the WOKeys Properties
     */
    public NSArray woPropeties() {

        NSMutableArray allKeys = new NSMutableArray();
        try {
            String keyForValue;
            Enumeration props = jvmProps.keys();
            while (props.hasMoreElements()) {
                keyForValue = (String) props.nextElement();
                // Exact complement of the WO test in jvmPropeties, so every JVM property that is
                // not a system key appears in exactly one of the two lists.
                if (keyForValue.startsWith("WO") || keyForValue.startsWith("_WO")) {
                    allKeys.addObject(keyForValue);
                }
            }
            allKeys.sortUsingComparator(NSComparator.AscendingCaseInsensitiveStringComparator);
        } catch (Exception e) {
            logger.error(e, e);
        }
        return allKeys;

    }

    /**
     * Returns the property value for the key
     * @return the property value for the key
     */
    public String getPropertyValueForKey() {

        // Keys containing "url" (lower case only) are returned whole, because path.separator is
        // ":" on Unix and would cut a URL at its scheme. Every other value is split into one line
        // per path element, so "/a:/b" becomes "/a<br>/b<br>". The raw key is used here, not the
        // label from getKey(). The key must name an existing property, since a null value makes
        // the StringTokenizer constructor throw.
        String value = "";

        if (key.indexOf("url") > -1) {
            value = jvmProps.getProperty(key);
        } else {
            StringTokenizer st = new StringTokenizer(jvmProps.getProperty(key), jvmProps.getProperty("path.separator"));

            while (st.hasMoreTokens()) {
                value += st.nextToken() + "<br>";
            }
        }

        return value;

    }

    /**
     * Returns the WOKeys Property Value
     * @return the WOKeys Property Value
     */
    public String getWOPropertyValueForKey() {

        return jvmProps.getProperty(woKey);

    }

    /**
     * Returns the System Properties
     * @return the System Properties
     */
    public NSArray systemProperties() {
        return new NSArray(systemkeys);
    }

    /**
     * Returns the System Property Value for the key
     * @return the System Property Value for the key
     */
    public String getSystemPropertyValueForKey() {
        return jvmProps.getProperty(sysKey);
    }

    /**
     * Returns the Memory Usage
     * @return the Memory Usage
     */
    public String memoryUsage() {
        String html = "";

        try {
            // Values are printed as stored. If the Memory entry is missing, the exception is
            // thrown before anything is appended, so the method returns an empty string.
            NSDictionary mem = (NSDictionary) statistics.objectForKey(WOSTATS_MEMKEY);
            html += "<TABLE CELLSPACING=0 CELLPADDING=0 WIDTH=\"98%\" BORDER=0  ID=listbox><TR CLASS=header><TD WIDTH=\"70%\">"
                    + resolveResource("Memory Usage") + "</TD><TD WIDTH=\"30%\">" + resolveResource("(bytes)")
                    + "</TD></TR><TR" + zebraStripes() + "><TD>" + resolveResource("Total Memory") + "</TD><TD>"
                    + mem.objectForKey("Total Memory") + "</TD></TR>";
            html += "<TR><TD>" + resolveResource("Free Memory") + "</TD><TD>" + mem.objectForKey("Free Memory")
                    + "</TD></TR>";
            html += "</TABLE>";
        } catch (Exception e) {
            logger.error(e, e);
        }

        return html;
    }

    /**
     * Returns the Page Usage
     * @return the Page Usage
     */
    public String pageUsage() {
        String html = "";

        try {
            NSDictionary pages = (NSDictionary) statistics.objectForKey(WOSTATS_PAGES);

            html = "<TABLE CELLSPACING=0 CELLPADDING=0 WIDTH=\"98%\" BORDER=0  ID=listbox><TR CLASS=header><TD WIDTH=\"70%\">"
                    + resolveResource("Component Name") + "</TD><TD WIDTH=\"15%\">" + resolveResource("Served")
                    + "</TD><TD WIDTH=\"5%\">" + resolveResource("Min") + "</TD><TD WIDTH=\"5%\">" + resolveResource("Avg")
                    + "</TD><TD WIDTH=\"5%\">" + resolveResource("Max") + "</TD></TR>";

            // Rows follow the dictionary's key order without sorting. Rows with an even index (0,
            // 2, 4 …) get the stripe and hover handlers.
            NSArray allKeys = pages.allKeys();
            NSDictionary page;

            for (int i = 0; i < allKeys.count(); i++) {
                page = (NSDictionary) pages.objectForKey(allKeys.objectAtIndex(i));
                html += "<TR";
                if (i % 2 == 0) {
                    html += zebraStripes();
                }
                html += "><TD>" + allKeys.objectAtIndex(i) + "</TD><TD>" + page.objectForKey("Served") + "</TD><TD>"
                        + page.objectForKey("Min Resp. Time") + "</TD><TD>" + page.objectForKey("Avg Resp. Time")
                        + "</TD><TD>" + page.objectForKey("Max Resp. Time") + "</TD></TR>";
            }

            html += "</TABLE>";
        } catch (Exception e) {
            logger.error(e, e);
        }
        return html;
    }
    
    /**
     * Returns the last session stats
     * @return the last session stats
     */
    public String lastSessionStats() {
        String html = "";

        try {
            NSDictionary pages = (NSDictionary) statistics.objectForKey(WOSTATS_SESSIONS);
            
            // Returns an empty string when there is no Sessions dictionary or no last-session
            // entry.
            if(pages != null && pages.objectForKey("Last Session's Statistics") != null) {
                String sessionStats = pages.objectForKey("Last Session's Statistics")+"";
                if(sessionStats != null && sessionStats.length() > 0) {
                    html = "<TABLE CELLSPACING=0 CELLPADDING=0 WIDTH=\"98%\" BORDER=0  ID=listbox><TR CLASS=header><TD WIDTH=\"100%\">" + "Last Session's History" + "</TD></TR>";;
                    // The entry's string form is a parenthesised list of quoted strings. Removing
                    // the first "(\"" and the first "\")" and then splitting on the quote and
                    // comma characters turns ("a","b") into the rows a and b. Each delimiter is a
                    // single character, so a comma inside an entry also splits it. Empty tokens
                    // are skipped, so no blank rows appear.
                    sessionStats = sessionStats.replaceFirst("\\(\"", ""); 
                    sessionStats = sessionStats.replaceFirst("\"\\)", ""); 
                    StringTokenizer st = new StringTokenizer(sessionStats, "\",");
                    while (st.hasMoreTokens()) {
                        html += "<TR><TD WIDTH=\"100%\">"+st.nextToken()+"</TD></TR>";
                    }
                    html += "</TABLE>";
                }
            }
        } catch (Exception e) {
            logger.error(e, e);
        }
        return html;
    }

    /**
     * Returns the Session Usages
     * @return the Session Usages
     */
    public String sessionUsage() {
        String html = "";

        try {
            NSDictionary pages = (NSDictionary) statistics.objectForKey(WOSTATS_SESSIONS);

            html = "<TABLE CELLSPACING=0 CELLPADDING=0 WIDTH=\"98%\" BORDER=0  ID=listbox><TR CLASS=header><TD WIDTH=\"100%\" COLSPAN=2>"
                    + resolveResource("Session Statistics") + "</TD></TR>";
            NSMutableArray allKeys = new NSMutableArray(pages.allKeys());
            if(allKeys != null) {
                // These two entries have their own tables (sessionMemoryUsage and
                // lastSessionStats), so they are dropped here. Every other Sessions entry becomes
                // a row, with its name passed through resolveResource as the label.
                allKeys.removeObject("Avg. Memory Per Session");
                allKeys.removeObject("Last Session's Statistics");
            }
            
            for (int i = 0; i < allKeys.count(); i++) {
                html += "<TR";
                if (i % 2 == 0) {
                    html += zebraStripes();
                }               
                html += "><TD WIDTH=\"70%\">"
                        + resolveResource((String)allKeys.objectAtIndex(i)) 
                        + "</TD><TD WIDTH=\"30%\">"
                        + pages.objectForKey(allKeys.objectAtIndex(i)) 
                        + "</TD></TR>";
            }

            html += "</TABLE>";
        } catch (Exception e) {
            logger.error(e, e);
        }
        return html;
    }

    /**
     * Returns the Session Memory Usage
     * @return the Session Memory Usage
     */
    public String sessionMemoryUsage() {
        String html = "";

        try {
            NSDictionary pages = (NSDictionary) statistics.objectForKey(WOSTATS_SESSIONS);

            html = "<TABLE CELLSPACING=0 CELLPADDING=0 WIDTH=\"98%\" BORDER=0  ID=listbox><TR CLASS=header><TD WIDTH=\"70%\" >"
                    + resolveResource("Avg. Memory Usage Per Session (bytes)") + "</TD><TD WIDTH=\"30%\">"
                    + resolveResource("(bytes)") + "</TD></TR>";

            // This entry is read as a java.util.HashMap, not an NSDictionary. Any other map type
            // throws ClassCastException, which is logged, and only the header row is returned.
            HashMap page = (HashMap) pages.objectForKey("Avg. Memory Per Session");
            html += "<TR" + zebraStripes() + "><TD WIDTH=\"70%\">" + resolveResource("Total Memory") + "</TD><TD WIDTH=\"30%\">"
                    + page.get("Total Memory") + "</TD></TR>";
            html += "<TR><TD WIDTH=\"70%\">" + resolveResource("Free Memory") + "</TD><TD WIDTH=\"30%\">"
                    + page.get("Free Memory") + "</TD></TR>";
            html += "</TABLE>";
        } catch (Exception e) {
            logger.error(e, e);
        }
        return html;
    }

    /**
     * Return if this system key is present
     * @param key the key to check
     * @return if this system key is present
     */
    public boolean isSystemKey(String key) {

        boolean result = false;

        for (int i = 0; i < systemkeys.length; i++) {
            // The match ignores case, so "OS.NAME" also counts as a system key and is left out of
            // the JVM list.
            if (key.equalsIgnoreCase(systemkeys[i])) {
                result = true;
                break;
            }
        }

        return result;

    }

    /**
     * Return Database properties
     * @return Database properties
     */
    public NSArray dbPropeties() {

        NSMutableArray allKeys = new NSMutableArray();
        try {
            String keyForValue;
            // Only the five keys accepted by isDbProperty are listed, matched ignoring case. If
            // appData is null or reading fails, the error is logged and an empty or partial list
            // is returned.
            Iterator props = appData.getKeys();
            while (props.hasNext()) {
                keyForValue = (String) props.next();
                if (isDbProperty(keyForValue)) {
                    allKeys.addObject(keyForValue);
                }
            }
            allKeys.sortUsingComparator(NSComparator.AscendingCaseInsensitiveStringComparator);
        } catch (Exception e) {
            logger.error(e, e);
        }
        return allKeys;

    }

    /**
     * Returns Miscellaneous Properties List
     * @return Miscellaneous Properties List
     */
    public NSArray miscellaneousPropeties() {

        NSMutableArray allKeys = new NSMutableArray();
        try {
            String keyForValue;
            Iterator props = appData.getKeys();
            while (props.hasNext()) {
                keyForValue = (String) props.next();
                if (isMiscellaneousProperty(keyForValue)) {
                    allKeys.addObject(keyForValue);
                }
            }
            allKeys.sortUsingComparator(NSComparator.AscendingCaseInsensitiveStringComparator);
        } catch (Exception e) {
            logger.error(e, e);
        }
        return allKeys;

    }

    /**
     * Returns if the property is present in the Properties map
     * @param key Key to check
     * @return if the property is present in the Properties map
     */
    public boolean isDbProperty(String key) {

        boolean result = false;

        if (key.equalsIgnoreCase("DATABASE_TYPE")) {
            result = true;
        } else if (key.equalsIgnoreCase("JDBCDriver")) {
            result = true;
        } else if (key.equalsIgnoreCase("JDBCPlugin")) {
            result = true;
        } else if (key.equalsIgnoreCase("JDBCURL")) {
            result = true;
        } else if (key.equalsIgnoreCase("JDBCUserid")) {
            result = true;
        }

        return result;
    }

    /**
     * Returns if the property is present in the Properties map
     * @param key Key to check
     * @return if the property is present in the Properties map
     */
    public boolean isMiscellaneousProperty(String key) {

        boolean result = false;

        if (key.equalsIgnoreCase("domain.name")) {
            result = true;
        } else if (key.equalsIgnoreCase("full.text.max.index.terms")) {
            result = true;
        } else if (key.equalsIgnoreCase("im.threadpool.max.size")) {
            result = true;
        } else if (key.equalsIgnoreCase("im.threadpool.millis.alive")) {
            result = true;
        } else if (key.equalsIgnoreCase("instance.number")) {
            result = true;
        } else if (key.equalsIgnoreCase("webservices.app.url")) {
            result = true;
        }

        return result;
    }

    /**
     * Returns the DB property value
     * @return the DB property value
     */
    public String getDbPropertyValueForKey() {

        return appData.getString(dbKey);

    }

    /**
     * Returns the resolved key 
     * @return the resolved key 
     */
    public String getKey() {
        // The four key getters return the localized label, while the value lookups use the raw
        // key. Passing a getter's result back to its setter can therefore change which property is
        // read.
        return resolveResource(key);
    }

    /**
     * Sets the Key
     * @param val Key
     */
    public void setKey(String val) {
        key = val;
    }

    /**
     * Returns the resolved key
     * @return the resolved key
     */
    public String getWoKey() {
        return resolveResource(woKey);
    }

    /**
     * Sets the WOKey
     * @param val Key
     */
    public void setWoKey(String val) {
        woKey = val;
    }

    /**
     * Returns the resolved system key
     * @return the resolved system key
     */
    public String getSysKey() {
        return resolveResource(sysKey);
    }

    /**
     * Sets the System Key
     * @param val Key
     */
    public void setSysKey(String val) {
        sysKey = val;
    }

    /**
     * Returns the resolved DB Key
     * @return the resolved DB Key
     */
    public String getDbKey() {
        return resolveResource(dbKey);
    }

    /**
     * Sets the DB Key
     * @param val Key
     */
    public void setDbKey(String val) {
        dbKey = val;
    }

    /**
     * Resolve values for Resource String
     * @param resourceKey the key to resolve
     * @return the resolved key
     */
    public String resolveResource(String resourceKey) {

        // Builds the lookup key by dropping spaces and upper-casing, keeping other punctuation.
        // "Free Memory" becomes SUPPORTSTATS_FREEMEMORY and "os.name" becomes
        // SUPPORTSTATS_OS.NAME. When no resource is found (null, text starting with "Resource
        // Error", or the lookup key itself), the original key is shown. Null or empty input is
        // returned unchanged.
        String result = resourceKey;

        if (result != null && result.length() > 0) {
            result = result.replace(" ", "").toUpperCase();
            result = getLocalizedResource("SUPPORTSTATS_" + result);
            if (result == null || result.startsWith("Resource Error") || result.startsWith("SUPPORTSTATS_")) {
                result = resourceKey;
            }
        }

        return result;
    }

    /**
     * Returns Javascript onmouseover
     * @return Javascript onmouseover
     */
    public String zebraStripes() {

        // onmouseout restores "odd", so this string belongs only on rows that start as "odd".
        // Plain rows carry no hover handlers.
        return " class=\"odd\" onmouseover=\"javascript:this.className='selected';\" onmouseout=\"javascript:this.className='odd';\"";

    }

    /**
     * Render the ManagementHome page for the current active site.
     * @param actionChoice a String object.
     * @return a WOComponent object.
     */
    public WOComponent processForm(String actionChoice) {

        WOComponent nextPage = null;

        if (actionChoice != null) {
            // Only "cancelAction", compared after trimming and ignoring case, leads to another
            // page. Any other choice, including null, returns null.
            if (actionChoice.trim().equalsIgnoreCase("cancelAction")) {
                nextPage = cancelAction();
            }
        }

        return nextPage;
    }

    /**
     * Return the version
     * @return String
     */
    public String getVersion() {

        return Version.versionNumber();

    }

}
