package com.renrevia.admin.application;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

import java.util.StringTokenizer;

/**  Used to provide submit action methods to the display batch wrapper so that the display group
 * can be manipulated and the information from the datagroup can be extracted  
 *
 */
public class DisplayBatchSubmitBase extends AdminListPage {

    
  public DisplayBatchSubmitBase(WOContext context) {
        super(context);
  }
    
  @Override
  public WOComponent prevAction() {
      return (WOComponent)dataDisplayGroup.displayPreviousBatch();
  }
  
  @Override
  public WOComponent nextAction() {
      return (WOComponent)dataDisplayGroup.displayNextBatch();
  }
  
  /**
   * Callers pass a zero-based index, and the display group takes one-based, so 0 selects the first
   * batch. Returning null keeps the current page.
   */
  public WOComponent goToIndex(int indexToUse) {
      
      /** internally this controller is zero index based. Transfer it to one based */
      dataDisplayGroup.setCurrentBatchIndex(indexToUse+1);
                  
      return null;
  }
  
  /**
   * A null or unrecognised choice returns null.
   */
  public WOComponent processForm(String actionChoice) {
      WOComponent nextPage = null;
      
      if (actionChoice != null) {
          try {
              // The next and prev choices match case-insensitively, but the index prefix is
              // case-sensitive.
              if (actionChoice.trim().equalsIgnoreCase("cvdisplaybatchsubmitnext")){
                  nextPage = nextAction();                           
              } else if(actionChoice.trim().toUpperCase().equalsIgnoreCase("cvdisplaybatchsubmitprev")) {
                  nextPage = prevAction();               
              } else if(actionChoice.trim().startsWith("cvdisplaybatchindex")) {
                  // Expects a choice like "cvdisplaybatchindex+2", where the second "+" token is
                  // the index. A missing token or a non-number throws, is logged below, and leaves
                  // null.
                  StringTokenizer st = new StringTokenizer(actionChoice,"+");
                  st.nextToken();
                  String index = st.nextToken();
                  if (index != null) {
                      int indexToUse = Integer.parseInt(index);
                      nextPage = goToIndex(indexToUse);
                  }
              }
                              
          } catch (Throwable e) {
              super.logException(e,"DisplayBatchSubmitBase.processForm()");
          }
      }
      return nextPage;
  }
}
