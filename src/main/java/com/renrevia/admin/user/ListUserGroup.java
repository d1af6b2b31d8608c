/*
 * Lists the active site's parent security tags in pages of twenty, with add, edit and delete
 * actions guarded by CVSecurityProvider checks. The tag array is fetched once per page instance
 * and handed to the display group in the constructor, and tag is set to the row being rendered or
 * clicked. Adding and editing hand off to EditUserGroup, prepared with createNewTag or useTag.
 * Deleting goes through DeleteConfirmationPage, which receives this page and the chosen tag, and
 * deleteAction then removes that tag, saves, resets a session cache and returns a fresh list.
 */
package com.renrevia.admin.user;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.Tag;
import com.renrevia.model.utilities.logs.audit.UserGroupActivityLog;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.components.Message;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

import java.util.Hashtable;

public class ListUserGroup extends AdminHoverListPage implements INavigationForm, IDeletableContentContainer {
  private static final String _className = "ListUserGroup";
  public ListUserGroup(WOContext context) {
    super(context);
    // The name cache must exist before rendering, because tagName reads it for every row.
    _nameTable = new Hashtable();
    dataDisplayGroup.setNumberOfObjectsPerBatch(20);
    // Called during construction, so the list reflects the tags at the time this page instance was
    // created.
    dataDisplayGroup.setObjectArray(tagArray());
  }

  private Hashtable _nameTable = null;
  private NSArray _tagArray = null;

  public boolean canDeleteUserGroup() {
    return (CVSecurityProvider.authorize((CVSession)session(),_className,"canDeleteUserGroup"));
  }

  public boolean canModifyUserGroup() {
    return (CVSecurityProvider.authorize((CVSession)session(),_className,"canModifyUserGroup"));
  }

  public WOComponent addTag(){
    EditUserGroup nextPage = (EditUserGroup) pageWithName("EditUserGroup");
    nextPage.createNewTag();
    return nextPage;
  }
  public WOComponent cancelChanges(){
    return pageWithName("UserHome");
  }
  /**
   * The row's tag is copied to tagToDelete because tag is rebound as rows are rendered and
   * clicked, while the confirmation step needs the chosen tag to stay fixed.
   */
  public WOComponent confirmDeletion(){
    tagToDelete = tag;
    DeleteConfirmationPage nextPage = (DeleteConfirmationPage)pageWithName("DeleteConfirmationPage");
    nextPage.useDeletableContentPage(this);
    nextPage.useDeleteConfirmationMessage(super.getLocalizedResource("DELETECONFIRMATIONPAGE_USERGROUP_DELETE_MSG"), tagToDelete);
    return nextPage;
  }
  /**
   * Uses tagToDelete, set earlier by confirmDeletion; the audit entry is written before the tag is
   * prepared for deletion and deleted.
   */
  public WOComponent deleteAction() {
    WOComponent nextPage = null;
    EOEditingContext ec = defaultEditingContext();
    try {
      UserGroupActivityLog.logDeleteUserGroup(tagToDelete);
      tagToDelete.prepareForDeletion();
      ec.deleteObject(tagToDelete);
      ec.saveChanges();
      super.cvSession().cache().resetCache(3);
      // A new page instance is returned so the tag array and name cache are fetched again without
      // the deleted tag.
      nextPage = pageWithName("ListUserGroup");
    }
    catch (java.lang.Throwable exception) {
      ExceptionLogWriter.logException(exception, "ListUserGroup.deleteTag() problem deleting a content security tag!", super.defaultEditingContext());
      ec.revert();
      nextPage = pageWithName("Message");
      ((Message)nextPage).useHyperlinkData(hyperlinkText(), "ListUserGroup");
      ((Message)nextPage).useTitle(super.userErrorMessageTitle());
      ((Message)nextPage).useMessage(super.userErrorMessage());
    }
    return nextPage;
  }

  public WOComponent editTag(){
    EditUserGroup nextPage = (EditUserGroup) pageWithName("EditUserGroup");
    nextPage.useTag(tag);
    return nextPage;
  }

  /**
   * Returns an empty string when the resource lookup fails, after logging the error.
   */
  public String hyperlinkText(){
    String result = "";
    try{
      result = super.cvSession().getLocalizedResource("LISTUSERGROUP_ERROR_BACK_LINK");
    }
    catch(Throwable t){
      ExceptionLogWriter.logException(t, "ListUserGroup.hyperlinkText()");
    }
    return result;
  }

  public WOComponent processForm(String actionChoice) {
    WOComponent nextPage = null;
    if (actionChoice != null) {
      if (actionChoice.trim().toUpperCase().equals("ADDTAG")) {
        nextPage = addTag();
      }
      else if (actionChoice.trim().toUpperCase().equals("CANCELCHANGES")) {
        nextPage = cancelChanges();
      }
    }
    return nextPage;
  }

  public String sectionTitles() {
    return super.sectionHeadingTitleWithCount("LISTUSERGROUP_SECTION_TITLE_COUNT_LABEL", dataDisplayGroup.allObjects());
  }

  public Tag tag = null;
  /**
   * Cached after the first successful fetch; on failure the error is logged and null is returned,
   * so the next call fetches again.
   */
  public NSArray tagArray() {
    if (_tagArray == null) {
      try {
        _tagArray = Tag.parentSecurityTagsForSite(super.defaultEditingContext(), super.activeLocale(), super.activeSite());
      }
      catch (java.lang.Throwable exception) {
        ExceptionLogWriter.logException(exception, "ListUserGroup.tagArray() Problem Fetching security tags for site: " + super.activeSite(), super.defaultEditingContext());
      }
    }
    return _tagArray;
  }

  /**
   * Display names are cached per tag for the life of this page; a failed lookup is logged, nothing
   * is cached and null is returned.
   */
  public String tagName() {
    String tagName = (String) _nameTable.get(tag);
    if(tagName == null){
      try{
        tagName = tag.displayName(super.activeLocale());
        _nameTable.put(tag, tagName);
      }
      catch (java.lang.Throwable exception) {
        ExceptionLogWriter.logException(exception, "ListUserGroup.tagName() problem fetching the tag name for tag : " + tag + " in locale:" + super.activeLocale());
      }
    }

    return tagName;
  }
  private Tag tagToDelete = null;

}
