/*
 * Admin page that edits the site's file-upload settings: four regular expressions (content,
 * discussion board, form and user avatar attachments), a comma-separated extension list for
 * CKFinder link uploads, and three MIME-validation flags. The constructor loads the current values
 * into public fields that the template binds to, and processForm routes the posted action name to
 * save, return, override or revert. Saving runs validateREGEX and then
 * validateCKFinderAllowedExtensions. Only if both pass does saveChanges stage each value,
 * audit-log the ones that differ from the stored value, and hand them to the configuration
 * manager. Both save and revert rebuild a CKFinder ResourceType from the extension list and put it
 * in the servlet HTTP session. The inherited errorOccurred flag and the per-field error flags link
 * validation to the error display.
 */
package com.renrevia.admin.configuration;

import com.ckfinder.connector.data.ResourceType;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.foundation.utilities.CVConfigParameterChecker;
import com.renrevia.foundation.utilities.CVConfiguration;
import com.renrevia.model.utilities.logs.security.SecurityAuditLog;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ContentFileAttachmentConfiguration extends AbstractConfigBasePage {

    private static Logger logger = Logger.getLogger(ContentFileAttachmentConfiguration.class);
    /**
     * CSS class names the template reads as fixed values.
     */
    public final String   messageFontClass = "normal";
    public final String   titleFontClass   = "sectiontitle";
    public final String   linkFontClass    = "normal";

    /**
     * Hold the values loaded in the constructor until form binding overwrites them with posted
     * text; these are the strings validateREGEX compiles and saveChanges stores.
     */
    public String         contentAttachmentREGEX           = null;
    public String         forumAttachmentREGEX             = null;
    public String         formAttachmentREGEX              = null;
    public String         userAvatarAttachmentREGEX        = null;
    /**
     * Comma-separated extension list; validateCKFinderAllowedExtensions replaces a blank or null
     * value with "" before saveChanges compares and stores it.
     */
    public String         ckFinderLinkAttachmentAllowedExtensions = null;

    /**
     * Per-field error flags set by the validators, read through the isErrorFor... getters and
     * cleared together in _resetError.
     */
    private boolean       errorForContentFilePattern;
    private boolean       errorForForumFilePattern;
    private boolean       errorForFormFilePattern;
    private boolean       errorForUserAvatarFilePattern;
    private boolean errorForCKFinderLinkAllowedExtensions;
    /**
     * Suffix appended to a configuration field name to form an HTML binding name in the
     * htmlBindNameVal... methods.
     */
    private static final String VALUE = "VALUE";

    /**
     * Start as true; validateContentMime(), validateForumMime() and validateFormMime() overwrite
     * their fields from configuration, the setters take posted values, and saveChanges writes them
     * as "true" or "false".
     */
    private boolean       validateContentMime              = true;
    private boolean       validateForumMime                = true;
    private boolean       validateFormMime                 = true;
    private boolean       validateUserAvatarMime           = true;



    /**
     * Accepts one or more ASCII letter/digit tokens separated by single commas with no spaces:
     * "jpg,png,pdf" matches, while "jpg, png", "jpg,,png", ".jpg" and "jpg," do not.
     */
    private static final Pattern allowedExtensionsPattern = Pattern.compile("^[A-Za-z0-9]+(,[A-Za-z0-9]+)*$");


    /**
     * Values are read once here, each by its field name from CVConfigParameterChecker; the MIME
     * flags are not loaded here but through their getter methods.
     */
    public ContentFileAttachmentConfiguration(WOContext context) {
        super(context, "IMCONTENT_FILE_UPLOAD_FORMAT");

        contentAttachmentREGEX = cvSession().configurationManager().valueForKey(CVConfigParameterChecker.getFieldNameAsString("IMCONTENT_FILE_UPLOAD_FORMAT"));
        forumAttachmentREGEX = cvSession().configurationManager().valueForKey(CVConfigParameterChecker.getFieldNameAsString("DISCUSSION_BOARD_FILE_UPLOAD_FORMAT"));
        formAttachmentREGEX = cvSession().configurationManager().valueForKey(CVConfigParameterChecker.getFieldNameAsString("FORM_FILE_UPLOAD_FORMAT"));
        userAvatarAttachmentREGEX = cvSession().configurationManager().valueForKey(CVConfigParameterChecker.getFieldNameAsString("USER_AVATAR_UPLOAD_FORMAT"));
        ckFinderLinkAttachmentAllowedExtensions = cvSession().configurationManager().valueForKey(CVConfigParameterChecker.getFieldNameAsString("CKFINDER_LINK_UPLOAD_ALLOWEDEXTENSIONS"));
    }

    /*
     * (non-Javadoc)
     * @see com.renrevia.admin.configuration.AbstractConfigBasePage#processForm(java.lang.String)
     */
    @Override
    public WOComponent processForm(String actionChoice) {
        WOComponent nextPage = null;
        // The action name is trimmed and compared ignoring case, so " SaveAction " selects
        // saveAction; a null or unmatched name returns null.
        if (actionChoice != null) {

            if (actionChoice.trim().equalsIgnoreCase("saveAction")) {
                nextPage = saveAction();
            }
            else if (actionChoice.trim().equalsIgnoreCase("goReturnPage")) {
                nextPage = goReturnPage();
            }
            else if (actionChoice.trim().equalsIgnoreCase("overrideAction")) {
                nextPage = overrideAction();
            }
            else if (actionChoice.trim().equalsIgnoreCase("revertToDefaultAction")) {
                nextPage = revertToDefaultAction();
            }

        }

        return nextPage;
    }
    
    /**
     * Removes the eight keys this page manages, saves the site configuration and reloads it, so
     * later reads no longer see the removed values. It then writes one audit entry and rebuilds
     * the CKFinder link resource type from the extension value as it reads after the reload.
     */
    public WOComponent revertToDefaultAction() {
        WOComponent nextPage = null;

        try {

            super.removeValueWithKey("IMCONTENT_FILE_UPLOAD_FORMAT");

            super.removeValueWithKey("DISCUSSION_BOARD_FILE_UPLOAD_FORMAT");

            super.removeValueWithKey("FORM_FILE_UPLOAD_FORMAT");

            super.removeValueWithKey("CONTENT_MIME_TYPE_VALIDATE");

            super.removeValueWithKey("DISCUSSION_BOARD_MIME_TYPE_VALIDATE");

            super.removeValueWithKey("FORM_MIME_TYPE_VALIDATE");

            super.removeValueWithKey("USER_AVATAR_UPLOAD_FORMAT");

            super.removeValueWithKey("CKFINDER_LINK_UPLOAD_ALLOWEDEXTENSIONS");

            // Saving and reloading must come before the extension list is read below; otherwise
            // the ResourceType would be built from the value just removed.
            CVConfiguration siteConfig = super.cvSession().configurationManager().getSiteConfiguration();
            siteConfig.saveProperties();

            super.cvSession().configurationManager().reloadConfigurationForSite();


            StringBuilder comments = new StringBuilder();
            comments.append("REVERTING CONFIGURATION FOR ALL KEYS IN File Attachment Configuration TO DEFAULT");
            SecurityAuditLog.info(SecurityAuditLog.SecurityAction.CONFIG_CHANGED, activeLocale(), activeSite(), activeUser(), comments.toString(), clientIpAddress());

            String ckFinderLinkAttachmentAllowedExtensions = cvSession().configurationManager().valueForKey(CVConfigParameterChecker.getFieldNameAsString("CKFINDER_LINK_UPLOAD_ALLOWEDEXTENSIONS"));
            // The ResourceType gets the site reference key, placeholder URL and directory tokens,
            // "0" and the extension list, and is stored in the servlet HTTP session under a key
            // named for the CKFinder connector servlet.
            ResourceType linkResourceType = new ResourceType(this.activeSite().referenceKey(), "%BASE_URL%", "%BASE_DIR%", "0", ckFinderLinkAttachmentAllowedExtensions, "");
            ((HttpServletRequest)context().request().userInfo().valueForKey("HttpServletRequest")).
                    getSession().setAttribute("com.renrevia.services.components.CKFinderConnectorServlet.link_resource_type", linkResourceType);

            // A new instance of this page runs the constructor again, so the form shows the values
            // read after the reload.
            nextPage = pageWithName("ContentFileAttachmentConfiguration");

        } catch (Throwable thrownCondition) {
            // Any failure, including a missing servlet request in the request's userInfo, is
            // wrapped and routed to ConfigurationList under the revert message key.
            CVDatabaseException e = new CVDatabaseException(thrownCondition);
            e.appendLogInfo("ContentFileAttachmentConfiguration.revertToDefaultAction()");
            nextPage = super.handleExceptionAndReturnPage(pageWithName("ConfigurationList"), "ContentFileAttachmentConfiguration_REVERT", e, true);

        }

        return nextPage;
    }

    /*
     * Validates the patterns and extensions before saving.
     * @see com.renrevia.admin.configuration.AbstractConfigBasePage#saveAction()
     */
    @Override
    public WOComponent saveAction() {
        WOComponent nextPage = null;

        try {

            // The && short-circuits, so the extension list is checked only when all four patterns
            // are valid. Because validateREGEX clears every error flag first, a bad extension list
            // is flagged only after the patterns pass.
            if (validateREGEX() && validateCKFinderAllowedExtensions()) {
                saveChanges();
                // saveChanges stages values through setValueToBeSaved; this configuration-manager
                // call comes after it, and only on the validated path.
                super.cvSession().configurationManager().saveChanges();
                errorOccurred = false;
                nextPage = pageWithName("ConfigurationList");
            }
            else {
                // Returns this same instance, so the posted values and the error flags the
                // template reads stay in place.
                nextPage = this;
            }

        } catch (Throwable thrownCondition) {
            // Failures from saving are handled by errorPageToUse, which falls back to
            // ConfigurationList.
            CVException e = new CVException(thrownCondition);
            e.appendLogInfo("AbstractConfigBasePage.saveAction() -- Unable to save changes");
            nextPage = this.errorPageToUse(e);
        }

        return nextPage;
    }

    /**
     * A blank or null list is normalised to "" and accepted, so saving with no extensions stores
     * an empty string. Otherwise the trimmed value must match allowedExtensionsPattern. For
     * example, " gif,png " is tested as "gif,png" and passes, but the field itself keeps the
     * spaces, and that is the value saveChanges stores.
     */
    private boolean validateCKFinderAllowedExtensions() {
        if(StringUtils.isNotBlank(ckFinderLinkAttachmentAllowedExtensions)) {
            try {
                Matcher matcher = allowedExtensionsPattern.matcher(ckFinderLinkAttachmentAllowedExtensions.trim());
                if(matcher.matches()) {
                    this.errorOccurred = false;
                    errorForCKFinderLinkAllowedExtensions = false;
                    return true;
                }
                else {
                    this.errorOccurred = true;
                    errorForCKFinderLinkAllowedExtensions = true;
                    return false;
                }
            } catch (Exception e) {
                this.errorOccurred = true;
                errorForCKFinderLinkAllowedExtensions = true;
                return false;
            }
        }else {
            ckFinderLinkAttachmentAllowedExtensions = "";
            this.errorOccurred = false;
            errorForCKFinderLinkAllowedExtensions = false;
            return true;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.renrevia.admin.configuration.AbstractConfigBasePage#goReturnPage()
     */
    @Override
    public WOComponent goReturnPage() {
        return pageWithName(ConfigurationList.class);
    }

    /**
     * Looks up a localized warning text by resource key for the active locale.
     */
    public String getMessageToUser() {
        return this.cvSession().getLocalizedResource(this.activeLocale(), "CONFIGURATIONLIST_CONFIG_CONTENT_FILE_ATTACHMENT_TYPE_GENERATOR_LONG_PROCESS_WARNING");
    }

    enum StatusMessage {
        STATUS_FOR_CONTENT, STATUS_FOR_FORUM,
    };

    /*
     * (non-Javadoc)
     * @see com.renrevia.admin.configuration.AbstractConfigBasePage#isValid()
     */
    @Override
    public boolean isValid() {
        // Valid exactly when the shared errorOccurred flag is false; the validators set that flag.
        return !this.errorOccurred;
    }

    public boolean hasError() {
        return this.errorOccurred;
    }

    /*
     * (non-Javadoc)
     * @see com.renrevia.admin.configuration.AbstractConfigBasePage#saveChanges()
     */
    @Override
    public void saveChanges() throws Exception {

        // saving imcontent file upload Format
        String nameBinding = CVConfigParameterChecker.getFieldNameAsString("IMCONTENT_FILE_UPLOAD_FORMAT");
        // Each block below follows the same steps: read the stored value, write an audit entry
        // with the old and new values only when they differ, then stage the new value.
        String oldValue = super.getConfigParameter(CVConfigParameterChecker.getFieldNameAsString("IMCONTENT_FILE_UPLOAD_FORMAT"));

        if (!oldValue.equals(contentAttachmentREGEX)) {
            StringBuilder comments = new StringBuilder();
            comments.append("CHANGING CONFIGURATION FOR KEY = ").append(nameBinding).append(": ");
            comments.append("OLD VALUE = ").append(oldValue).append(" ");
            comments.append("NEW VALUE = ").append(contentAttachmentREGEX);
            SecurityAuditLog.info(SecurityAuditLog.SecurityAction.CONFIG_CHANGED, activeLocale(), activeSite(), activeUser(), comments.toString(), clientIpAddress());
        }

        // setValueToBeSaved is called even when the value is unchanged; only the audit entry
        // depends on the comparison.
        this.setValueToBeSaved(contentAttachmentREGEX, nameBinding);


        // saving DiscussionBoard file upload Format
        nameBinding = CVConfigParameterChecker.getFieldNameAsString("DISCUSSION_BOARD_FILE_UPLOAD_FORMAT");
        oldValue = super.getConfigParameter(CVConfigParameterChecker.getFieldNameAsString("DISCUSSION_BOARD_FILE_UPLOAD_FORMAT"));

        if (!oldValue.equals(forumAttachmentREGEX)) {
            StringBuilder comments = new StringBuilder();
            comments.append("CHANGING CONFIGURATION FOR KEY = ").append(nameBinding).append(": ");
            comments.append("OLD VALUE = ").append(oldValue).append(" ");
            comments.append("NEW VALUE = ").append(forumAttachmentREGEX);

            SecurityAuditLog.info(SecurityAuditLog.SecurityAction.CONFIG_CHANGED, activeLocale(), activeSite(), activeUser(), comments.toString(), clientIpAddress());
        }

        this.setValueToBeSaved(forumAttachmentREGEX, nameBinding);


        // saving Form file upload Format
        nameBinding = CVConfigParameterChecker.getFieldNameAsString("FORM_FILE_UPLOAD_FORMAT");
        oldValue = super.getConfigParameter(CVConfigParameterChecker.getFieldNameAsString("FORM_FILE_UPLOAD_FORMAT"));

        if (!oldValue.equals(formAttachmentREGEX)) {
            StringBuilder comments = new StringBuilder();
            comments.append("CHANGING CONFIGURATION FOR KEY = ").append(nameBinding).append(": ");
            comments.append("OLD VALUE = ").append(oldValue).append(" ");
            comments.append("NEW VALUE = ").append(formAttachmentREGEX);

            SecurityAuditLog.info(SecurityAuditLog.SecurityAction.CONFIG_CHANGED, activeLocale(), activeSite(), activeUser(), comments.toString(), clientIpAddress());
        }

        this.setValueToBeSaved(formAttachmentREGEX, nameBinding);


        // saving USER_AVATAR_UPLOAD_FORMAT
        nameBinding = CVConfigParameterChecker.getFieldNameAsString("USER_AVATAR_UPLOAD_FORMAT");
        oldValue = super.getConfigParameter(CVConfigParameterChecker.getFieldNameAsString("USER_AVATAR_UPLOAD_FORMAT"));

        if (!oldValue.equals(this.userAvatarAttachmentREGEX)) {
            StringBuilder comments = new StringBuilder();
            comments.append("CHANGING CONFIGURATION FOR KEY = ").append(nameBinding).append(": ");
            comments.append("OLD VALUE = ").append(oldValue).append(" ");
            comments.append("NEW VALUE = ").append(userAvatarAttachmentREGEX);

            SecurityAuditLog.info(SecurityAuditLog.SecurityAction.CONFIG_CHANGED, activeLocale(), activeSite(), activeUser(), comments.toString(), clientIpAddress());
        }

        this.setValueToBeSaved(this.userAvatarAttachmentREGEX, nameBinding);


        //CONTENT_MIME_TYPE_VALIDATE
        nameBinding = CVConfigParameterChecker.getFieldNameAsString("CONTENT_MIME_TYPE_VALIDATE");
        oldValue = super.getConfigParameter(CVConfigParameterChecker.getFieldNameAsString("CONTENT_MIME_TYPE_VALIDATE"));
        // The flag is compared and saved as a string. For example, a stored "true" with the box
        // cleared gives "false", which differs and logs "... OLD VALUE = true NEW VALUE = false".
        String newValueForBool = Boolean.toString(this.validateContentMime);

        if (!oldValue.equals(newValueForBool)) {
            StringBuilder comments = new StringBuilder();
            comments.append("CHANGING CONFIGURATION FOR KEY = ").append(nameBinding).append(": ");
            comments.append("OLD VALUE = ").append(oldValue).append(" ");
            comments.append("NEW VALUE = ").append(newValueForBool);

            SecurityAuditLog.info(SecurityAuditLog.SecurityAction.CONFIG_CHANGED, activeLocale(), activeSite(), activeUser(), comments.toString(), clientIpAddress());
        }

        this.setValueToBeSaved(newValueForBool, nameBinding);


        //DISCUSSION_BOARD_MIME_TYPE_VALIDATE
        nameBinding = CVConfigParameterChecker.getFieldNameAsString("DISCUSSION_BOARD_MIME_TYPE_VALIDATE");
        oldValue = super.getConfigParameter(CVConfigParameterChecker.getFieldNameAsString("DISCUSSION_BOARD_MIME_TYPE_VALIDATE"));
        newValueForBool = Boolean.toString(this.validateForumMime);

        if (!oldValue.equals(newValueForBool)) {
            StringBuilder comments = new StringBuilder();
            comments.append("CHANGING CONFIGURATION FOR KEY = ").append(nameBinding).append(": ");
            comments.append("OLD VALUE = ").append(oldValue).append(" ");
            comments.append("NEW VALUE = ").append(newValueForBool);

            SecurityAuditLog.info(SecurityAuditLog.SecurityAction.CONFIG_CHANGED, activeLocale(), activeSite(), activeUser(), comments.toString(), clientIpAddress());
        }

        this.setValueToBeSaved(newValueForBool, nameBinding);


        //FORM_MIME_TYPE_VALIDATE
        nameBinding = CVConfigParameterChecker.getFieldNameAsString("FORM_MIME_TYPE_VALIDATE");
        oldValue = super.getConfigParameter(CVConfigParameterChecker.getFieldNameAsString("FORM_MIME_TYPE_VALIDATE"));
        newValueForBool = Boolean.toString(this.validateFormMime);

        if (!oldValue.equals(newValueForBool)) {
            StringBuilder comments = new StringBuilder();
            comments.append("CHANGING CONFIGURATION FOR KEY = ").append(nameBinding).append(": ");
            comments.append("OLD VALUE = ").append(oldValue).append(" ");
            comments.append("NEW VALUE = ").append(newValueForBool);

            SecurityAuditLog.info(SecurityAuditLog.SecurityAction.CONFIG_CHANGED, activeLocale(), activeSite(), activeUser(), comments.toString(), clientIpAddress());
        }

        this.setValueToBeSaved(newValueForBool, nameBinding);


        // CKFinder link upload allowed extensions
        nameBinding = CVConfigParameterChecker.getFieldNameAsString("CKFINDER_LINK_UPLOAD_ALLOWEDEXTENSIONS");
        oldValue = super.getConfigParameter(CVConfigParameterChecker.getFieldNameAsString("CKFINDER_LINK_UPLOAD_ALLOWEDEXTENSIONS"));

        // Compares against the value as validated; a blank entry has already become "" at this
        // point.
        if (!oldValue.equals(ckFinderLinkAttachmentAllowedExtensions)) {
            StringBuilder comments = new StringBuilder();
            comments.append("CHANGING CONFIGURATION FOR KEY = ").append(nameBinding).append(": ");
            comments.append("OLD VALUE = ").append(oldValue).append(" ");
            comments.append("NEW VALUE = ").append(ckFinderLinkAttachmentAllowedExtensions);
            SecurityAuditLog.info(SecurityAuditLog.SecurityAction.CONFIG_CHANGED, activeLocale(), activeSite(), activeUser(), comments.toString(), clientIpAddress());
        }

        this.setValueToBeSaved(ckFinderLinkAttachmentAllowedExtensions, nameBinding);

        // Rebuilds the CKFinder link ResourceType with the list just saved and replaces the
        // session attribute in the same way revertToDefaultAction does; this runs even when the
        // list is unchanged.
        ResourceType linkResourceType = new ResourceType(this.activeSite().referenceKey(), "%BASE_URL%", "%BASE_DIR%", "0", ckFinderLinkAttachmentAllowedExtensions, "");
        ((HttpServletRequest)context().request().userInfo().valueForKey("HttpServletRequest")).
                getSession().setAttribute("com.renrevia.services.components.CKFinderConnectorServlet.link_resource_type", linkResourceType);
    }

    /*
     * (non-Javadoc)
     * @see com.renrevia.admin.configuration.AbstractConfigBasePage#errorPageToUse(com.renrevia.foundation.exceptions.CVException)
     */
    @Override
    public WOComponent errorPageToUse(CVException e) {
        // Used by saveAction's catch: reports the failure under the save message key and falls
        // back to the ConfigurationList page.
        return super.handleExceptionAndReturnPage(pageWithName("ConfigurationList"), "ContentFileAttachmentCONFIG_SAVE", e, true);
    }

    /**
     * Binding names for the template inputs: the configuration field name followed by VALUE.
     */
    public String htmlBindNameValForContentRex() {
        return CVConfigParameterChecker.getFieldNameAsString("IMCONTENT_FILE_UPLOAD_FORMAT") + VALUE;
    }

    public String htmlBindNameValForForumRex() {
        return CVConfigParameterChecker.getFieldNameAsString("DISCUSSION_BOARD_FILE_UPLOAD_FORMAT") + VALUE;
    }

    public String htmlBindNameValForFormRex() {
        return CVConfigParameterChecker.getFieldNameAsString("FORM_FILE_UPLOAD_FORMAT") + VALUE;
    }

    public String htmlBindNameValForUserAvatarRex() {
        return CVConfigParameterChecker.getFieldNameAsString("USER_AVATAR_UPLOAD_FORMAT") + VALUE;
    }


    public String htmlBindNameValForCKFinderLinkExtensions() {
        return CVConfigParameterChecker.getFieldNameAsString("CKFINDER_LINK_UPLOAD_ALLOWEDEXTENSIONS") + VALUE;
    }


    /**
     * Re-reads the flag from configuration on every call and overwrites the field, so a value set
     * through setValidateContentMime is replaced if this getter runs again before saveChanges.
     */
    public boolean validateContentMime() {
        this.validateContentMime = this.getConfigParameterAsBoolean("CONTENT_MIME_TYPE_VALIDATE");
        return this.validateContentMime;
    }


    public void setValidateContentMime(boolean validateContentMime) {
        this.validateContentMime = validateContentMime;
    }


    /**
     * Same read-then-overwrite behaviour as validateContentMime(), for the discussion board flag.
     */
    public boolean validateForumMime() {
        this.validateForumMime = this.getConfigParameterAsBoolean("DISCUSSION_BOARD_MIME_TYPE_VALIDATE");
        return this.validateForumMime;
    }


    public void setValidateForumMime(boolean validateForumMime) {
        this.validateForumMime = validateForumMime;
    }


    /**
     * Same read-then-overwrite behaviour as validateContentMime(), for the form flag.
     */
    public boolean validateFormMime() {
        this.validateFormMime = this.getConfigParameterAsBoolean("FORM_MIME_TYPE_VALIDATE");
        return this.validateFormMime;
    }


    public void setValidateFormMime(boolean validateFormMime) {
        this.validateFormMime = validateFormMime;
    }


    /**
     * True when either inherited state, usingDefault or disableFields, is set.
     */
    public boolean isOverride() {
        return usingDefault || disableFields;
    }


    /**
     * @return the errorForContentFilePattern
     */
    public boolean isErrorForContentFilePattern() {
        return errorForContentFilePattern;
    }

    /**
     * @return the errorForForumFilePattern
     */
    public boolean isErrorForForumFilePattern() {
        return errorForForumFilePattern;
    }

    /**
     * @return the errorForFormFilePattern
     */
    public boolean isErrorForFormFilePattern() {
        return errorForFormFilePattern;
    }

    /**
     * @return the errorForUserAvatarFilePattern
     */
    public boolean isErrorForUserAvatarFilePattern() {
        return errorForUserAvatarFilePattern;
    }

    /**
     * Reports the flag that validateCKFinderAllowedExtensions sets.
     */
    public boolean isErrorForCKFinderLinkFileExtensions() {
        return this.errorForCKFinderLinkAllowedExtensions;
    }

    @Override
    public void _resetError() {
        // The base reset runs first, then all five field flags are cleared; validateREGEX calls
        // this at its start so that flags from an earlier post do not carry over.
        super._resetError();
        errorForContentFilePattern = false;
        errorForForumFilePattern = false;
        errorForFormFilePattern = false;
        errorForUserAvatarFilePattern = false;
        errorForCKFinderLinkAllowedExtensions = false;

    }

    /**
     * Checks each of the four patterns independently, so every faulty field gets its own flag in
     * one pass. A value fails if it is null, empty or whitespace only, or if Pattern.compile
     * throws. For example, "*.pdf" fails because the leading * has nothing to repeat, while
     * ".*\\.pdf" compiles. The compiled pattern is discarded; only syntax is checked.
     */
    private boolean validateREGEX() { // content, forum, form and user avatar patterns
        _resetError();

        // !isNotBlank is the same test as isBlank: it is true for null, "" and whitespace-only
        // strings.
        if (!StringUtils.isNotBlank(this.contentAttachmentREGEX))  {
            errorForContentFilePattern = true;
            errorOccurred = true;
        }
        else {

            try {
                Pattern.compile(this.contentAttachmentREGEX);
            } catch (PatternSyntaxException exception) {
                errorOccurred = true;
                errorForContentFilePattern = true;
            }
        }
        if (!StringUtils.isNotBlank(this.forumAttachmentREGEX)) {
            errorForForumFilePattern = true;
            errorOccurred = true;
        }
        else {

            try {
                Pattern.compile(this.forumAttachmentREGEX);
            } catch (PatternSyntaxException exception) {
                errorOccurred = true;
                errorForForumFilePattern = true;
            }
        }
        if (!StringUtils.isNotBlank(this.formAttachmentREGEX)) {
            errorForFormFilePattern = true;
            errorOccurred = true;
        }
        else {

            try {
                Pattern.compile(this.formAttachmentREGEX);
            } catch (PatternSyntaxException exception) {
                errorOccurred = true;
                errorForFormFilePattern = true;
            }
        }

        if (!StringUtils.isNotBlank(this.userAvatarAttachmentREGEX)) {
            errorForUserAvatarFilePattern = true;
            errorOccurred = true;
        }
        else {

            try {
                Pattern.compile(this.userAvatarAttachmentREGEX);
            } catch (PatternSyntaxException exception) {
                errorOccurred = true;
                errorForUserAvatarFilePattern = true;
            }
        }



        // True only when no field flag and no errorOccurred is set; each field failure above sets
        // both.
        return !errorForContentFilePattern && !errorForForumFilePattern && !errorForFormFilePattern && !errorForUserAvatarFilePattern && !errorOccurred;
    }

}
