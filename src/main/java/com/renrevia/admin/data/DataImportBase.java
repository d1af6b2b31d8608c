package com.renrevia.admin.data;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.exceptions.CVIOException;
import com.renrevia.foundation.utilities.Application;
import com.renrevia.foundation.utilities.CVAbstractFileManager;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.io.File;
import java.io.IOException;

/**
 * The base implementation of the file upload manager.
 */
public class DataImportBase extends AdminBasePage {

    /* ----------------------- data ----------------------- */

    /** A map of the names of the delimiters to their display values. */
    protected NSMutableDictionary nameDict = new NSMutableDictionary();

    /** Flag used to indicate if <b>TAB</b> is the delimiter. */
    public boolean isTab = false;

    /** Flag used to indicate if <b>SPACE</b> is the delimiter. */
    public boolean isSpace = false;

    /** Flag used to indicate if <b>SEMICOLON</b> is the delimiter. */
    public boolean isSemicolon = false;

    /** Flag used to indicate if <b>COMMA</b> is the delimiter. */
    public boolean isComma = false;

    /** Flag used to indicate if <b>OTHER</b> is the delimiter. */
    public boolean isOther = false;

    /** Flag used to indicate if <b>Pipe</b> is the delimiter. */
    public boolean isPipe = false;

    /** The other delimiter. */
    public String otherCharacter = null;

    /** The array of text qualifiers. */
    protected NSMutableArray textQualifierArray = null;

    /** The selected text qualifier. */
    public String selectedTextQualifier = null;

    /** Flag to indicate if the user specified a file or not. */
    protected boolean hasFile = true;

    /** Flag to indicate if the user specified a delimieter or not. */
    protected boolean hasDelimiter = true;

    /** Flag to indicate if the file is valid. */
    protected boolean isFileValid = true;

    /** Flag to indicate creation of the file in a temporary directory, specific to the session. */
    protected boolean useSessionTempDir = true;

    /** The {@link CVIOException} that was encountered during the file upload process. */
    protected CVIOException uploadFailureException = null;

    /** The file that was imported. */
    protected File importFile = null;

    /** The name of the file that is imported. */
    protected String fileName = null;

    /** The path to the imported file. */
    protected String filePath = null;

    /** The MIME type of the imported file. */
    protected String mimeType = null;

    /** The array of delimieters. */
    protected NSMutableArray delimiterArray = null;

    /** The current delimter to use when parsing the imported file. */
    public NSMutableDictionary currentDelimiter = null;

    /** The selected delimter dictionary. */
    public NSMutableDictionary selectedDelimiter = null;

    /** The delimter dictionary that represents the other delimieter. */
    protected NSMutableDictionary otherDelimiterDict = null;

    /** The selected date mask dictionary. */
    public NSDictionary selectedDateMaskDict = null;

    /** The selected time mask dictionary. */
    public NSDictionary selectedTimeMaskDict = null;

    /** Array of date mask dictionaries. */
    protected NSMutableArray dateMaskArray = null;

    /** Array of time mask dictionaries. */
    protected NSMutableArray timeMaskArray = null;

    /** The current date mask. */
    public NSDictionary currentDateMask = null;

    /** The current time mask. */
    public NSDictionary currentTimeMask = null;

    /** Key used to retrieve the tab label. */
    protected static final String SITE_WIDE_TAB_LABEL = "SITE_WIDE_TAB_LABEL";

    /** Key used to retrieve the space label. */
    protected static final String SITE_WIDE_SPACE_LABEL = "SITE_WIDE_SPACE_LABEL";

    /** Key used to retrieve the semicolon label. */
    protected static final String SITE_WIDE_SEMICOLON_LABEL = "SITE_WIDE_SEMICOLON_LABEL";

    /** Key used to retrieve the comma label. */
    protected static final String SITE_WIDE_COMMA_LABEL = "SITE_WIDE_COMMA_LABEL";

    /** Key used to retrieve the pipe label. */
    protected static final String SITE_WIDE_PIPE_LABEL = "SITE_WIDE_PIPE_LABEL";

    /** Key used to retrieve the other label. */
    protected static final String SITE_WIDE_OTHER_LABEL = "SITE_WIDE_OTHER_LABEL";

    /** The active users email address, used for notification. */
    public String userEmail = null;

    /** Flag to indicate if the user should be notified when the import is done. */
    public boolean notifyUserWhenDone = true;

    /* ----------------------- constructors ----------------------- */

    public DataImportBase(WOContext context) {
        super(context);
        // Read once at construction; awake() does not refresh it, so it stays the address of the
        // user active when the page was created.
        userEmail = super.activeUser().email();
    }

    /* ----------------------- accessors ----------------------- */

    /**
     * Lifecycle method. Reset the upload state.
     */
    @Override
    public void awake() {
        // Clears only the per-upload state, so a previous missing-file error or stale file does
        // not carry into the next request. Delimiter, qualifier, mask and notification choices are
        // kept.
        super.awake();
        hasFile = true;
        hasDelimiter = true;
        isFileValid = true;
        uploadFailureException = null;
        importFile = null;
        fileName = null;
        filePath = null;
        mimeType = null;
    }

    /**
     * Retrieve the array of text qualifiers.
     * 
     * @return The array of text qualifiers.
     */
    public NSMutableArray textQualifier() {
        // Built once per page instance and then reused. It holds the double quote and the single
        // quote; the "none" choice is a separate label, not an entry.
        if (textQualifierArray == null) {
            textQualifierArray = new NSMutableArray();
            textQualifierArray.addObject("\"");
            textQualifierArray.addObject("\'");
        }
        return textQualifierArray;
    }

    /**
     * Retrieve the label for the none text qualifier.
     * 
     * @return The label for the none text qualifier.
     */
    public String noneTextQaulifierLabel() {
        return super.getLocalizedResource("SITEWIDE_NONE_LABEL");
    }

    /**
     * Retrieve the array of date masks.
     * 
     * @return The array of date masks.
     */
    public NSMutableArray dateMaskArray() {
        // Each entry is a one-entry dictionary from the strftime-style mask to a sample rendering
        // of the same date. dateMaskKeyLabel() relies on there being exactly one key.
        if (dateMaskArray == null) {
            dateMaskArray = new NSMutableArray();
            dateMaskArray.addObject(new NSDictionary("%m/%d/%y", "01/27/05"));
            dateMaskArray.addObject(new NSDictionary("%m/%d/%Y", "01/27/2005"));
            dateMaskArray.addObject(new NSDictionary("%m-%d-%y", "01-27-05"));
            dateMaskArray.addObject(new NSDictionary("%m-%d-%Y", "01-27-2005"));
            dateMaskArray.addObject(new NSDictionary("%B %d, %Y", "January 27, 2005"));
            dateMaskArray.addObject(new NSDictionary("%b %d, %Y", "Jan 27, 2005"));
            dateMaskArray.addObject(new NSDictionary("%d %B %Y", "27 January 2005"));
            dateMaskArray.addObject(new NSDictionary("%d %b %Y", "27 Jan 2005"));
        }
        return dateMaskArray;
    }

    /**
     * Retrieve the repetition display key label of the date masks.
     * 
     * @return The repetition display key label of the date masks.
     */
    public String dateMaskKeyLabel() {
        // Needs currentDateMask set, normally by the repetition over dateMaskArray(). It returns
        // the mask itself, e.g. "%m/%d/%Y"; null throws NullPointerException.
        return (String) currentDateMask.allKeys().objectAtIndex(0);
    }

    /**
     * Retrieve the array of time masks.
     * 
     * @return The array of time masks.
     */
    public NSMutableArray timeMaskArray() {
        // Same one-entry shape as the date masks: the mask maps to a sample, e.g. "%I:%M %p" to
        // "04:45 PM".
        if (timeMaskArray == null) {
            timeMaskArray = new NSMutableArray();
            timeMaskArray.addObject(new NSDictionary("%H:%M:%S", "16:45:12")); // MILITARY w/ seconds
            timeMaskArray.addObject(new NSDictionary("%I:%M:%S %p", "04:45:12 PM")); // STANDARD w/ seconds
            timeMaskArray.addObject(new NSDictionary("%H:%M", "16:45")); // MILITARY
            timeMaskArray.addObject(new NSDictionary("%I:%M %p", "04:45 PM")); // STANDARD
        }
        return timeMaskArray;
    }

    /**
     * Retrieve the repetition display key label of the time masks.
     * 
     * @return The repetition display key label of the time masks.
     */
    public String timeMaskKeyLabel() {
        // Needs currentTimeMask set and holding one key, as timeMaskArray() builds them.
        return (String) currentTimeMask.allKeys().objectAtIndex(0);
    }

    /**
     * Retrieve the array of delimiters.
     * 
     * @return The array of delimiters.
     */
    public NSMutableArray delimiterArray() {
        // Order here is the display order. otherDelimiterDict stays null until this runs;
        // isValid() compares the selection against it to detect OTHER.
        if (delimiterArray == null) {
            delimiterArray = new NSMutableArray();
            delimiterArray.addObject(dictForDelimiter(SITE_WIDE_TAB_LABEL));
            delimiterArray.addObject(dictForDelimiter(SITE_WIDE_SPACE_LABEL));
            delimiterArray.addObject(dictForDelimiter(SITE_WIDE_SEMICOLON_LABEL));
            delimiterArray.addObject(dictForDelimiter(SITE_WIDE_COMMA_LABEL));
            delimiterArray.addObject(dictForDelimiter(SITE_WIDE_PIPE_LABEL));
            otherDelimiterDict = dictForDelimiter(SITE_WIDE_OTHER_LABEL);
            delimiterArray.addObject(otherDelimiterDict);
        }
        return delimiterArray;
    }

    /**
     * Retrieve the character that represents the input delimiter.
     * 
     * @param selectedDelimiter
     *            The selected delimiter, used to determine its value.
     * @return The character that represents the delimiter.
     */
    public char charDelimiter(NSMutableDictionary selectedDelimiter) {
        // Expects the one-entry dictionary built by dictForDelimiter. An unrecognised key, or
        // OTHER with otherCharacter null, yields '\0'.
        String key = (String) selectedDelimiter.allKeys().objectAtIndex(0);
        char del = '\0';
        if (key != null) {
            if (key.equals(SITE_WIDE_TAB_LABEL)) {
                del = '\t';
            } else if (key.equals(SITE_WIDE_SPACE_LABEL)) {
                del = ' ';
            } else if (key.equals(SITE_WIDE_SEMICOLON_LABEL)) {
                del = ';';
            } else if (key.equals(SITE_WIDE_COMMA_LABEL)) {
                del = ',';
            } else if (key.equals(SITE_WIDE_PIPE_LABEL)) {
                del = '|';
            } else if (key.equals(SITE_WIDE_OTHER_LABEL) && otherCharacter != null) {
                // Only the first character is used, e.g. "::" gives ':'.
                del = (otherCharacter).charAt(0);
            }
        }
        return del;
    }

    /**
     * Create the dictionary that represents the input delimiter.
     * 
     * @param key
     *            The key corrisponding with the displayed delimiter.
     * @return The dictionary representing the delimiter.
     */
    private NSMutableDictionary dictForDelimiter(String key) {
        // The key is the resource key, which charDelimiter() matches on. The value is its
        // localized text, which is what gets displayed.
        NSMutableDictionary delimiterDict = new NSMutableDictionary();
        delimiterDict.setObjectForKey(super.getLocalizedResource(key), key);
        return delimiterDict;
    }

    /**
     * Retreive the string representation of the selected delimiter.
     * 
     * @return The string representation of the selected delimeter.
     */
    public String delimiterString() {
        // Returns the localized display text of currentDelimiter, not the delimiter character.
        String key = (String) currentDelimiter.allKeys().objectAtIndex(0);
        String objectString = (String) currentDelimiter.objectForKey(key);
        return (String) currentDelimiter.objectForKey((String) currentDelimiter.allKeys().objectAtIndex(0));
    }

    /**
     * Simple accessor to indicate if the error message should be displayed.
     * 
     * @return <b>true</b> if there was a missing file or delimieter, <b>false</b> otherwise.
     */
    public boolean showPageError() {
        // isFileValid is never recomputed here or in isValid(); it is only reset to true in
        // awake().
        return !hasFile || !hasDelimiter || !isFileValid;
    }

    /**
     * Simple accessor to indicate if the no file error message should be displayed.
     * 
     * @return <b>true</b> if there was a missing file, <b>false</b> otherwise.
     */
    public boolean showNoFileError() {
        return !hasFile;
    }

    /**
     * Simple accessor to indicate if the no delimiter error message should be displayed.
     * 
     * @return <b>true</b> if there was a missing delimiter, <b>false</b> otherwise.
     */
    public boolean showNoDelimiterError() {
        return !hasDelimiter;
    }

    /**
     * Simple accessor to indicate if the file is valid (parsable/readable) given the input delimiter.
     * 
     * @return <b>true</b> if the file is valid, <b>false</b> otherwise.
     */
    public boolean showFileInvalidError() {
        return !isFileValid;
    }

    /**
     * Some basic validation.
     * 
     * @return <b>true</b> if all of the required fields were entered properly, <b>false</b> otherwise.
     */
    protected boolean isValid() {
        // Reset first so a result from an earlier call cannot leak into this one.
        hasFile = true;
        hasDelimiter = true;
        // A path that was set but whose file is not on disk counts as no file.
        if (importFile == null || !importFile.exists()) {
            hasFile = false;
        }
        if (selectedDelimiter == null) {
            hasDelimiter = false;
        } else if (selectedDelimiter.equals(otherDelimiterDict)) {
            if (otherCharacter == null || otherCharacter.trim().length() == 0) {
                hasDelimiter = false;
            }
        }
        return hasFile && hasDelimiter;
    }

    public String fileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        // Keeps the result of fileNameFromPathAndFileName rather than the raw value passed in.
        this.fileName = CVAbstractFileManager.fileNameFromPathAndFileName(fileName);
    }

    /**
     * Target path for the uploaded file, in the session temp directory or a newly created unique
     * directory. fileName should be set first, since File(dir, null) throws NullPointerException.
     * On IOException the error is logged and kept in uploadFailureException, and "" is returned.
     */
    public String preferredFilePath() {
        String preferredFilePath = null;
        try {
            File tmpDir = null;
            File preferredFile = null;
            if (useSessionTempDir) {
                preferredFile = new File(cvSession().sessionTempDirectory(), fileName);
            } else {
                tmpDir = Application.appInstance().createUniqueDirectoryInAppInstanceTempDirectory();
                preferredFile = new File(tmpDir, fileName);
            }
            preferredFilePath = preferredFile.getAbsolutePath();
        } catch (IOException ioe) {
            logger.error(ioe, ioe);
            uploadFailureException = new CVIOException(ioe);
            preferredFilePath = "";
        }
        return preferredFilePath;
    }

    public String filePath() {
        return filePath;
    }

    public void setFilePath(String actualFilePath) {
        // null is ignored, keeping any earlier path. importFile is rebuilt from the path so
        // isValid() can check that it exists.
        if (actualFilePath != null) {
            this.filePath = actualFilePath;
            this.importFile = new File(filePath);
        }
    }

    public String mimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public WOComponent cancelAction() {
        // Leaves without clearing any upload state on this page.
        return this.pageWithName("ManagementHome");
    }
}
