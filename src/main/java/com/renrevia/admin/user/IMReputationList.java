package com.renrevia.admin.user;

import com.renrevia.services.components.BasePage;
import com.webobjects.appserver.WOContext;

/**
 * Page component that only passes its context to BasePage.
 */
public class IMReputationList extends BasePage {

  public IMReputationList( WOContext context ) {
    super(context);
  }
  
}
