/*
 * Creates or edits one content security tag, with its display name in the active locale and its
 * reference key, for the active site. Callers prepare the page with useTag for an existing tag or
 * createNewTag for a new one before showing it. saveAction runs isValid, which checks the name and
 * the reference key, including a lookup for another tag that already uses the key in the site. A
 * new tag is created only when validation passes. On save the change is logged to the user group
 * activity log and a session cache is reset before returning to the list. Database failures are
 * logged and shown on a Message page after reverting the default editing context.
 */
package com.renrevia.admin.user;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.SecurityRole;
import com.renrevia.model.Tag;
import com.renrevia.model.utilities.logs.audit.UserGroupActivityLog;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.Message;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;

public class EditUserGroup extends AdminBasePage implements INavigationForm {
  private static final String _className = "EditUserGroup";
  public EditUserGroup(WOContext context) {
    super(context);
  }

  public boolean canModifyUserGroup() {
    return (CVSecurityProvider.authorize((CVSession)session(),_className, "canModifyUserGroup"));
  }


  public String hyperlinkText() {
    return ((CVSession)session()).getLocalizedResource("EDITUSERGROUP_BACK_HYPERLINK");
  }

  /**
   * Set only by createNewTag; it decides both whether saveAction inserts a Tag and how the
   * duplicate key check treats an existing match.
   */
  private boolean _isNew = false;

  public Tag tag = null;
  public String tagName = null;
  public boolean   pageError = false;
  public boolean   nameError = false;
  public String nameErrorMessage = null;
  // user input fields
  public String referenceKey = null;
  public boolean referenceKeyError = false;
  public String referenceKeyErrorMessage = null;


  private LookupCode _securityCode = null;

  /**
   * Copies the tag's display name for the session locale and its reference key into the editable
   * fields; tag must not be null.
   */
  public void useTag(Tag selectedValue) {
    tag = selectedValue;
    tagName = tag.displayName(((CVSession) session()).activeLocale());
    referenceKey = tag.referenceKey();
  }

  public void createNewTag() {
    _isNew = true;
  }

  /**
   * Fetched lazily and cached; if the fetch fails the error is logged and null is returned, and
   * the next call tries again.
   */
  public LookupCode securityCode() {
    if (_securityCode == null) {
      try {
        _securityCode = LookupCode.securityTagCode(cvSession().defaultEditingContext());
      }
      catch (Throwable exception) {
        ExceptionLogWriter.logException(exception, "ListUserGroup.securityCode() Problem Fetching the security tag lookupCode!",cvSession().defaultEditingContext());
      }
    }
    return _securityCode;
  }

  private SecurityRole _defaultAdminRole = null;

  /**
   * Cached after the first non-null result; while the session returns null, each call asks again.
   */
  public SecurityRole defaultAdminRole() {
    if (_defaultAdminRole == null) _defaultAdminRole = ((CVSession)session()).siteAdminRole();
    return _defaultAdminRole;
  }

  /**
   * Returns null when validation fails, which in WebObjects shows the current page again with its
   * error fields set.
   */
  public WOComponent saveAction() {
    WOComponent nextPage = null;
    EOEditingContext ec = defaultEditingContext();
    try {
      if (isValid()) {

        if (_isNew) {
          // A new tag gets the active site as owner, the security lookup code, an object id and,
          // when one exists, a link from the site admin role, all before its key and name are set
          // below.
          tag = new Tag();
          ec.insertObject(tag);
          tag.addObjectToBothSidesOfRelationshipWithKey(((CVSession)session()).activeSite(), Tag.ownerSiteKey());
          tag.addObjectToBothSidesOfRelationshipWithKey(securityCode(), Tag.lookupCodeKey());
          tag.generateObjectId(cvSession().defaultEditingContext());
          if (defaultAdminRole() != null) {
            defaultAdminRole().addObjectToBothSidesOfRelationshipWithKey(tag,"tags");
          }
        }

        tag.setReferenceKey(referenceKey);
        tag.setDisplayName(activeLocale(), tagName);

        // Activity logging and the cache reset happen only after the save succeeds; a failure
        // jumps to the catch blocks instead.
        ec.saveChanges();
        if(_isNew) {
          UserGroupActivityLog.logAddUserGroup(tag, Locale.defaultLocale(ec));
        } else {
          UserGroupActivityLog.logUpdateUserGroup(tag, Locale.defaultLocale(ec));
        }
        ((CVSession) session()).cache().resetCache(3);

        nextPage = pageWithName("ListUserGroup");
      }
    }

    catch (CVDatabaseException dbException) {
      dbException.appendLogInfo("EditUserGroup.saveAction() problem validating the Content Security Tag");
      dbException.setErrorNumber(3300);
      ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
      exceptionHandler.logException(cvSession().defaultEditingContext());
      nextPage = pageWithName("Message");
      ((Message)nextPage).useHyperlinkData(exceptionHandler.resourceForKey("EDITUSERGROUP_BACK_TO_SECURITYTAG_LIST", ((CVSession) session()).activeLocale()), "ListUserGroup");
      ((Message)nextPage).useTitle(exceptionHandler.resourceForKey("EDITUSERGROUP_ERROR_TITLE", ((CVSession) session()).activeLocale()));
      ((Message)nextPage).useMessage(exceptionHandler.userMessage(((CVSession) session()).activeLocale()));
      ec.revert();
    }
    catch (Throwable thrownCondition) {
      CVDatabaseException dbException = new CVDatabaseException(thrownCondition);
      dbException.setErrorNumber(3301);
      ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
      exceptionHandler.logException(cvSession().defaultEditingContext());
      nextPage = pageWithName("Message");
      ((Message)nextPage).useHyperlinkData(exceptionHandler.resourceForKey("EDITUSERGROUP_BACK_TO_SECURITYTAG_LIST", ((CVSession) session()).activeLocale()), "ListUserGroup");
      ((Message)nextPage).useTitle(exceptionHandler.resourceForKey("EDITUSERGROUP_ERROR_TITLE", ((CVSession) session()).activeLocale()));
      ((Message)nextPage).useMessage(exceptionHandler.userMessage(((CVSession) session()).activeLocale()));
      ec.revert();
    }
    return nextPage;
  }

  public WOComponent cancelChanges() {
    return pageWithName("ListUserGroup");
  }

  /**
   * Choices are trimmed and upper-cased, so "saveAction" and " SaveAction " both save; anything
   * else returns null.
   */
  public WOComponent processForm(String actionChoice) {
    WOComponent nextPage = null;
    if (actionChoice != null) {
      if (actionChoice.trim().toUpperCase().equals("SAVEACTION")) {
        nextPage = saveAction();
      }
      else if (actionChoice.trim().toUpperCase().equals("CANCELCHANGES")){
        nextPage = cancelChanges();
      }
    }
    return nextPage;
  }
  /**
   * When true, tagRefKeyValidation reports the reference key as invalid whatever its text is.
   */
  public boolean  eoRefKeyFieldFailed=false;
    
  /**
   * Resets the error flags, then runs name and key validation in that order; any exception from
   * either is turned into a CVDatabaseException, sets nameError and is rethrown, so the caller
   * gets no boolean in that case.
   */
  private boolean isValid()
    throws CVDatabaseException {
      nameError = false;
      referenceKeyError = false;
    pageError = false;      
    try {
      tagNameValidation();
      tagRefKeyValidation();
    }
    catch (CVDatabaseException dbException) {
      nameError = true;
      dbException.appendLogInfo("EditUserGroup.isValid() problem validating the name of "+"content security tag");
      throw dbException;
    }
    catch (java.lang.Throwable thrownCondition) {
      CVDatabaseException exception = new CVDatabaseException(thrownCondition);
      exception.appendLogInfo("EditUserGroup.isValid() problem validating the name of "+"content security tag");
      nameError = true;
      throw exception;
    }
    pageError = ( nameError  || referenceKeyError);
    return !pageError;
  }
        
  /**
   * Only empty or whitespace names fail; the name is not checked for duplicates.
   */
  private void tagNameValidation()
    throws CVDatabaseException {
    if (tagName == null || tagName.trim().equalsIgnoreCase("")) {
      nameError = true;
      nameErrorMessage = ((CVSession)session()).getLocalizedResource("EDITUSERGROUP_NAMEERROR_MESSAGE");
    }
  }
    
    
  /**
   * An empty key, the forced flag, or invalid characters set the error and skip the lookup;
   * otherwise the key is formatted and searched in the active site.
   */
  private void tagRefKeyValidation()
    throws CVDatabaseException {
      
    if ( referenceKey == null || referenceKey.trim().isEmpty() || eoRefKeyFieldFailed) {
      referenceKeyError = true;
      referenceKeyErrorMessage = ((CVSession)session()).getLocalizedResource("EDITUSERGROUP_REFKEYERROR_MESSAGE");
    }
    else if(StringUtils.referenceKeyHasInvalidCharacters(referenceKey.trim())){
        referenceKeyError = true;
        referenceKeyErrorMessage = ((CVSession)session()).getLocalizedResource("SITE_WIDE_INVALID_REFERENCEKEY_MESSAGE");
    }
    if (!referenceKeyError) {
      referenceKey = StringUtils.formatReferenceKey(referenceKey.trim());
      try {
        Tag existingTag = Tag.securityTagForReferenceKeyInDomain(cvSession().defaultEditingContext(), referenceKey.trim(),
                                                    ((CVSession)session()).activeSite());
        // For a new tag any match is a duplicate; when editing, a match is a duplicate only if it
        // is a different tag, so a tag keeping its own key passes.
        referenceKeyError = _isNew && existingTag != null ? true : existingTag != null && !existingTag.equals(tag);
        if(referenceKeyError ) {
          referenceKeyErrorMessage = ((CVSession)session()).getLocalizedResource("EDITUSERGROUP_DUPLICATEREFKEYFOUND_ERROR");
        }
      }
      catch (CVDatabaseException dbException) {
        dbException.appendLogInfo("EditUserGroup.tagRefKeyValidation() Failed to fetch Tag with reference key: "+referenceKey);
        throw dbException;
      }
      catch (java.lang.Throwable thrownCondition) {
        CVDatabaseException exception = new CVDatabaseException(thrownCondition);
        exception.appendLogInfo("EditUserGroup.tagRefKeyValidation(). Failed to fetch Tag with reference key: "+referenceKey);
        throw exception;
      }
    }
  }

}
