/*
 * Backs an admin page that lists a site's batch jobs in two tables, active and inactive, and lets
 * the user activate, deactivate, delete, edit, run or kill them through the Quartz scheduler. The
 * constructor calls loadList, which fills both display groups from the session's default editing
 * context for the active site. Checkbox bindings collect the rows chosen in the active table
 * (item) into selectedObjects1 and the rows chosen in the inactive table (itemIA) into
 * selectedObjects; deactivatejob reads the first list, while activate and deletion read the
 * second. Status records, last-run timestamps and status icons are cached per job guid for the
 * life of one page instance. Activation and deactivation each write a BatchModify audit row with
 * an action code, time, client IP and user guid, then save once per job.
 */
package com.renrevia.admin.management;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.admin.application.ProgressComponent;
import com.renrevia.admin.data.ExportDataThread;
import com.renrevia.admin.data.ExportSummaryable;
import com.renrevia.foundation.data.ExportDataWrapper;
import com.renrevia.foundation.data.JobItemFactory;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.JobScheduler;
import com.renrevia.foundation.utilities.ThreadPool;
import com.renrevia.model.BatchJob;
import com.renrevia.model.BatchModify;
import com.renrevia.model.BatchStatus;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.batchjobs.BatchJobBase;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.components.Message;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.JobExecutionContextImpl;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.spi.OperableTrigger;
import org.quartz.spi.TriggerFiredBundle;

public class BatchList extends AdminHoverListPage implements IDeletableContentContainer, INavigationForm, ExportSummaryable
{
    public static Logger logger = Logger.getLogger(BatchList.class);
    /**
     * Selection from the active-jobs table, built by setAssignedItemChecked while item is the
     * current row; deactivatejob consumes it.
     */
    public NSMutableArray selectedObjects1 = new NSMutableArray();
    /**
     * Selection from the inactive-jobs table, built by setItemCheck while itemIA is the current
     * row; activate, confirmDeletion and deleteAction act on it.
     */
    public NSMutableArray selectedObjects = new NSMutableArray();
    /**
     * Active jobs for the site, replaced on each loadList call and set to null after a delete.
     */
    public NSMutableArray items = null;
    public BatchJob batchJob = null;
    /**
     * Current row of the active-jobs repetition; getImage, getTimeStamp, isImmutableBatchJob and
     * the edit and run actions dereference it, so it must be set when they are called.
     */
    public BatchJob item = null;
    public String testet;
    public WODisplayGroup batchJobDisplayGroup;
    /**
     * Evaluated once per instance, when the field is initialized during construction.
     */
    public String getTitle = super.getLocalizedResource("BATCH_ALL_JOBS_LABEL");
    /**
     * Inactive jobs for the site, filled by loadList and shown through batchJobDisplayGroupIA.
     */
    public NSMutableArray itemsIA = null;
    public BatchJob batchJobIA = null;
    public BatchJob itemIA = null;
    public boolean itemCheckedIA = false;
    public String testetIA;
    public WODisplayGroup batchJobDisplayGroupIA;
    /**
     * Set only by confirmDeletion when nothing is selected; cleared at the start of the next
     * confirmDeletion call.
     */
    public boolean deleteError = false;
    private boolean selectionError = false;
    /**
     * Job and trigger names that manualKill looks up in the active site's reference-key group.
     */
    public String manualKillJobName = null;
    public String manualKillTriggerName = null;
    /**
     * Result text passed to a fresh page after a manual run; setSummaryDict also rewrites
     * statusOutput.
     */
    public String status;
    public String statusOutput;
    public String batchName;
    /**
     * Caches keyed by job guid; only non-null statuses are stored, so a job that never ran is
     * queried again on every lookup.
     */
    private Map<String, BatchStatus> batchJobStatusMap = new HashMap<String, BatchStatus>();
    private Map<String, NSTimestamp> batchJobTimestampMap = new HashMap<String, NSTimestamp>();
    /**
     * Always gets an entry on the first getImage or getImageIA call for a guid, so each icon is
     * worked out once per page.
     */
    private Map<String, String> batchJobImageMap = new HashMap<String, String>();
    
    /**
     * Deletes every job in selectedObjects and commits them with a single save. On any Throwable
     * it logs through ExceptionHandler, reverts the editing context so the pending deletions are
     * not committed by a later save in the session, and returns a Message page with a localized
     * title and text. Either way both lists are cleared; without an error a new BatchList page is
     * returned, which reloads from the database.
     */
    public WOComponent deleteAction() {
        WOComponent nextPage = null;
        try {
            if (selectedObjects != null) {
	            for (int i = 0; i < selectedObjects.count(); i++) {
	                BatchJob batchJobToDelete = (BatchJob)selectedObjects.objectAtIndex(i);
	                // prepareForDeletion runs before deleteObject for each job, so the job can act
	                // before the editing context marks it deleted.
	                batchJobToDelete.prepareForDeletion();
	                cvSession().defaultEditingContext().deleteObject(batchJobToDelete);
	            }
	            // One save after the loop means all the selected deletions are committed together,
	            // or none are once the revert below runs.
	            cvSession().defaultEditingContext().saveChanges();
            }
        }
        catch (Throwable thrownCondition) {
            CVDatabaseException exception = new CVDatabaseException(thrownCondition);
            exception.appendLogInfo("BatchList.deleteAction() problem deleting a Batch Job."
                                    +cvSession().defaultEditingContext());
            ExceptionHandler exceptionHandler = new ExceptionHandler(exception);
            exceptionHandler.logException(cvSession().defaultEditingContext());
            cvSession().defaultEditingContext().revert();
            nextPage = pageWithName("Message");
            ((Message)nextPage).useTitle(exceptionHandler.resourceForKey("MESSAGEBOARDLIST_SAVE_TITLE",
                                                                         ((CVSession)(Object)session()).activeLocale()));
            ((Message)nextPage).useMessage(exceptionHandler.userMessage(((CVSession)(Object)session()).activeLocale()));
        }
        items = null;
        itemsIA = null;
        if (nextPage == null)
            nextPage = pageWithName("BatchList");
        return nextPage;
    }
    /**
     * Matches the trimmed choice case-insensitively against three actions; a null or unknown
     * choice returns this same page.
     */
    public WOComponent processForm(String actionChoice)
    {
        WOComponent nextPage = this;
        if (actionChoice != null) {

         	if (actionChoice != null && actionChoice.trim().equalsIgnoreCase("confirmDeletion")) {
	                nextPage = confirmDeletion();
         	}
         	else if (actionChoice != null && actionChoice.trim().equalsIgnoreCase("deactivatejob")) {
                    nextPage = deactivatejob();
         	}                
         	else if (actionChoice != null && actionChoice.trim().equalsIgnoreCase("activate")) {
                        nextPage = activate();
         	}
        }
        return nextPage;
    } 
    
    
    public boolean assignedItemChecked()
    {
        boolean ret = selectedObjects1.containsObject(item);
        return ret;

    }

    /**
     * Adds or removes the current active row while keeping the list free of duplicates.
     */
    public void setAssignedItemChecked(boolean newItemCheck2)
    {
        if (newItemCheck2)
        {
            if (!selectedObjects1.containsObject(item))
                selectedObjects1.addObject(item);
        }
        else
        {
            if (selectedObjects1.containsObject(item))
                selectedObjects1.removeObject(item);
        }
    }

    
    public boolean itemCheck()
    {

        boolean ret = selectedObjects.containsObject(itemIA);
        return ret;
        
    }

    /**
     * Same as setAssignedItemChecked, but for itemIA and the list that activation and deletion
     * use.
     */
    public void setItemCheck(boolean newItemCheck)
    {
        if (newItemCheck)
        {
            if (!selectedObjects.containsObject(itemIA))
                selectedObjects.addObject(itemIA);
        }
        else
        {
            if (selectedObjects.containsObject(itemIA))
                selectedObjects.removeObject(itemIA);
        }
    }

    /**
     * canManuallyRun uses this to hide the run action for jobs whose class the factory marks as
     * immutable.
     */
    public boolean isImmutableBatchJob()
    {
        return JobItemFactory.isImmutableJob(item.jobClass());
    }

 	/**
 	 * Picks the icon for the current active row. A recorded last status of exactly "SUCCESS" gives
 	 * green and any other status gives red. A job with no status gives green when its class name
 	 * equals the subscription mail job (ignoring case), and yellow otherwise. For example, a last
 	 * status of "FAILED" yields red.gif, and every later call for that guid returns the cached
 	 * value.
 	 */
 	public String getImage() {
		 if(!batchJobImageMap.containsKey(item.guid())) {
			 BatchStatus bs;
			 // Caches red before the lookup; each branch below overwrites it, and if the status
			 // lookup throws, the guid stays cached as red.
			 batchJobImageMap.put(item.guid(), "red.gif");
             bs=getLastExecuteForBatchJob(item);
             if(bs != null) {
                if (bs.status().equals("SUCCESS")) {
    				batchJobImageMap.put(item.guid(), "green.gif");
                } else {
				    batchJobImageMap.put(item.guid(), "red.gif");
				}
			 } else {
                if(item.jobClass() != null) {
                    if(item.jobClass().equalsIgnoreCase("com.renrevia.services.batchjobs.SubscriptionMailJob")) {
				        batchJobImageMap.put(item.guid(), "green.gif");
                    } else {
					    batchJobImageMap.put(item.guid(), "yellow.gif");

                    }
				} else {
					batchJobImageMap.put(item.guid(), "yellow.gif");
				}
			}
	    }
	    
		return batchJobImageMap.get(item.guid());
    }
    
    /**
     * Same rules as getImage for the inactive row, except that any job with no recorded status
     * shows yellow, whatever its class.
     */
    public String getImageIA() {
         if(!batchJobImageMap.containsKey(itemIA.guid())) {
			 BatchStatus bs;
			 batchJobImageMap.put(itemIA.guid(), "red.gif");
             bs=getLastExecuteForBatchJob(itemIA);
             if(bs != null) {	
				if (bs.status().equals("SUCCESS")) {
    				batchJobImageMap.put(itemIA.guid(), "green.gif");
                } else {
	            	batchJobImageMap.put(itemIA.guid(), "red.gif");
				}
			 } else {
				  batchJobImageMap.put(itemIA.guid(), "yellow.gif");
			}
	    }
	    
		return batchJobImageMap.get(itemIA.guid());
    }

    /**
     * Fills both tables for the active site. It points the inherited dataDisplayGroup at the
     * active group, so list features inherited from the parent class work on active jobs. Both
     * display group fields must already be set, since setObjectArray is called on them. If the
     * active query throws, items stays empty but that group keeps its old contents, because
     * setObjectArray is skipped. The inactive group is always given itemsIA, which is empty after
     * a failure.
     */
    public void loadList()
    {
        dataDisplayGroup = batchJobDisplayGroup;
        items = new NSMutableArray();
        // New, uninserted BatchJob objects that serve only as placeholders for the page.
        batchJob = new BatchJob();
        try
        {
            NSArray nsarray = BatchJob.activeBatchJobs(cvSession().defaultEditingContext(), activeSite().referenceKey());
            items = new NSMutableArray(nsarray);
            batchJobDisplayGroup.setObjectArray(items);
        }
        catch(Exception ed)
        {
            logger.error("Exception getting active batch jobs ");
            logger.error(ed,ed);
        }

        // Inactive Items
        itemsIA = new NSMutableArray();
        batchJobIA = new BatchJob();
        try
        {
        	
            NSArray nsarray2 = BatchJob.inactiveBatchJobs(cvSession().defaultEditingContext(), activeSite().referenceKey());
            itemsIA = new NSMutableArray(nsarray2);
           }
        catch(Exception ed)
        {
             logger.error("Exception getting active batch jobs ");
            logger.error(ed,ed);
      	}
   
        batchJobDisplayGroupIA.setObjectArray(itemsIA);
    }

    /**
     * Loading here means every pageWithName("BatchList") returned by an action starts with freshly
     * queried lists.
     */
    public BatchList(WOContext context)
    {
        super(context);
        loadList();
     }

    /**
     * Returns the last fire date of the current active job, caching it only when a status exists;
     * a job that never ran returns null and is looked up again on the next call.
     */
    public NSTimestamp getTimeStamp() {
    	BatchStatus bs;
        if(!batchJobTimestampMap.containsKey(item.guid())) { 
            bs = getLastExecuteForBatchJob(item);
            if(bs != null) {
                batchJobTimestampMap.put(item.guid(), bs.dateFired());
                return bs.dateFired();
            } else {
                return null;
            }
        } else {
            return batchJobTimestampMap.get(item.guid());
        }
    }

     /**
      * Shares batchJobTimestampMap with getTimeStamp, which is safe because entries are keyed by
      * guid, not by table.
      */
     public NSTimestamp getTimeStampIA() {
    	BatchStatus bs;
        if(!batchJobTimestampMap.containsKey(itemIA.guid())) { 
            bs = getLastExecuteForBatchJob(itemIA);
            if(bs != null) {
                batchJobTimestampMap.put(itemIA.guid(), bs.dateFired());
                return bs.dateFired();
            } else {
                return null;
            }
        } else {
            return batchJobTimestampMap.get(itemIA.guid());
        }
    }
    


    /**
     * Turns the inherited zero-based index into a one-based label: index 0 gives "1. ".
     */
    public String itemNumber()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(index+1);
        sb.append(". ");
        return sb.toString();
    }

    /**
     * Uses the active row when item is set and otherwise falls back to itemIA; the history page is
     * always opened, even if both are null.
     */
    public WOComponent actionHistory()
    {
        WOComponent nextPage = null;
        if (logger.isDebugEnabled())
        	logger.debug("item is "+item);
    
        BatchJob bj = item;
        

        if(bj==null) 
                bj = itemIA;
            nextPage = pageWithName("BatchHistory");
            ((BatchHistory)nextPage).setBatchJob(bj);
        return nextPage;
    }
    /**
     * Schedules each job in selectedObjects. The list is walked from the last element to the
     * first, and each job is made local to the default editing context. Each job is built as a
     * Quartz job named after jobName in the active site's group, with recovery requested, and with
     * data built by a reflectively created instance of its class. The start date is reset to now.
     * A non-blank cron string gives a cron trigger; otherwise repeats of 0 gives a single firing
     * at the start date, and any other value repeats forever every delay minutes. For example, a
     * blank cron with repeats 1 and delay 15 fires now and then every 15 minutes. A failure
     * outside scheduleJob stops the loop and returns null, while jobs saved earlier stay active.
     */
    public WOComponent activate()
    {
        WOComponent nextPage = null;
        selectionError = false;
        try {
        	if (logger.isDebugEnabled())
        		logger.debug("in activate "+selectedObjects+" "+selectedObjects.count());
            if(selectedObjects!=null && selectedObjects.count()>0)
            {
                int u = selectedObjects.count();
                while(u>0)
                {
                   // Pre-decrement, so indexes run from count-1 down to 0.
                   BatchJob bitem = (BatchJob)selectedObjects.objectAtIndex(--u);
                   EOEditingContext eoe = cvSession().defaultEditingContext();
                   // Only changes to the local instance are saved by eoe.
                   bitem = (BatchJob)EOUtilities.localInstanceOfObject(eoe,bitem);
                   if (logger.isDebugEnabled())
                	   logger.debug("bitem is "+bitem+" "+bitem.triggerName()+" "+bitem.groupName()+" "+
                	                   bitem.jobName());
                   Scheduler sched = JobScheduler.getScheduler();
                   Class jc = Class.forName(bitem.jobClass());
                   // This instance is used only to build the job data map.
                   BatchJobBase bjb = (BatchJobBase)jc.newInstance();
                   JobDetail jobDetail = JobBuilder.newJob(jc).withIdentity(bitem.jobName(),activeSite().referenceKey()).usingJobData(bjb.buildMap(cvSession(), bitem.jobParameters())).requestRecovery(true).build();
                   // Set before the trigger is built, so the simple triggers below start at the
                   // current time.
                   bitem.setStartDate(new NSTimestamp());
                   Trigger trig = null;
   
                   if (bitem.cronString() != null && 
                       bitem.cronString().trim().length() > 0) {

                       trig =  TriggerBuilder.newTrigger().withIdentity(bitem.triggerName(), activeSite().referenceKey()).forJob(jobDetail).withSchedule(CronScheduleBuilder.cronSchedule(bitem.cronString())).build();
                   } 
                   else if(bitem.repeats().intValue() == 0)
                   {
                        trig = TriggerBuilder.newTrigger().withIdentity(bitem.triggerName(), activeSite().referenceKey()).startAt(new Date(bitem.startDate().getTime())).endAt(null).forJob(jobDetail).withSchedule(SimpleScheduleBuilder.simpleSchedule()).build();
                    }
                    else
                    {
                        // Repeats any value other than 0 means this trigger never ends; on a
                        // misfire Quartz moves to the next scheduled time and keeps the remaining
                        // count.
                        trig = TriggerBuilder.newTrigger().withIdentity(bitem.triggerName(), activeSite().referenceKey()).startAt(new Date(bitem.startDate().getTime())).endAt(null).forJob(jobDetail).withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInMinutes(bitem.delay().intValue()).repeatForever().withMisfireHandlingInstructionNextWithRemainingCount()).build();
                    }
                   
                      
                    BatchModify bm = new BatchModify();
                    eoe.insertObject(bm);
                    bm.setBatchjobs(bitem);
                    bm.setActionTaken("A");
                    bm.setTimeStamp(new NSTimestamp());
                    bm.setIpAddress(super.clientIpAddress());
                    bm.setUserID(super.activeUser().guid());
                   // Marked active before scheduling, so a failed scheduleJob below is only
                   // logged, and the job is still saved as active.
                   bitem.setIsActive("T");
                   try
                   {
                        sched.scheduleJob(jobDetail,trig);
                   }
                   catch(Exception e){
                        logger.error("In typical processing this exception should not occur.",e);
                   }
                    try{
                        // Any exception while computing the next firing after now is ignored,
                        // leaving nextFireTime as it was, so the save still happens.
                        bitem.setNextFireTime(new NSTimestamp(trig.getFireTimeAfter(new Date())));                       
                    }
                    catch(Exception e){
                    }
                    // Saving per job commits each activation and its audit row on its own, before
                    // the next job is processed.
                    eoe.saveChanges();
                }
                nextPage = pageWithName("BatchList");
            }
            else {
        		// With nothing selected, nextPage stays null and the page can report the problem
        		// through isSelectionError.
        		selectionError = true;
        	}
        }
        catch (Exception e) {
        	logger.error("Could not reactivate job - ",e);
        }
        return nextPage;
    }


    /**
     * Only super users, admins, support and site admins get the edit page; anyone else gets null.
     */
    public WOComponent editAction()
    {
        if(!cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin())
        return null;
        WOComponent nextPage = pageWithName("BatchAdd");
        ((BatchAdd)nextPage).setBatchJob(item);
        return nextPage;
    }
    
     public WOComponent editActionIA()
    {
        if(!cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin())
        return null;
        WOComponent nextPage = pageWithName("BatchAdd");
        ((BatchAdd)nextPage).setBatchJob(itemIA);
        return nextPage;
    }
    /**
     * Unschedules the named trigger, then deletes the named job, both in the active site's group.
     * A failure to unschedule is logged, and the deletion is still attempted. No database record
     * is changed here, and a new BatchList page is returned whether or not either step worked.
     */
    public WOComponent manualKill()
    {
       WOComponent nextPage = pageWithName("BatchList");
       if (logger.isDebugEnabled())
    	   logger.debug("item is "+manualKillJobName+" "+manualKillTriggerName);
        try
        {
	        Scheduler sched = JobScheduler.getScheduler();
    	    if(logger.isDebugEnabled())
    	 		logger.debug("SCHED = "+sched);
	       
    	    try
        	{
    		    sched.unscheduleJob(TriggerKey.triggerKey(manualKillTriggerName, activeSite().referenceKey()));
			    if(logger.isDebugEnabled())
    				logger.debug("worked - unsched");
   		    }
        	catch(Exception e)
        	{
    	    	logger.error(e,e);
    	    }
    	    boolean deleted = sched.deleteJob(JobKey.jobKey(manualKillJobName,activeSite().referenceKey()));
    	    if (logger.isDebugEnabled())
    	    	logger.debug("Success = "+deleted);
	        // This loop only writes debug output listing the site's remaining job keys.
	        Set<JobKey> te = sched.getJobKeys(GroupMatcher.jobGroupEquals(activeSite().referenceKey()));
        	Iterator<JobKey> iter = te.iterator();
   	     	while(iter.hasNext())
    	    {
	            JobKey jobKey = iter.next();  
    	        if (logger.isDebugEnabled())
	                logger.debug(" Job "+te+" = "+jobKey.getName());
        	}
   	    } 
        catch(Exception e)
        {
    	    logger.error(e,e);
    	}
       return nextPage;
    }

    /**
     * Runs the current active job at once in the request, outside the scheduler's timing. It
     * builds a JobDetail and a simple trigger for identity and job data, wraps them in a fire
     * bundle, and then either starts the data export in a background thread behind a progress
     * page, or calls manualRun with a hand-made execution context. When manualRun returns null, a
     * fresh BatchList carries the job's status, output and name. Any exception is logged and null
     * is returned.
     */
    public WOComponent runjob () {
        WOComponent nextPage = null;
        BatchJob bj = item;
        String runme = bj.jobClass();
    	try {
            Class c = Class.forName(runme);
            BatchJobBase j = (BatchJobBase)c.newInstance();
            // Parameters are set directly on the instance as well as passed to buildMap, because
            // manualRun runs on this same instance.
            j.parameters = bj.jobParameters();
            if (logger.isDebugEnabled())
	            logger.debug("Running job parms = "+j.parameters);
	        Scheduler sched = JobScheduler.getScheduler();
            JobDetail jobDetail = JobBuilder.newJob(c).withIdentity(item.jobName(),activeSite().referenceKey()).usingJobData(j.buildMap(cvSession(), bj.jobParameters())).build();
            // The cast is needed because the TriggerFiredBundle constructor takes an
            // OperableTrigger.
            OperableTrigger trig = (OperableTrigger)TriggerBuilder.newTrigger().withIdentity(item.triggerName(), activeSite().referenceKey()).startAt(new Date(item.startDate().getTime())).endAt(null).forJob(jobDetail).withSchedule(SimpleScheduleBuilder.simpleSchedule()).build();
            // Fire bundle used to run the job directly, outside the scheduler
            TriggerFiredBundle tfb = new TriggerFiredBundle(jobDetail,trig,null,false,new Date(),new Date(),null,null);
            // True only when the text appears after the first character, as in a package-qualified
            // class name such as "a.b.ExportAllDataJob".
            if(runme.indexOf("ExportAllData")>0) {
                nextPage = (ProgressComponent)pageWithName("ProgressComponent");
		        ExportDataWrapper ew = new ExportDataWrapper(cvSession().smtpServer(), cvSession().useSmtpAuthentication(), 
                                                            cvSession().smtpUserName(), cvSession().smtpPassword(), 
                                                            cvSession().getConfigParameter("ADMIN_EMAIL"));
        		ew.setExportRepository(true);
		        ew.setExportContentData(true);
        		ew.setExportCategories(true);
        		ew.setExportUserGroups(true);
                // The thread receives this map; the ZIPFILENAME entry is put into the job data map
                // after the map is taken.
                HashMap hmap = (HashMap) jobDetail.getJobDataMap().getWrappedMap();
                // Builds a file-name-friendly stamp from Date.toString, replacing spaces with
                // underscores and colons with hyphens, so a time of 10:30:00 becomes 10-30-00.
                String zipFileName= new Date().toString().replace(' ','_').replace(':','-');
                jobDetail.getJobDataMap().put("ZIPFILENAME",zipFileName);
                if(logger.isDebugEnabled())
				    logger.debug(" Zip name = "+zipFileName); 
		        ExportDataThread edt = new ExportDataThread (ew, this.activeLocale().guid(), 
                                                              null, hmap,activeSite().guid());
    		    ((ProgressComponent)nextPage).useThread(edt);
		        edt.setProgressComponent((ProgressComponent)nextPage);
		        edt.setNextPageComponent(pageWithName("BatchList"));
    		    // The thread runs from the pool while the progress page shows it, and it moves to
    		    // a new BatchList page once it is done.
    		    ThreadPool.execute(edt);
                ((ProgressComponent)nextPage).setWrapperPage("ClearWrapper");
                ((ProgressComponent)nextPage).setPageTitle(super.getLocalizedResource("EXPORTDATA_PAGE_TITLE"));
            }
            else
                nextPage = j.manualRun(new JobExecutionContextImpl(sched,tfb,(Job)(Object)j),this);
            // The export branch always sets nextPage, so this block only follows a manualRun that
            // returned null.
            if(nextPage == null)
            {
	            nextPage = pageWithName("BatchList");
    	        ((BatchList)nextPage).setStatus(j.status);
        	    ((BatchList)nextPage).setStatusOutput(j.statusOutput);
                ((BatchList)nextPage).setBatchName(item.jobName());        
    	   		((BatchList)nextPage).loadList();
        	}
        } catch (Exception e) {
        	logger.error(e,e);
        }
    	return nextPage;
    }
    /**
     * Sends the user to a confirmation page for the inactive-table selection, passing this page as
     * the deletable content container, with a null redirect for abort. With no selection, both
     * error flags are set, and null is returned.
     */
    public WOComponent confirmDeletion()
    {
        if (logger.isDebugEnabled())
        	logger.debug("In confirm deletion");
        WOComponent nextPage = null;
        deleteError = false;
        selectionError = false;
        if(selectedObjects!=null && selectedObjects.count()>0)
        {
            nextPage = (DeleteConfirmationPage)pageWithName("DeleteConfirmationPage");
            WOComponent redirectPage = null;
            ((DeleteConfirmationPage)nextPage).useDeletableContentPage(this);
            ((DeleteConfirmationPage)nextPage).useAbortDeleteRedirect(redirectPage);
            ((DeleteConfirmationPage)nextPage).useDeleteConfirmationMessage(((CVSession)(Object)session()).getLocalizedResource("DELETECONFIRMATIONPAGE_TOPIC_DELETE_MSG"));
        }
        else
        {
            logger.error("deleteERROR");
            deleteError = true;
            selectionError = true;
        }
        
        return nextPage;
    }
    /**
     * Removes each job in selectedObjects1 from Quartz, using the record's groupName as the job
     * group. Each job gets a "D" audit row, a cleared next fire time and an inactive flag, and is
     * saved one job at a time. The result of deleteJob is not checked, so a job missing from the
     * scheduler is still deactivated in the database. An exception stops the loop, while jobs
     * saved earlier stay deactivated.
     */
    public WOComponent deactivatejob()
    {
        WOComponent nextPage = null;
        selectionError = false;
        try {
            if(selectedObjects1!=null && selectedObjects1.count()>0)
            {
                int u = selectedObjects1.count();
                while(u>0)
                {
                   BatchJob bitem = (BatchJob)selectedObjects1.objectAtIndex(--u);
                   bitem = (BatchJob)EOUtilities.localInstanceOfObject(cvSession().defaultEditingContext(),bitem);
                   Scheduler sched = JobScheduler.getScheduler();
                   sched.deleteJob(JobKey.jobKey(bitem.jobName(),bitem.groupName()));
                   EOEditingContext eoe = cvSession().defaultEditingContext();
                   bitem = (BatchJob)EOUtilities.localInstanceOfObject(eoe,bitem);
                   BatchModify bm = new BatchModify();
                   eoe.insertObject(bm);
                   bm.setBatchjobs(bitem);
                   bm.setActionTaken("D");
                   bm.setTimeStamp(new NSTimestamp());
                   bm.setIpAddress(super.clientIpAddress());
                   bm.setUserID(super.activeUser().guid());
                   bitem.setNextFireTime(null);
                   bitem.setIsActive("F");
                    eoe.saveChanges();
                }
                
                nextPage = pageWithName("BatchList");
            }
            else {
        		selectionError = true;
        	}
        }
        catch (Exception e) {
        	logger.error("Could not deactivate job - ",e);
        }
        return nextPage;
    }
    public boolean isSelectionError()
    {
    	return selectionError;
    }
    
    /**
     * Creates an instance of the job's class only to read its display key, then localizes it; a
     * missing class or any other failure is logged, and an empty string is returned.
     */
    public String getDisplayName(BatchJob i)
    {
        String ret = "";
        try {
            Class c = Class.forName(i.jobClass());
        BatchJobBase bjb = (BatchJobBase)c.newInstance();
        ret = getLocalizedResource(bjb.getDisplayName());
        }
        catch(Exception e) {
            logger.error(e,e);
        }
        return ret;
    }

    public String getJobDisplayName()
    {
        String ret = "";
        ret = getDisplayName(item);
        return ret;
    }
    public String getIAJobDisplayName()
    {
        String ret = "";
        ret = getDisplayName(itemIA);
        return ret;
    }

    public String getStatus() {
        return status;
    }
    public void setStatus(String status) {
        this.status = status;
    }
    public String getStatusOutput() {
        return statusOutput;
    }
    public void setStatusOutput(String statusOutput) {
        this.statusOutput = statusOutput;
    }
    public String getBatchName() {
        return batchName;
    }
    public void setBatchName(String batchName) {
        this.batchName = batchName;
    }
    
    /**
     * Part of ExportSummaryable; the file passed in is not kept.
     */
    public void setFile(File file) {
    }
    /**
     * Turns the export summary into HTML lines of "key - value <br>", pairing allKeys and
     * allValues by index; a dictionary holding rows=12 gives "rows - 12 <br>", and an empty one
     * gives "".
     */
    public void setSummaryDict(NSDictionary summaryDict) {
        statusOutput = "";
       NSArray keys = summaryDict.allKeys();
       NSArray vals = summaryDict.allValues();
       for(int i=0;i<keys.count();i++) {
            statusOutput += keys.objectAtIndex(i)+" - "+ vals.objectAtIndex(i)+" <br>"; 
        }
    }
     public WOComponent goToAddBatch() {
        WOComponent nextPage = pageWithName("BatchAdd");
        return nextPage;
     }

     /**
      * Returns an empty string instead of failing when there is no current active row.
      */
     public String getJobName() {
        String it = "";
        if(item!=null)
            it = item.jobName();
        return it;
     }
     public boolean isSchedulerRunning() {
       return JobScheduler.running;
     }
     /**
      * Requires item to be set, because isImmutableBatchJob reads its job class.
      */
     public boolean canManuallyRun() {
       return isSchedulerRunning() && !isImmutableBatchJob();
     }

    public void setGetTimeStamp(NSTimestamp tstamp) {
	
    }
    
     /**
      * Loads the job's last status through the default editing context and caches only non-null
      * results, so a job with no status runs the query again on each call.
      */
     private BatchStatus getLastExecuteForBatchJob (BatchJob job) {
          BatchStatus bs = null;	
     	  if(!batchJobStatusMap.containsKey(job.guid())) {
		      bs=job.getLastExecute(cvSession().defaultEditingContext());
		      if(bs != null)
		            batchJobStatusMap.put(job.guid(),bs);
	      } else {
		    bs = batchJobStatusMap.get(job.guid());       
	      }
	  return bs;     
     }


}
