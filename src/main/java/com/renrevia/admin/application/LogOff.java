/*
 * Page component that adds nothing to its base page besides the context constructor.
 */
package com.renrevia.admin.application;

import com.renrevia.services.components.BasePage;
import com.webobjects.appserver.WOContext;

public class LogOff extends BasePage {

   public LogOff(WOContext aContext) {
      super(aContext);
   }

}
