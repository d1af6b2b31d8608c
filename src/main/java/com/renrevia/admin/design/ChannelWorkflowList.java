/*
 * Lists the steps of one workflow in sort order and sends the user on to the edit, add, delete,
 * condition and workflow list pages. useWorkflow sets the workflow and renumbers its steps 1 to n.
 * moveUp and moveDown swap a step's sort order with a neighbour, wrapping around at either end,
 * and save at once. processForm dispatches a named action from the navigation form, and
 * _sortedSteps holds the most recent fetch of the sorted steps.
 */
package com.renrevia.admin.design;

import com.renrevia.admin.Session;
import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.admin.workflow.WorkflowList;
import com.renrevia.admin.workflow.WorkflowStepConditionList;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.Workflow;
import com.renrevia.model.WorkflowStep;
import com.renrevia.services.components.IDeletableContentContainer;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;

public class ChannelWorkflowList extends AdminHoverListPage
                                 implements INavigationForm,
                                            IDeletableContentContainer
{
    public ChannelWorkflowList(WOContext context)
    {
        super(context);
    }
    /**
     * Action name as posted by the form; processForm uses its own parameter instead.
     */
    public String actionChoice = null;
    /**
     * Row currently being rendered or acted on; the step actions all use it.
     */
    public WorkflowStep currentWorkflowStep = null;

    private static final String _className = "ChannelWorkflowList";

    /**
     * Built once on first use and not reset when steps are added, moved or deleted on this page
     * instance.
     */
    private String _sectionTitle = null;
    private NSArray _sortedSteps = null;

    public Workflow workflow = null;

    /**
     * Must be called before the page is shown, since the step list and title depend on the
     * workflow.
     */
    public void useWorkflow(Workflow workflow)
    {
        this.workflow = workflow;
        /**
         * This method will reorder the corrupted array workflowStep.
         */
        reorderCorruptedArray();
    }

    /** Resets the sort order on each workflow step to its position in the sorted array.
*/
    
    public void reorderCorruptedArray() {
        // Renumbers by position: steps whose sort orders are 2, 5 and 9 become 1, 2 and 3. The new
        // values are set in the editing context and not saved by this method.
        NSArray corruptedArrayValues = this.sortedWorkflowSteps();
        WorkflowStep currentNode = null;
        for ( int i = 0; i < corruptedArrayValues.count(); i++ ) {
            currentNode = (WorkflowStep)corruptedArrayValues.objectAtIndex( i );
            currentNode.setSortOrder( new Integer( i + 1 ) );
        }
        // Clears the cache so the next read fetches the steps in their new order.
        _sortedSteps = null;
    }
    
    public NSArray sortedWorkflowSteps()
    {
        // Fetches again on every call; if the fetch fails, the failure is logged and the previous
        // result is returned, or null if there never was one.
        try
        {
            if (workflow != null)
            {
                _sortedSteps = workflow.sortedWorkflowSteps();
            }
        }  catch (Throwable exception)
        {
            ExceptionLogWriter.logException(exception,
                              "ChannelWorkflowList.sortedWorkflowSteps(). Unable to generate a list of sorted workflows.");
        }
        return _sortedSteps;
    }

    public boolean showUpAndDownButtons()
    {
        return (sortedWorkflowSteps() != null && sortedWorkflowSteps().count() > 1);
    }

    public  WOComponent moveUp()
    {
        try
        {
            int currentIndex = sortedWorkflowSteps().indexOfObject(currentWorkflowStep);
            // At the top, the step swaps with the last one: with steps A, B and C, moving A up
            // exchanges the sort orders of A and C, giving C, B, A.
            if (currentIndex > 0)
            {
                swapOrder((WorkflowStep)sortedWorkflowSteps().objectAtIndex(currentIndex),
                     (WorkflowStep)sortedWorkflowSteps().objectAtIndex(currentIndex-1));
            }  else
            {   // We swap with the bottom
                swapOrder((WorkflowStep)sortedWorkflowSteps().objectAtIndex(currentIndex),
                     (WorkflowStep)sortedWorkflowSteps().objectAtIndex(sortedWorkflowSteps().count() -1));
            }
        } catch(CVDatabaseException exception){
            exception.appendLogInfo("ChannelWorkflowList.moveUp() unable to swap order for WorkflowStep: " + currentWorkflowStep);
            ExceptionLogWriter.logException(exception,exception.loggedInfo());

        }
        // Returning null keeps the user on this page, which redraws with the new order.
        return null;
    }


    public WOComponent moveDown()
    {
        try
        {
            int currentIndex = sortedWorkflowSteps().indexOfObject(currentWorkflowStep);
            // At the bottom, the step swaps with the first one, the mirror of moveUp.
            if (currentIndex == sortedWorkflowSteps().count()-1)
            {   // Swap with top
                swapOrder((WorkflowStep)sortedWorkflowSteps().objectAtIndex(currentIndex),
                     (WorkflowStep)sortedWorkflowSteps().objectAtIndex(0));
            }  else
            {   // Swap with the next step
                swapOrder((WorkflowStep)sortedWorkflowSteps().objectAtIndex(currentIndex),
                     (WorkflowStep)sortedWorkflowSteps().objectAtIndex(currentIndex+1));
            }
        } catch(CVDatabaseException exception){
            exception.appendLogInfo("ChannelWorkflowList.moveDown() unable to swap order for WorkflowStep: " + currentWorkflowStep);
            ExceptionLogWriter.logException(exception,exception.loggedInfo());
        }
        return null;
    }

    /**
     * Exchanges the two steps' sort orders and saves at once; on failure the whole editing context
     * is reverted and the error rethrown as a CVDatabaseException.
     */
    private void swapOrder(WorkflowStep current, WorkflowStep swapTo) throws CVDatabaseException
    {
        try
        {
            Number currentNumber = current.sortOrder();
            Number swapToNumber = swapTo.sortOrder();

            current.setSortOrder(swapToNumber);
            swapTo.setSortOrder(currentNumber);
            cvSession().defaultEditingContext().saveChanges();
            // Cleared so the next read reflects the swapped order.
            _sortedSteps = null;
        } catch(Throwable exception)
        {
            cvSession().defaultEditingContext().revert();

            CVDatabaseException dbException = new CVDatabaseException(exception);
            dbException.appendLogInfo("ChannelWorkflowList.swapOrder() Unable to save changes");
            throw dbException;
        }
    }

    public String pageTitle()
    {
        String workflowName = "";
        if (workflow != null)
        {
            workflowName = workflow.name(activeLocale());
        }
        return super.getLocalizedResourceWithReplacementText("CHANNELWORKFLOWLIST_PAGE_TITLE", workflowName);
    }

    public String sectionTitle()
    {
        if (_sectionTitle == null)
        {
            _sectionTitle = super.sectionHeadingTitleWithCount("CHANNELWORKFLOWLIST_SECTION_TITLE", sortedWorkflowSteps());
        }
        return _sectionTitle;
    }

    public String stepName()
    {
        return currentWorkflowStep.name(
            cvSession().defaultEditingContext(),
            ((Session) session()).activeLocale());
    }

    public String stepSequenceValue()
    {
        // Null when the step has no sort order, so the page shows nothing for it.
        return (currentWorkflowStep.sortOrder() != null) ?
               currentWorkflowStep.sortOrder().toString() : null;
    }

    /**
     * A jump to the edit values page
     */
    public WOComponent editAction()
    {
        return launchEditPage(currentWorkflowStep);
    }

    public WOComponent addAction()
    {
        return launchEditPage(null);
    }

    /**
     * A null step opens the property page for a new step in this workflow.
     */
    private WOComponent launchEditPage(WorkflowStep stepToEdit)
    {
        WOComponent nextPage = pageWithName("ChannelWorkflowProperty");
        ((ChannelWorkflowProperty) nextPage).useStepInWorkflow(workflow, stepToEdit);
        return nextPage;
    }

    /**
     * Passes the current workflow step, plus the workflow,
     * to the workflow delete page.
     */
    public WOComponent deleteAction()
    {
        WOComponent nextPage = pageWithName("ChannelWorkflowDelete");
        ((ChannelWorkflowDelete) nextPage).useWorkFlowStep(currentWorkflowStep,
            workflow);
        return nextPage;
    }

    public WOComponent finishAction()
    {
        WorkflowList nextPage = (WorkflowList) pageWithName("WorkflowList");
        return nextPage;
    }


    public WOComponent conditionAction() {
        WorkflowStepConditionList ret = (WorkflowStepConditionList)pageWithName("WorkflowStepConditionList");
        ret.useWorkflowStep(currentWorkflowStep);
        return ret;
    }

    public WOComponent processForm(String actionChoice)
    {
        WOComponent nextPage = null;
        if (actionChoice != null) {
            // Names are compared after trimming and upper-casing; a null or unrecognised name
            // gives a null next page.
            if (actionChoice.trim().toUpperCase().equals("FINISHACTION"))
            {
                nextPage = finishAction();
            } else
            {
                if (actionChoice.trim().toUpperCase().equals("ADDACTION"))
                {
                    nextPage = addAction();
                }else {
                    if (actionChoice.trim().toUpperCase().equals("CONDITIONACTION")) {
                        nextPage = conditionAction();
                    }
                }
            }
        }

        return nextPage;
    }

    /*
     * Don't show for the last item.
     */
    public boolean showConditionButton() {
        boolean ret = true;
        // With four steps, rows at index 0 to 2 show the button and the row at index 3 does not.
        // This reads the cached _sortedSteps directly, so sortedWorkflowSteps must have been
        // called earlier in the render.
        if (this.index>(_sortedSteps.count()-2)) {
            ret = false;
        }
        return ret;
    }

}
