package com.renrevia.admin.application;

import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.services.application.CVResourcePathHelper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Wrapper used for pages which contains 'editing' behavior (as opposed to browsing behavior).
 * 
 */

public class EditPageWrapper extends SecurityBasePage {

  public EditPageWrapper(WOContext context) {
    super(context);
    jqueryJSPath = CVResourcePathHelper.jqueryLibraryPath(context);
  }

  public boolean leftJustify = false;

  public boolean showNavBar = true;

  public boolean showMainNav = true;

  private String bodyOnloadEvent;

  public String jqueryJSPath = "";

  private boolean showjqueryJS = false;

  /**
   * The key is the name of the page in the current context, not of this wrapper, and CVHelp keeps
   * only its part after the last dot. With no page the key is empty, which makes CVHelp set its
   * error flag.
   */
  public WOComponent goToHelp() {
    CVHelp nextPage = (CVHelp) pageWithName("CVHelp");
    String result = "";
    WOComponent currentComponent = context().page();
    if (currentComponent != null) {
      result = currentComponent.name();
    }
    nextPage.setFileKey(result);
    return nextPage;
  }

  /**
   * Formats the current date as a four-digit year; if formatting throws, the error is logged and
   * an empty string is returned.
   */
  @Override
  public String copyrightYears() {
    String result = "";
    try {
      Date dateToUse = new Date();
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy");
      result = formatter.format(dateToUse);
    } catch (Exception e) {
      ExceptionLogWriter.logException(e, "AdminWrapper.copyrightYears()  problem formating copyright years");
    }
    return result;
  }

  public boolean hasOnLoad() {
    return ((bodyOnloadEvent != null) && (bodyOnloadEvent.length() > 0));
  }

  /**
   * A null or empty onload event comes back as an empty string, never null.
   */
  public String getBodyOnloadEvent() {
    StringBuilder result = new StringBuilder();
    if ((bodyOnloadEvent != null) && (bodyOnloadEvent.length() > 0)) {
      result.append(bodyOnloadEvent);
    }
    return result.toString();
  }

  public void setBodyOnloadEvent(String bodyOnloadEvent) {
    this.bodyOnloadEvent = bodyOnloadEvent;
  }

  public boolean showjqueryJS() {
    return showjqueryJS;
  }

  public void setShowjqueryJS(boolean value) {
    this.showjqueryJS = value;
  }

  /**
   * Gives the flag as the text "true" or "false" for use in the template.
   */
  public String showjqueryJSValue() {
    return this.showjqueryJS + "";
  }

}
