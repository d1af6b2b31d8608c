/*
 * Backs the WebObjects page that lists the active site's metric Tags and lets the user add, edit
 * or delete them. The constructor loads the fetched list into the inherited display group, and the
 * metric field holds the row the accessors act on. The deleteMetric getter and setter keep a
 * selection set for that row. confirmDeletion checks the selection and hands this page to a
 * DeleteConfirmationPage along with an HTML list of names. deleteAction removes the selected Tags
 * with one save; on failure it reverts the session editing context and shows a detailed error
 * page. Add and edit open CustomCounterEdit, set up through useMetric.
 */
package com.renrevia.admin.design;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.LookupCode;
import com.renrevia.model.Tag;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOMessage;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * <p>Description: This class is used to delete and add
 * custom metric
 */
public class CustomCounterList extends AdminHoverListPage implements
        IDeletableContentContainer, INavigationForm {
    private static final String _className = "CustomCounterList";

    /**
     * Cached result of metricList. It stays null if the fetch failed, so the next call tries
     * again.
     */
    private NSArray _customMetricList = null;
    /**
     * Row Tag read by metricName, editMetric and the delete checkbox accessors, which act on
     * whatever it holds when they are called.
     */
    public Tag metric = null;
    /**
     * Tags ticked for deletion, kept free of duplicates by setDeleteMetric and read by
     * confirmDeletion and deleteAction.
     */
    private NSMutableArray _selectedObjects = new NSMutableArray();

    public boolean pageError = false;
    public String detailErrorMessage = "";
    /**
     * These are resource keys, not display text. The two delete-error keys are resolved through
     * ExceptionHandler.resourceForKey in deleteAction.
     */
    public String deleteErrorBackText ="CUSTOMCOUNTER_DELETEACTION_BACKTEXT";
    public String deleteErrorTitle ="CUSTOMCOUNTER_DELETEACTION_TITLE";
    public String deleteLabel="CUSTOMCOUNTERLIST_DELETE_LABEL";
    public String noObjects="CUSTOMCOUNTERLIST_NO_CUSTOMCOUNTERS_LABEL";
	public String addLabel="CUSTOMCOUNTERLIST_ADD_LABEL";
    public String _sectionTitle = null;

    public CustomCounterList(WOContext context) {
        super(context);
        // metricList is called twice but fetches only once, because the first call caches its
        // result. If the fetch failed, the display group is left unset.
        if (metricList() != null) {
            dataDisplayGroup.setObjectArray(metricList());
		
        }

    }

    public boolean canEditMetric() {
        return super.canModifyCustomCounter();
    }

    public boolean canDeleteMetric() {
        return super.canDeleteCustomCounter();
    }

    /**
     * On CVDatabaseException the error is logged and null is returned, so callers must handle
     * null. Other throwables propagate.
     */
    public NSArray metricList() {
        if (_customMetricList == null) {
            try {
                _customMetricList = Tag.
                        parentTagsForLocaleAndSiteAndCode(super.
                        defaultEditingContext(),
                                                          super.activeLocale(),
                        super.activeSite(),
                        LookupCode.metricTagCode(super.defaultEditingContext()));
            } catch (CVDatabaseException e) {
                e.appendLogInfo(
                        "CustomCounterList.metricList() -- Can't fetch array of Metric Tag objects");
                super.logException(e);
            }
        }
        return _customMetricList;
    }

    /**
     * Built once from the heading key and the list. deleteAction clears it together with the list
     * cache.
     */
    public String sectionTitle() {
        if (_sectionTitle == null) {
            _sectionTitle = super.sectionHeadingTitleWithCount(
                    "CUSTOMCOUNTERLIST_SECTIONTITLE_LABEL", metricList());
        }
        return _sectionTitle;
    }

    /**
     * Throws NullPointerException if metric is null.
     */
    public String metricName() {
        return metric.displayName(super.activeLocale());
    }

    public boolean showDeleteCheckBox() {
        return canDeleteMetric();
    }

    public WOComponent addMetric() {
        CustomCounterEdit nextPage = (CustomCounterEdit) pageWithName(
                "CustomCounterEdit");
        nextPage.useMetric(null);
        return nextPage;
    }

    public WOComponent editMetric() {
        CustomCounterEdit nextPage = (CustomCounterEdit) pageWithName(
                "CustomCounterEdit");
        nextPage.useMetric(metric);
        return nextPage;
    }

    public boolean deleteMetric() {
        return _selectedObjects.containsObject(metric);
    }

    /**
     * Checkbox setter that adds or removes the current row's Tag. The containsObject guards stop
     * repeated submits from adding a duplicate or removing an entry that is not there.
     */
    public void setDeleteMetric(boolean val) {
        if (val) {
            if (! (_selectedObjects.containsObject(metric))) {
                _selectedObjects.addObject(metric);
            }
        } else {
            if (_selectedObjects.containsObject(metric)) {
                _selectedObjects.removeObject(metric);
            }
        }
    }

    /**
     * Returns null, which keeps this page, when nothing is selected or the confirmation page can't
     * be built. In the second case the error is only logged.
     */
    public WOComponent confirmDeletion() {
        WOComponent nextPage = null;
        if (validateDeletion()) {
            try {
                nextPage = (DeleteConfirmationPage) pageWithName(
                        "DeleteConfirmationPage");
                ( (DeleteConfirmationPage) nextPage).
                        useDeletableContentPage(
                        this);
                StringBuffer sb = new StringBuffer();
                sb.append(super.getLocalizedResource(
                        "CUSTOMCOUNTERLIST_DELETECONFIRMATION_MESSAGE_LABEL"));
                sb.append("<BR><UL>");
                for (int i = 0; i < _selectedObjects.count(); i++) {
                    Tag metricToDelete = (Tag) _selectedObjects.objectAtIndex(i);
                    sb.append("<li>");
                    // Names are HTML-escaped because they go inside markup that is built by hand
                    // here.
                    sb.append(WOMessage.stringByEscapingHTMLString(
                            metricToDelete.displayName(super.activeLocale())));
                    sb.append("</li>");
                }
                sb.append("</UL>");
                ( (DeleteConfirmationPage) nextPage).
                        useDeleteConfirmationMessage(sb.toString());
            } catch (Throwable e) {
                CVDatabaseException dbException = new CVDatabaseException(e);
                dbException.appendLogInfo(
                        "CustomCounterList.confirmDeletion() -- Can't build delete confirmation page");
                super.logException(dbException);
                nextPage = null;
            }
        }
        return nextPage;
    }

    private boolean validateDeletion() {
        pageError = false;
        if (_selectedObjects == null || _selectedObjects.count() == 0) {
            // Stores a resource key in detailErrorMessage rather than localized text.
            detailErrorMessage = "CUSTOMCOUNTERLIST_NO_DELETESELECTION_LABEL";
            pageError = true;
        }
        return !pageError;
    }

    public WOComponent deleteAction() {
        WOComponent nextPage = null;
        EOEditingContext ec = super.defaultEditingContext();
        try {
        	if (_selectedObjects.count() > 0) {
            
          // Delete from the last index to the first
             for(int i = _selectedObjects.count(); i > 0;) { 
             // The loop counts down with the decrement inside the index, so with three selected
             // Tags it reads indexes 2, 1 and 0.
             Tag metricToDelete = (Tag) _selectedObjects.objectAtIndex(--i);
            // Each Tag's activity log is removed and prepareForDeletion is called before
            // deleteObject. Nothing in this loop calls saveChanges, so the single call below
            // commits all the deletions together.
            Tag.deleteTagActivityLog(metricToDelete); 
			metricToDelete.prepareForDeletion();
            ec.deleteObject(metricToDelete);
           }
          }
            // Runs even when the selection is empty.
            ec.saveChanges();
            // Clearing both caches makes this instance refetch, although the returned page is a
            // new instance that loads its own list.
            _customMetricList = null;
            _sectionTitle = null;
            nextPage = pageWithName("CustomCounterList");
        } catch (CVDatabaseException dbException) {
            dbException.appendLogInfo(
                    "CustomCounterList.deleteAction()." +
                    " Problem deleting Custom Metric records for site " + super.
                    activeSite().referenceKey());
            ExceptionHandler exceptionHandler = new
                    ExceptionHandler(dbException);
			// The error is logged through the session editing context, and that context is then
			// reverted so the failed deletions do not stay pending before the error page leads
			// back to the list.
			exceptionHandler.logException(
					cvSession().defaultEditingContext());

            // roll back changes
            cvSession().defaultEditingContext().revert();
            // display detailed error page
            nextPage = super.detailedErrorPage(pageWithName("CustomCounterList"),
                    exceptionHandler.resourceForKey(deleteErrorBackText,
                                                    super.activeLocale()),
                    exceptionHandler.resourceForKey(deleteErrorTitle,
                                                    super.activeLocale()),
                    exceptionHandler.userMessage(super.activeLocale()));
        } catch (Throwable exception) {
            // We have to wrap the Throwable inside a CVDatabaseException
            CVDatabaseException dbException = new CVDatabaseException(exception);
            // Append message that will be displayed in log file
            dbException.appendLogInfo(
                    "CustomCounterList.deleteAction()." +
                    " Problem deleting Custom Metric records for site " + super.
                    activeSite().referenceKey());
            // Same handling as the branch above, after the throwable is wrapped.
            ExceptionHandler exceptionHandler = new
            ExceptionHandler(dbException);
			exceptionHandler.logException(
					cvSession().defaultEditingContext());

    		// roll back changes
    		cvSession().defaultEditingContext().revert();
            // display detailed error page
            nextPage = super.detailedErrorPage(pageWithName("CustomCounterList"),
                    exceptionHandler.resourceForKey(deleteErrorBackText,
                                                    super.activeLocale()),
                    exceptionHandler.resourceForKey(deleteErrorTitle,
                                                    super.activeLocale()),
                    exceptionHandler.userMessage(super.activeLocale()));
        }
        return nextPage;
    }

    /*
     * @see com.renrevia.foundation.interfaces.INavigationForm#processForm(java.lang.String)
     */
    public WOComponent processForm(String actionChoice) {
        // Matches after trimming and upper-casing, so " addMetric " runs addMetric. Null or an
        // unknown value yields null.
        WOComponent nextPage = null;
        if (actionChoice != null) {
            if (actionChoice.trim().toUpperCase().equals("CONFIRMDELETION")) {
                nextPage = confirmDeletion();
            } else if (actionChoice.trim().toUpperCase().equals("ADDMETRIC")) {
                nextPage = addMetric();
            }
        }
        return nextPage;
    }

}
