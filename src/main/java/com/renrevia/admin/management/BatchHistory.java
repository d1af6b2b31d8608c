/*
 * Shows a paged history for one batch job, and setBatchJob must run first because it sets the job,
 * the record list and the shared display group that every other method reads. It loads up to a
 * configured number of status and modify records and shows them 20 per batch. The per-row methods
 * read the item field, so item must hold the current row when they run. processForm turns
 * submitted action names into next, previous or direct batch moves, and goback returns to a
 * freshly loaded job list.
 */
package com.renrevia.admin.management;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.model.BatchJob;
import com.renrevia.model.BatchModify;
import com.renrevia.model.BatchStatus;
import com.renrevia.model.DatedEO;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.foundation.NSMutableArray;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

public class BatchHistory
extends AdminHoverListPage 
implements INavigationForm
{

    public BatchJob bj = null;

    public NSMutableArray items = null;

    public DatedEO item = null;

    public BatchHistory(WOContext context) 
    {
        super(context);
    }

    public void setBatchJob(BatchJob bJob)
    {
        // The job is moved into this session's default editing context and refreshed, so the
        // history query and later reads of the job use that context.
        bJob = (BatchJob) EOUtilities.localInstanceOfObject(cvSession().defaultEditingContext(), bJob);
        cvSession().defaultEditingContext().refreshObject(bJob);

        bj = bJob;
        // Stays 100 when the config lookup throws CVException.
        int maxRecDisplay = 100;
        try
        {
            maxRecDisplay = cvSession().getConfigParameterAsInt("MAXIMUM_BATCHJOB_HISTORY_DISPLAY");
        }
        catch (CVException e) 
        {
            logger.error(" MAXIMUM_BATCHJOB_HISTORY_DISPLAY not found. Defaulting to 100");
        }
        // A SubscriptionMailJob whose delay is exactly 5 gets no history, so the display group
        // receives a null array.
        if (bJob.jobClass().equalsIgnoreCase("SubscriptionMailJob") &&
            bJob.delay() != null && 
            bJob.delay().intValue() == 5) 
        { 
            items = null;
        } else { 
        
            items = bJob.getBatchStatusAndBatchModifyList(cvSession().defaultEditingContext(), maxRecDisplay).mutableClone();
        } // end if 
        if (dataDisplayGroup == null) 
            dataDisplayGroup = new WODisplayGroup(); 
        dataDisplayGroup.setObjectArray(items);
        // This batch size must match the 20 that itemNumber uses to compute row numbers.
        dataDisplayGroup.setNumberOfObjectsPerBatch(20);
    } // end setBatchJob

    public String getJobStatus() {
        String ret = "";
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM dd, yyyy 'at' hh:mm:ss a");
        if (item instanceof BatchModify) {
            BatchModify bm = (BatchModify)item;
            ret = bm.getAction() + " on " +  sdf.format(bm.dateAdded()) + ". ";
        } else {
            BatchStatus bs = (BatchStatus)item;
            // The EXECUTED_ON resource is a format string that receives the fire date, the status
            // and the status output, in that order.
            ret = " " + String.format(getLocalizedResource("EXECUTED_ON"),sdf.format(bs.dateFired()), bs.status(), bs.statusOutput()); 
        } // end if 
        return ret;
    } // end getJobStatus

    public String getImage() {
        String ret = "red.gif";
        // Modify records are always green. Status records are green only when the status equals
        // SUCCESS exactly, otherwise red. A null item fails the instanceof test and so ends up
        // yellow.
        if (item instanceof BatchModify) 
            ret = "green.gif";
        else {
            BatchStatus bs = (BatchStatus) item;
            if (bs != null) 
                if (bs.status().equals("SUCCESS"))
                    ret = "green.gif";
                else 
                    ret = "red.gif";
            else 
                ret = "yellow.gif";     
        } // end if 
        return ret;
    } // end getImage

    public String itemNumber() {
        StringBuffer sb = new StringBuffer();
        // Rows are numbered across batches, so on batch 3 row index 4 gives (3-1)*20 + 4 + 1,
        // shown as "45. ".
        int i = (dataDisplayGroup.currentBatchIndex() - 1) * 20;
        sb.append((index + 1) + i); 
        sb.append(". ");
        return sb.toString();
    }
   
    public String getDetails() {
        String ret = "";
        return ret;
    } // end getDetails

    public WOComponent goback() {
        
        // The page is cast to BatchList so that its list can be reloaded before it is shown.
        WOComponent nextPage = pageWithName("BatchList");
        ((BatchList)nextPage).loadList();
        return nextPage;
    } // end goback


    public String getNextFireDate() {
        String ret = "";

        SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM dd, yyyy 'at' hh:mm:ss a");
        // The job is refreshed again on each call, so the next fire time reflects the stored
        // value; bj must already have been set by setBatchJob.
        cvSession().defaultEditingContext().refreshObject(bj);
        if (bj.nextFireTime() != null) 
            ret = " " + String.format(getLocalizedResource("NEXT_EXECUTION_SCHEDULED_FOR"), sdf.format(new Date(bj.nextFireTime().getTime()))); 
        else 
            ret = " " + getLocalizedResource("NOT_SCHEDULED_FOR_EXECUTION");
        return ret;
    }
   
    @Override
    public WOComponent prevAction() {
        return (WOComponent)dataDisplayGroup.displayPreviousBatch();   
    }

    @Override
    public WOComponent nextAction() {
        return (WOComponent)dataDisplayGroup.displayNextBatch();
    }

    public WOComponent goToIndex(int indexToUse) {
       // The incoming index is zero-based while display group batches are one-based, so 0 selects
       // batch 1. Returning null keeps the current page.
       dataDisplayGroup.setCurrentBatchIndex(indexToUse+1);
       return null;
    }

    public WOComponent processForm(String actionChoice) {
        WOComponent nextPage = null;
        if (actionChoice.trim().equalsIgnoreCase("cvdisplaybatchsubmitnext")) { 
            nextPage = nextAction();
        } else {
            if (actionChoice.trim().toUpperCase().equalsIgnoreCase("cvdisplaybatchsubmitprev")) {
                nextPage = prevAction();
            } else {
                if (actionChoice.trim().startsWith("cvdisplaybatchindex")) {
                    // For an action such as "cvdisplaybatchindex+2", the prefix token is dropped
                    // and 2 is parsed, which goToIndex turns into batch 3.
                    StringTokenizer st = new StringTokenizer(actionChoice, "+"); 
                    st.nextToken();
                    String index = st.nextToken();
                    if (index != null) {
                        int indexToUse = Integer.parseInt(index);
                        nextPage = goToIndex(indexToUse);
                    }
                }
            } // if else
        } // if else
        return nextPage;
    }
} // end BatchHistory
