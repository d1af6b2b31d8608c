/*
 * Confirmation page for deleting one step from a workflow. useWorkFlowStep must be called first,
 * because nearly every method dereferences the step it stores. The title and text methods ask
 * itIsOkToDelete, which refuses deletion if conditions in other steps route to this step, if
 * content is still mapped to it, or if the active site uses it, and remembers its answer.
 * deleteWorkflow unlinks the step's content texts and saves, logs the deletion, then deletes and
 * saves the step. On any failure it reverts, relinks the texts and shows a message page that leads
 * back to ChannelWorkflowList for the same workflow, which is also where cancel and success go.
 */
package com.renrevia.admin.design;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.Content;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentText;
import com.renrevia.model.Workflow;
import com.renrevia.model.WorkflowCondition;
import com.renrevia.model.WorkflowStep;
import com.renrevia.model.utilities.logs.audit.WorkflowStepActivityLog;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.Message;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

public class ChannelWorkflowDelete extends AdminBasePage
{

    /**
     * Step being deleted; set by useWorkFlowStep and needed by almost every method here.
     */
    private WorkflowStep workflowStep = null;
    private Workflow workflow = null;
    /**
     * One HTML line per condition that routes to this step; rebuilt on every call to
     * anyConditionsPointing and joined by conditionErrorText.
     */
    public NSMutableArray conditionMsgs = new NSMutableArray();
    /**
     * Cache for itIsOkToDelete: once this is true, the stored itsOkToDelete is returned without
     * checking again for the life of this page instance.
     */
    public boolean checkedOkToDelete = false;
    public boolean itsOkToDelete = false;

    public NSMutableArray contentTextUsingStep = null;
    /**
     * When true, textToBeUsed shows the in-use message in place of every other message.
     */
    public boolean contentUsingStep = false;

    public ChannelWorkflowDelete(WOContext context)
    {
        super(context);
    }

    public void useWorkFlowStep(WorkflowStep value, Workflow workflow)
    {
        workflowStep = value;
        this.workflow = workflow;
    }

    public String conditionErrorText()
    {
        // Localized heading, two HTML breaks, then each message in turn, each already ending in
        // its own <BR>.
        String ret = ((CVSession) session()).getLocalizedResource("CHANNELWORKFLOWDELETE_CONDITIONERROR") + "<BR><BR>";
        if (conditionMsgs != null)
        {
            for (int y = 0; y < conditionMsgs.count(); y++)
            {
                ret = ret + (String) conditionMsgs.objectAtIndex(y);
            }
        }

        return ret;
    }

    public String needToPublishText()
    {
        String ret = ((CVSession) session()).getLocalizedResource("CHANNELWORKFLOWDELETE_NEED_TO_PUBLISH_LABEL");
        return ret;
    }

    public String confirmDeletionText()
    {
        return ((CVSession) session()).getLocalizedResource("CHANNELWORKFLOWDELETE_CONFIRMDELETE_LABEL");
    }

    public String returnText()
    {
        return ((CVSession) session()).getLocalizedResource("CHANNELWORKFLOWDELETE_RETURN_LABEL");
    }

    public String returnTextContentUsingStep()
    {
        String ret = ((CVSession) session()).getLocalizedResource("CHANNELWORKFLOWDELETE_IN_USE_ERROR") + "<BR><BR>";
        return ret;

    }

    public String textToBeUsed()
    {
        String result = "";
        // Later checks override earlier ones, so the in-use flag wins, then pointing conditions,
        // then the ok-or-publish choice. Example: ok is false, one condition points here and
        // contentUsingStep is false, so the condition error text is returned.
        if (itIsOkToDelete())
        {
            result = confirmDeletionText();
        } else
        {
            result = needToPublishText();
        }

        // Calling this again rebuilds conditionMsgs just before conditionErrorText reads it.
        if (anyConditionsPointing())
        {
            result = conditionErrorText();
        }

        // change with message of content using current step
        if (contentUsingStep)
        {
            result = returnTextContentUsingStep();
        }

        return result;
    }


    private NSArray _pendingValueForContent = null;
    private boolean anythingPending() {
        boolean ret = true;
        NSArray ccl = activeSite().contentChannelList();
        if (ccl!=null) {
            for( int x=0;x<ccl.count();x++) {
                ContentChannel cc = (ContentChannel)ccl.objectAtIndex(x);
                if (cc.workFlowID()!=null && !cc.workFlowID().equals("")) {
                    
                }
            }
        }
        
        return ret;
    }
    
    
    /**
     * Checks if the given contentChannel has any content that is
     * marked as pending.
     *
     * @throws CVDatabaseException
     */
    private boolean pendingValueForContent(
        ContentChannel contChan) throws CVDatabaseException
    {
        boolean ret = false;
        
        try {


            NSArray _pendingValueForContent = Content.getContentForContentChannelAndPendingFlag(
                cvSession().defaultEditingContext(),
                contChan);

            if (_pendingValueForContent != null && _pendingValueForContent.count() > 0)
            {
                ret = true;
            }
        } catch (CVDatabaseException dbException)
        {
            dbException.appendLogInfo("ChannelWorkflowDelete.pendingValueForContent() Unable to fetch the content with the pending flag set to true for content Channel: " + contChan);
            throw dbException;
        } catch (Throwable exception)
        {
            CVDatabaseException dbException = new CVDatabaseException (exception);
            dbException.appendLogInfo("ChannelWorkflowDelete.pendingValueForContent() Unable to fetch the content with the pending flag set to true for content Channel: " + contChan);
            throw dbException;
        }
        return ret;
    }

    public boolean anyConditionsPointing()
    {
        boolean ret = false;
        try
        {
            // Reset first so messages from an earlier call are not repeated.
            conditionMsgs = new NSMutableArray();
            NSArray res = workflowStep.hasAnotherConditionPointingToThisStep(cvSession().defaultEditingContext());
            for (int y = 0; y < res.count(); y++)
            {
                // Each message reads "source step name -> condition name<BR>", with the step name
                // in the active locale.
                conditionMsgs.addObject(((WorkflowCondition) res.objectAtIndex(y)).workflowStep().name(activeLocale()) + " -> " + ((WorkflowCondition) res.objectAtIndex(y)).conditionName() + "<BR>");
            }
            if (res.count() > 0)
            {
                ret = true;
            }
        } catch (Exception e)
        {
            logger.error(e,e);
            logger.error("ChannelWorkflowDelete.anyconditionsPointing workflowStep=" + workflowStep);
        }

        return ret;
    }

    public boolean contextUsingWorkflowStep()
    {
        boolean ret = false;
        try
        {
                    ret=cvSession().activeSite().isWorkflowStepInUse(workflowStep);

        } catch (Exception e)
        {
            logger.error(e,e);
            // A failed check counts as in use, so an error blocks deletion rather than allowing
            // it.
            ret = true;
        }
        return ret;
    }

    public boolean itIsOkToDelete()
    {
        boolean result = false;

        if (checkedOkToDelete)
        {
            result = itsOkToDelete;
            return result;
        }

        try
        {
            // Pointing conditions rule out deletion; otherwise deletion is allowed only when no
            // content is mapped to the step.
            if (anyConditionsPointing())
            {
                result = false;
            } else if (workflowStep.hasNoContentMappedToThisStepInWorkflow() == true)
            {
                result = true;
            } else
            {
                result = false;
            }

            // Runs after the branch above and can only turn an allowed deletion into a refused
            // one.
            if (contextUsingWorkflowStep())
            {
                result = false;
            }
        } catch (Throwable exception)
        {
logger.error(exception,exception);

            ExceptionLogWriter.logException(exception,
                "ChannelWorkflowDelete.itIsOkToDelete()");

            // Any exception during the checks counts as not deletable, and that answer is cached
            // like any other.
            result = false;
        }

        itsOkToDelete = result;
        checkedOkToDelete = true;
        return result;
    }

    public WOComponent cancelDelete()
    {
        // Returns to the step list; useWorkflow there also renumbers the steps' sort orders.
        WOComponent nextPage = pageWithName("ChannelWorkflowList");
        ((ChannelWorkflowList) nextPage).useWorkflow(workflow);
        return nextPage;
    }

    /**
     * The relationship with ContentText is removed before the step
     * is deleted, and restored if the deletion fails.
     */

    private NSArray contentTextList = null;


    /**
     * The list is kept in contentTextList so recoverFromError can relink the same texts. The save
     * happens before the step is deleted, so the step has no linked texts when deleteObject runs;
     * when the step has no list, nothing is saved.
     */
    public void removeContentTextReferences()
    {
        // Set the content text step to null
        // and then do a SaveChanges on the eo editing context.

        contentTextList = workflowStep.contentTextList();

        if (contentTextList != null)
        {
            ContentText nextContentText = null;
            // Walks from the last index down to 0; the pre-decrement in objectAtIndex gives the
            // indexes count-1 through 0.
            for (int j = contentTextList.count(); j > 0; )
            {
                nextContentText = ((ContentText) contentTextList.objectAtIndex(--j));
                nextContentText.setWorkflowStep(null);
            }
            // Save changes
            cvSession().defaultEditingContext().saveChanges();
        }
    }

    private void recoverFromError()
    {
        try
        {
            ContentText nextContentText = null;
            if (contentTextList != null)
            {
                for (int j = contentTextList.count(); j > 0; )
                {
                    nextContentText = ((ContentText) contentTextList.objectAtIndex(--j));
                    // Sets both sides of the relationship, so the step's own list of texts is
                    // updated as well as each text.
                    nextContentText.addObjectToBothSidesOfRelationshipWithKey(workflowStep, "workflowStep");
                }
            }

            // Save changes
            if (contentTextList != null)
            {
                cvSession().defaultEditingContext().saveChanges();
            }
        } catch (Throwable exception)
        {
            ExceptionLogWriter.logException(exception,
                "ChannelWorkflowList.recoverFromError(). Unable to add the contentText relationdhips back after an exception to workfloeStep: " + workflowStep);
        }


    }

    public WOComponent deleteWorkflow()
    {
        WOComponent nextPage = null;
        EOEditingContext ec = cvSession().defaultEditingContext();

        try
        {
            // First remove the references to ContentText
            removeContentTextReferences();

            // Logged before deletion, while the step is still a live object.
            WorkflowStepActivityLog.logDeleteWorkflowStep(workflowStep);

            workflowStep.prepareForDeletion();

            ec.deleteObject(workflowStep);
            ec.saveChanges();

            // Navigate to the List Page
            nextPage = pageWithName("ChannelWorkflowList");
            ((ChannelWorkflowList) nextPage).useWorkflow(workflow);
        } catch (Throwable t)
        {
            ExceptionLogWriter.logException(t,
                "ChannelWorkflowList.deleteAction(). Deletion failed of the workflow step: " + workflowStep);

            // Discards the failed delete and any other unsaved edits in the shared editing context
            // before the texts are relinked and saved again.
            ec.revert();

            recoverFromError();

            // Navigate to the message page
            nextPage = pageWithName("Message");

            // Give it a return to the list page
            WOComponent backPage = pageWithName("ChannelWorkflowList");
            ((ChannelWorkflowList) backPage).useWorkflow(workflow);

            // Construct the message content.
            ((Message) nextPage).useTitle(
                ((CVSession) session()).getLocalizedResource("CHANNELWORKFLOWDELETE_ERROR_TITLE_LABEL"));
            ((Message) nextPage).useMessage(
                ((CVSession) session()).getLocalizedResource("CHANNELWORKFLOWDELETE_ERROR_MESSAGE_LABEL"));
            ((Message) nextPage).useHyperlinkData(returnText(), backPage);
            // Send the user to the message page.
        }
        return nextPage;
    }

    public String getMainTitle()
    {
        String ret = "";

        // Uses the same cached answer as textToBeUsed, so title and text agree.
        if (itIsOkToDelete())
        {
            ret = getLocalizedResource("DELETECONFIRMATION_PAGE_TITLE");
        } else
        {
            ret = getLocalizedResource("CHANNELWORKFLOWDELETE_CANT_DELETE_LABEL");
        }

        return ret;
    }
}
