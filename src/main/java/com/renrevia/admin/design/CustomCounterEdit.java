/*
 * Backs a WebObjects page that creates a metric Tag for the active site or edits an existing one.
 * The list page calls useMetric with an existing Tag or with null before showing the page, and
 * null means save will insert a new Tag. Form submits reach saveAction or cancelAction, either
 * directly or through processForm. saveAction runs isValid, which resets and then sets the public
 * error flags. If they pass, it writes the reference key and localized name through the default
 * editing context and returns to the list. A database failure during validation is kept in
 * _validationException so saveAction can send it to the error page.
 */
package com.renrevia.admin.design;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.model.LookupCode;
import com.renrevia.model.Tag;
import com.renrevia.services.application.CVSession;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

/**
 *
 * <p>Description: This class is used to add or edit custom metric
 */

public class CustomCounterEdit extends AdminBasePage
    implements INavigationForm {
    private static final String _className = "CustomCounterEdit";

    public Tag metric = null;
    public String metricName = null;
    public String metricRefKey = null;
    public boolean referenceKeyError = false;
    public String referenceKeyErrorMessage = null;
    /**
      * Error for name
      */
    public String nameErrorMessage = null;
    public boolean nameError = false;
    
    public boolean pageError = false;
    /**
     * Computed from canEdit on the first call to disableBoxes and then kept for the life of this
     * page instance, so a later change in permission is not picked up.
     */
    private Boolean _disableBoxes = null;
    /**
     * When true, isValid reports a reference key error after all other checks, whatever their
     * outcome.
     */
    public boolean fail4RefKey;
    private CVDatabaseException _validationException = null;

    public CustomCounterEdit(WOContext context) {
        super(context);
    }

    /**
     * With a Tag, copies its name in the active locale and its reference key into the form fields.
     * With null the fields are left as they are, so a new metric starts blank only on a fresh page
     * instance.
     */
    public void useMetric(Tag val) {
        metric = val;
        if (metric != null) {
            metricName = metric.displayName(super.activeLocale());
            metricRefKey = metric.referenceKey();
        }
    }

    public boolean canEdit() {
        return super.canModifyCustomCounter();
    }

    public boolean disableBoxes() {
        if (_disableBoxes == null) {
            _disableBoxes = new Boolean(!canEdit());
        }
        return _disableBoxes;
    }

    /**
     * Delegates to the base page's exception handling, passing the list page and the save action's
     * resource key.
     */
    public WOComponent errorPageToUse(CVDatabaseException e) {
        return super.handleExceptionAndReturnPage(pageWithName(
                "CustomCounterList"), "CUSTOMCOUNTEREDIT_SAVEACTION", e,
                                          true);
    }

    public boolean isNew() {
        return (metric == null);
    }

    public WOComponent cancelAction() {
        return pageWithName("CustomCounterList");
    }

    /**
     * Clears every flag and the stored exception first, so a second submit does not keep errors
     * from the first. The name must be non-blank. The reference key must be non-blank, must have
     * no invalid characters, must not be DEFAULT after formatting, and must not belong to another
     * METRICTAG Tag in the active site. Database failures end up in the outer catch as a name
     * error and are stored for saveAction rather than thrown.
     */
    private boolean isValid() {
        nameError = false;
        referenceKeyError = false;
        pageError = false;
        _validationException = null;
        try {
            //   check the metricName value.. If it is blank, it is not valid
            if (metricName == null ||
                metricName.trim().equalsIgnoreCase("")) {
                nameError = true;
            }
            if (metricRefKey == null || metricRefKey.trim().isEmpty()) {
                referenceKeyError = true;
                referenceKeyErrorMessage =
                        ( (CVSession) session()).getLocalizedResource("CUSTOMCOUNTEREDIT_REFKEYERROR_MESSAGE");
            } else if (StringUtils.referenceKeyHasInvalidCharacters(metricRefKey.
                    trim())) {
                referenceKeyError = true;
                referenceKeyErrorMessage =
                        ( (CVSession) session()).getLocalizedResource("SITE_WIDE_INVALID_REFERENCEKEY_MESSAGE");
            }
            if (!referenceKeyError) {
                // The normalised key replaces the user's input, so the reserved-word check, the
                // duplicate lookup and the later save in saveAction all use the same value.
                metricRefKey= StringUtils.formatReferenceKey(metricRefKey.trim());
                // reserved check
                if (metricRefKey.equals("DEFAULT"))
				{
					referenceKeyError = true;
					referenceKeyErrorMessage =
							( (CVSession) session()).
							getLocalizedResource("CUSTOMCOUNTEREDIT_RESERVEDWORD_ERROR");
				}
				else
				{
				// make sure there is no Tag record with this key
				try {
					Tag existingTag = Tag.
							tagForReferenceKeyAndTypeInDomain(
									super.defaultEditingContext(),
									metricRefKey.trim(), super.activeSite(),
									"METRICTAG");
					// A new metric conflicts with any match. An existing one conflicts only when
					// the match is a different Tag, so re-saving an unchanged key on edit passes.
					if (isNew() && existingTag != null) {
						referenceKeyError = true;
					} else {
						referenceKeyError = (existingTag != null &&
								!existingTag.equals(metric));
					}
					if (referenceKeyError) {
						referenceKeyErrorMessage =
								( (CVSession) session()).
								getLocalizedResource("CUSTOMCOUNTEREDIT_DUPLICATEREFKEYFOUND_ERROR");
					}
				} catch (CVDatabaseException dbException) {
					dbException.appendLogInfo(
							"CustomCounterEdit.isValid() Failed to fetch Tag with reference key: " +
							metricRefKey);
					// Rethrown to the outer catch, which turns it into a name error and keeps it
					// for saveAction.
					throw dbException;
				} catch (Throwable thrownCondition) {
					CVDatabaseException exception = new CVDatabaseException(
							thrownCondition);
					exception.appendLogInfo(
							"CustomCounterEdit.isValid(). Failed to fetch Tag with reference key: " +
							metricRefKey);
						throw exception;
					}
                }
            }

        } catch (CVDatabaseException dbException) {
            nameError = true;
            _validationException = dbException;
            dbException.appendLogInfo(
                    "CustomCounterEdit.isValid() problem validating the name of subject tag");
        } catch (Throwable thrownCondition) {
            // We have to wrap the Throwable inside a CVDatabaseException
            CVDatabaseException exception =
                    new CVDatabaseException(thrownCondition);
            // Append message that will be displayed in log file
            exception.appendLogInfo(
                    "CustomCounterEdit.isValid() problem validating the name of subject tag");
            // Set error flag
            nameError = true;
            _validationException = exception;
        }
        if (fail4RefKey) {
            referenceKeyError = true;
        }
        pageError = nameError || referenceKeyError;
        return !pageError;
    }

    /**
     * Returns null when validation fails, so WebObjects shows this page again with the error flags
     * set; a database failure during validation goes to the list page through errorPageToUse.
     */
    public WOComponent saveAction() {
        WOComponent nextPage = null;
        try {
            if (isValid()) {
                if (isNew()) {
                    // A new Tag is inserted and linked to the active site and the metric lookup
                    // code before its id is generated, all in the context that saveChanges commits
                    // below.
                    metric = new Tag();
                    super.defaultEditingContext().insertObject(metric);
                    metric.addObjectToBothSidesOfRelationshipWithKey(super.
                            activeSite(), Tag.ownerSiteKey());
                    metric.addObjectToBothSidesOfRelationshipWithKey(LookupCode.
                            metricTagCode(super.defaultEditingContext()),
                            Tag.lookupCodeKey());
                    metric.generateObjectId(super.defaultEditingContext());
                }
                // Applied to both new and existing Tags, and the display name is stored for the
                // active locale only.
                metric.setReferenceKey(metricRefKey);
                metric.setDisplayName(super.activeLocale(), metricName);
                // A failure here falls to the catches below, which log it and return the page
                // built by errorPageToUse.
                super.defaultEditingContext().saveChanges();
                nextPage = pageWithName("CustomCounterList");
            } else if (_validationException != null) {
                nextPage = errorPageToUse(_validationException);
            }
        } catch (CVDatabaseException e) {
            e.appendLogInfo(
                    "CustomCounterEdit.saveAction() -- Unable to save changes to Custom Counter");
            nextPage = errorPageToUse(e);
        } catch (Throwable thrownCondition) {
            // We have to wrap the Throwable inside a CVDatabaseException
            CVDatabaseException e = new CVDatabaseException(thrownCondition);
            // Append message that will be displayed in log file
            e.appendLogInfo(
                    "CustomCounterEdit.saveAction() -- Unable to save changes to Custom Counter");
            nextPage = errorPageToUse(e);
        }
        return nextPage;
    }

    /*
     * @see com.renrevia.foundation.interfaces.INavigationForm#processForm(java.lang.String)
     */
    public WOComponent processForm(String actionChoice) {
        // Matches the action name after trimming and upper-casing, so " saveAction " runs
        // saveAction. Null or any other value returns null.
        WOComponent nextPage = null;
        if (actionChoice != null) {
            if (actionChoice.trim().toUpperCase().equals("SAVEACTION")) {
                nextPage = saveAction();
            } else if (actionChoice.trim().toUpperCase().equals("CANCELACTION")) {
                nextPage = cancelAction();
            }
        }
        return nextPage;
    }


}
