/*
 * Drives an admin form that edits the reputation levels of one configuration, with the name,
 * description and maximum of each level and the reward points and multipliers. useReputationConfig
 * must run first: it moves the configuration into an action editing context and copies each
 * level's current name and description for the active locale into two tables keyed by level. While
 * the page renders, the inherited nextLevel and nextReward items select the row that the getters,
 * setters and error lookups use. Conversion failures on submit are recorded per row, isValid adds
 * range checks, and saveAction writes the tables back and saves.
 */
package com.renrevia.admin.user;

import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.model.EOFactory;
import com.renrevia.model.ReputationConfig;
import com.renrevia.model.ReputationLevel;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Enumeration;

public class EditReputation extends UserReputationBase
    implements
    INavigationForm {

  public EditReputation(
      WOContext context) {
    super(context);
  }

  public ReputationConfig    config = null;

  /**
   * Resolved once, when the page instance is built, so later locale changes on the same instance
   * do not refresh it.
   */
  public String              nameErrorMsg = getLocalizedResource("REPEDIT_NAMEERROR");

  public EOEditingContext    actionEC = null;
  /**
   * Both tables map a ReputationLevel to the edited text for the active locale, are filled by
   * useReputationConfig and the form setters, and are read back level by level in saveAction.
   */
  public NSMutableDictionary nameTable = new NSMutableDictionary(); // name table
  public NSMutableDictionary descTable = new NSMutableDictionary(); // description table

  /**
   * Cleared at the start of every request in awake, so they only describe the submission now being
   * handled.
   */
  public boolean                 pageError = false;
  public boolean                 rangeError = false;
  public NSMutableDictionary consoleUserErrorDict = new NSMutableDictionary();       // errors for console points and multipliers
  public NSMutableDictionary webUserErrorDict = new NSMutableDictionary();           // errors for web points and multipliers
  /**
   * Maps a level to the raw value its maximum field rejected, so the message can be shown beside
   * that level's row.
   */
  public NSMutableDictionary levelErrorDict = new NSMutableDictionary();

  /**
   * Null from an emptied field is stored as an empty string, so the table holds a String for each
   * level the form posted.
   */
  public void setLevelEditName( String val ) {
    if ( val == null ) {
      val = "";
    }
    nameTable.setObjectForKey(val, nextLevel);
  }

  /**
   * A blank or missing table entry falls back to the level's stored name for the active locale, so
   * an emptied field shows the saved name again when the page is rendered.
   */
  public String getLevelEditName() {
    String result = "";
    String nameInTable = (String) nameTable.objectForKey(nextLevel);
    if ( nameInTable == null || nameInTable.trim().length() == 0 ) {
      result = nextLevel.name(super.activeLocale());
    }
    else {
      result = nameInTable;
    }
    return result;
  }

  public void setLevelEditDesc( String val ) {
    if ( val == null ) {
      val = "";
    }
    descTable.setObjectForKey(val, nextLevel);
  }

  /**
   * Same fallback as the name getter, using the level's stored description when the table entry is
   * null or blank.
   */
  public String getLevelEditDesc() {
    String result = "";
    String descInTable = (String) descTable.objectForKey(nextLevel);
    if ( descInTable == null || descInTable.trim().length() == 0 ) {
      result = nextLevel.description(super.activeLocale());
    }
    else {
      result = descInTable;
    }
    return result;
  }

  /**
   * Must run before the page is shown, since saveAction uses actionEC and the tables it fills; the
   * local instance keeps edits in actionEC until saveAction saves them.
   */
  public void useReputationConfig(
      ReputationConfig config ) {
    actionEC = EOFactory.actionEditingContext(super.defaultEditingContext());
    super.config = (ReputationConfig) EOUtilities.localInstanceOfObject(actionEC,
                                                                        config);
    // Set the names and descriptions in the name and description tables to keep track of updates.
    if ( levels() != null ) {
      Enumeration e = levels().objectEnumerator();
      while ( e.hasMoreElements() ) {
        ReputationLevel level = (ReputationLevel) e.nextElement();
        String name = level.name(super.activeLocale());
        // A level with no name or description in this locale gets an empty string so the table
        // never maps a level to null.
        if ( name == null ) name = "";
        nameTable.setObjectForKey(name, level);
        String desc = level.description(super.activeLocale());
        if ( desc == null ) desc = "";
        descTable.setObjectForKey(desc, level);
      }
    }
  }

  /**
   * Returns this page when validation fails, so the errors are shown again; on success every level
   * gets its table values for the active locale before either context is saved.
   */
  public WOComponent saveAction() {
    WOComponent ret = this;
    if ( isValid() ) {
      try {

        Enumeration e = levels().objectEnumerator();
        while ( e.hasMoreElements() ) {
          ReputationLevel level = (ReputationLevel) e.nextElement();
          String nameTouse = (String) nameTable.objectForKey(level);
          String descTouse = (String) descTable.objectForKey(level);
          level.setNameAndDescription(super.activeLocale(), nameTouse, descTouse);
        }
        // actionEC is saved before the default context; both are reverted in the catch below.
        actionEC.saveChanges();
        super.defaultEditingContext().saveChanges();
        ret = pageWithName("UserReputation");
      }
      catch ( Exception e ) {
        // Both contexts are reverted so changes already pushed from actionEC are not kept.
        actionEC.revert();
        super.defaultEditingContext().revert();
        logger.error(e, e);
        ret = super.genericErrorPage("UserReputation");
      }
    }
    return ret;
  }

  /**
   * Matching is exact and case-sensitive; any other choice or null gives null.
   */
  public WOComponent processForm(
      String actionChoice ) {
    if ( actionChoice != null ) {
      if ( actionChoice.equals("saveAction") ) {
        return saveAction();
      }
      else if ( actionChoice.equals("cancelAction") ) {
        return cancelAction();
      }
    }

    return null;
  }

  public WOComponent cancelAction() {
    return pageWithName("UserReputation");
  }

  /**
   * Error state from the last request is dropped before new form values arrive, because
   * validationFailedWithException adds to it during value pushing.
   */
  @Override
  public void awake() {
    pageError = false;
    rangeError = false;

    consoleUserErrorDict.removeAllObjects();
    webUserErrorDict.removeAllObjects();
    levelErrorDict.removeAllObjects();
    super.awake();
  }

  /**
   * Holds a resource key, not text; isValid switches it to the key of the rule that failed.
   */
  public String levelErrorString = "EDITREPUTATION_NUMBER_ERROR_LABEL";

  /**
   * Fails on the first level whose maximum is null or negative, or not strictly above the previous
   * level's; for maximums 10, 20, 15 the check stops at 15 because 20 >= 15, using the
   * previous-maximum label. pageError set earlier by conversion failures also makes the result
   * false.
   */
  public boolean isValid() {

    // check level maxes
    Enumeration e = levels().objectEnumerator();
    ReputationLevel prevLevel = null;
    while ( e.hasMoreElements() ) {
      ReputationLevel level = (ReputationLevel) e.nextElement();
      if ( level.maxVal() == null || level.maxVal().intValue() < 0 ) {
        rangeError = true;
        levelErrorString = "EDITREPUTATION_NUMBER_ERROR_LABEL";
        break;
      }
      // prevLevel can only be a level that passed the null check above, so its maxVal is not null
      // here.
      if ( prevLevel != null && prevLevel.maxVal().intValue() >= level.maxVal().intValue() ) {
        rangeError = true;
        levelErrorString = "EDITREPUTATION_PREV_MAX_ERROR_LABEL";
        break;
      }
      prevLevel = level;
    }

    pageError = ( pageError || rangeError );
    return !pageError;
  }

  public boolean showConsoleUserValidationError() {
    return consoleUserErrorDict.objectForKey(nextReward) != null;
  }

  public boolean showWebUserValidationError() {
    return webUserErrorDict.objectForKey(nextReward) != null;
  }

  public boolean showLevelValidationError()
  {
    return levelErrorDict.objectForKey(nextLevel) != null;
  }

  /**
   * Fills the localized format string with the value that failed conversion for the current reward
   * row.
   */
  public String consoleUserErrorMessage() {
    return String.format(super.getLocalizedResource("EDIT_REPUTATION_NOT_VALID_NUMBER"),
                         consoleUserErrorDict.objectForKey(nextReward));

  }

  public String webUserErrorMessage() {
    return String.format(super.getLocalizedResource("EDIT_REPUTATION_NOT_VALID_NUMBER"),
                         webUserErrorDict.objectForKey(nextReward));
  }

  public String levelErrorMessage() {
    return String.format(super.getLocalizedResource("EDIT_REPUTATION_NOT_VALID_NUMBER"),
                         levelErrorDict.objectForKey(nextLevel));
  }

  /**
   * Called during value pushing when a bound value fails validation; each known key path marks the
   * page and records the rejected value under the current row so that row's message can show it.
   */
  @Override
  public void validationFailedWithException(
      Throwable exception,
      Object value,
      String keyPath ) {

    if ( keyPath.equals("nextLevel.maxVal") ) {
      pageError = true;
      levelErrorDict.setObjectForKey(value, nextLevel);
    }
    else if ( keyPath.equals("nextReward.adminPoints") ) {
      pageError = true;
      consoleUserErrorDict.setObjectForKey(value, nextReward);
    }
    else if ( keyPath.equals("nextReward.adminIntMultiplier") ) {
      pageError = true;
      consoleUserErrorDict.setObjectForKey(value, nextReward);
    }
    else if ( keyPath.equals("nextReward.adminFloatMultiplier") ) {
      pageError = true;
      consoleUserErrorDict.setObjectForKey(value, nextReward);
    }
    else if ( keyPath.equals("nextReward.userPoints") ) {
      pageError = true;
      webUserErrorDict.setObjectForKey(value, nextReward);
    }
    else if ( keyPath.equals("nextReward.intMultiplier") ) {
      pageError = true;
      webUserErrorDict.setObjectForKey(value, nextReward);
    }
    else if ( keyPath.equals("nextReward.floatMultiplier") ) {
      pageError = true;
      webUserErrorDict.setObjectForKey(value, nextReward);
    }
    else {
      // Key paths not listed here keep the inherited handling and do not set pageError.
      super.validationFailedWithException(exception, value, keyPath);
    }
  }

  /*
   * Reward and level values are read-only outside the site's default locale,
   * unless the user is a site admin or above.
   */
  public boolean areRewardsAndLevelValuesDisabled() {
    return !activeLocale().equals(activeSite().defaultLocale()) && !activeUser().isSuperUserOrAdminOrSupportOrSiteAdmin();
  };
}
