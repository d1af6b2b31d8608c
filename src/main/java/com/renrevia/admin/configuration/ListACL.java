/*
 * Lists every secured application item for access-control administration, sorted by class name,
 * and opens the EditACL page either on the selected item or, for a new item, with null. The
 * template is expected to set anItem for each row it renders and selItem for the row acted on
 * before getACLDetail or deleteAppItem runs. Deletes go through the session's default editing
 * context and are reverted on failure.
 */
package com.renrevia.admin.configuration;

import com.renrevia.admin.application.AdminListPage;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.SecuredAppItem;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

public class ListACL extends AdminListPage {

    public NSArray availItems;
    public SecuredAppItem anItem;
    public SecuredAppItem selItem;       
    public String classNameDisplayString;
    
	public ListACL(WOContext context) {
        super(context);
        // The fetched array is cast to NSMutableArray so the sort can reorder it in place, giving
        // a case-insensitive ascending order by className.
        availItems  = SecuredAppItem.allSecuredAppItems(cvSession().defaultEditingContext());
        Object[] orderings = {EOSortOrdering.sortOrderingWithKey("className", EOSortOrdering.CompareCaseInsensitiveAscending)};
        EOSortOrdering.sortArrayUsingKeyOrderArray((NSMutableArray) availItems, new NSArray(orderings));
    }

    public String classNameDisplayString() {
        // Joins class name and method with a dot, e.g. className "Report" and classMethod "run"
        // give "Report.run".
        return anItem.className() + "." + anItem.classMethod();
    }

    public WOComponent getACLDetail() {
        WOComponent nextPage = pageWithName("EditACL");
        ((EditACL) nextPage).setSecuredAppItem(selItem);
        return nextPage;
    }

    public WOComponent deleteAppItem() {
        EOEditingContext ec = cvSession().defaultEditingContext();
        WOComponent nextPage = null;
        try {
            ec.deleteObject(selItem);
            ec.saveChanges();
        } catch (Exception e) {
            ExceptionLogWriter.logException(e, "EditACL.deleteAppItem()");
            // Reverting drops the pending deletion so the shared editing context is not left
            // holding an unsaved delete after a failed save.
            ec.revert();
        }
        // The next page is built after the delete, so its list no longer holds a deleted item. It
        // is returned even if the delete fails.
        nextPage = pageWithName("ListACL");
        return nextPage;
    }

    public WOComponent addItem() {
        WOComponent nextPage = pageWithName("EditACL");
        ((EditACL) nextPage).setSecuredAppItem(null);
        return nextPage;
    }

    public boolean hasItems() {
        boolean results = false;
        // Fetches afresh instead of reading availItems; a null or empty result gives false.
        NSArray availItems  = SecuredAppItem.allSecuredAppItems(cvSession().defaultEditingContext());
        if (availItems != null && availItems.count()>0) {
            results = true;
        }
        return results;
    }    

}
