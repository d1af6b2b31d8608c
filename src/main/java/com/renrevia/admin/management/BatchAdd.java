/*
 * Serves an admin page that creates or edits a Quartz-scheduled batch job for the active site and
 * stores it as a BatchJob record. The constructor builds the list of selectable jobs. For an edit,
 * setBatchJob copies a stored job into the public form fields, turning its cron string or minute
 * delay back into menu choices. processForm passes save and cancel on to saveAction and
 * cancelAction. saveAction runs isValid, replaces the job and trigger in the scheduler under the
 * site's reference key as group, then saves the record and a BatchModify audit row in one editing
 * context. A non-null bj switches the page from add to edit mode throughout.
 */
package com.renrevia.admin.management;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.admin.content.ContentBatchRequestList;
import com.renrevia.foundation.data.JobItem;
import com.renrevia.foundation.data.JobItemFactory;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.JobScheduler;
import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.model.BatchJob;
import com.renrevia.model.BatchModify;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.UserInformation;
import com.renrevia.model.utilities.EOAttributeValidator;
import com.renrevia.services.batchjobs.BatchJobBase;
import com.renrevia.services.batchjobs.CronExpressionHelper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.triggers.CronTriggerImpl;
import org.quartz.impl.triggers.SimpleTriggerImpl;

/**
 * The public fields are the form state the page binds to. They are read and written by isValid,
 * saveAction and setBatchJob, so a field renamed here must also be renamed in the page bindings.
 */
public class BatchAdd extends AdminBasePage implements INavigationForm {
	/**
	 * Upper limit that isValid accepts for the repeat count of a recurring job, in whatever unit
	 * is chosen.
	 */
	private static final int MAX_RECURRING_VALUE = 1600;
	public static Logger logger = Logger.getLogger(BatchAdd.class.getName());

	/**
	 * The job being edited; null means a new job is being added. getReadOnly, getGetTitle,
	 * getSaveText, the name check in isValid and the rescheduling in saveAction all branch on it.
	 */
	public BatchJob bj = null;
	public String jobName ;
	public String jobReferenceKey = null;
	public String referenceKeyErrorMessage = "";
	public String jobParameters = null;
	public String timeValue = null;
	public String groupName = null;
	/**
	 * scheduleRecurring, scheduleOneTime and scheduleCronJob select the schedule mode and are
	 * meant to be exclusive. saveAction tests them in the order recurring, one-time, cron.
	 */
	public boolean scheduleRecurring = true;
	public boolean scheduleOneTime = false;
	public String repeatValue = null;
	public NSTimestamp displayStartDate = new NSTimestamp();
	public NSTimestamp displayEndDate = null;
	public NSTimestamp fireTime;
	protected String currentDate;
	public boolean hasNameError = false;
	public boolean pageError = false;
	public boolean siteError = false;
	public boolean jobActionError = false;
	public Boolean recurring;
	public boolean contentBatchError = false;
	public boolean retentionError = false;
	/**
	 * Starts at the daily/weekly default of "7". isValid limits it to between 1 and a
	 * mode-dependent maximum.
	 */
	public String retentionValue = getDailyWeeklyOnDemandDefaultRetention();
	
	public boolean scheduleCronJob = false;
	public String monthWeekListValue ;

	/**
	 * Millisecond lengths used to build the Quartz interval. QWEEK is computed in int arithmetic,
	 * but 604,800,000 still fits in an int.
	 */
	public static final long QSECOND = 1000;
	public static final long QMINUTE = 1000 * 60;
	public static final long QHOUR = 1000 * 60 * 60;
	public static final long QDAY = 1000 * 60 * 60 * 24;
	public static final long QWEEK = 1000 * 60 * 60 * 24 * 7;

	/**
	 * Lengths in minutes, the unit the stored delay uses. setBatchJob uses them to pick the
	 * largest unit that divides the delay evenly.
	 */
	public static final long MINUTE = 1;
	public static final long HOUR = 60;
	public static final long DAY = 60 * 24;
	public static final long WEEK = 60 * 24 * 7;

	public String firstLast;

	public String dayValue;

	protected String getTitle;
	protected NSArray getClassNameList;
	public JobItem jobItem = null;
	public boolean hoursError = false;
	public boolean cronTimeError = false;
	public boolean startDateError = false;
	public boolean startTimeError = false;

	public NSTimestamp theStartingDate;
	public String jobclass;
	public int jobClassIndex;
	protected boolean needsChannels = false;	
	public NSArray selectedChannels;
	public ContentChannel contentChannel = null;
	public String hint;
	public String daysBeforeExpire;
	public BatchJobBase	batchJobBase;
	public String errorTxt = getLocalizedResource("ADMIN_BASE_DEFAULT_ERROR_TEXT");
	/**
	 * Flags that force isValid to fail: fail4JobName raises the name error, and fail4RefKey is
	 * treated like a missing reference key.
	 */
	public  boolean fail4JobName;
	public  boolean fail4RefKey;
	public boolean refKeyFailed;
	public boolean contentBatchMode = false;

	/**
	 * Building the job list here also sets hint and batchJobBase from the first job. fireTime
	 * defaults to the next midnight so the cron time field is never empty.
	 */
	public BatchAdd(WOContext context) {
		super(context);	
		getGetClassNameList();
		if(fireTime == null) {
			fireTime = getDefaultTime();
		}
	}
	

	/**
	 * Instantiates the class of the selected jobItem to rebuild the hint from its localized name
	 * and description. Any failure, including a null jobItem or a class that is not a
	 * BatchJobBase, is only logged and leaves the previous hint and batchJobBase in place.
	 */
	public void setCurrentJob() {
		String classname = "";
		try {

			classname = jobItem.getClassName();
			batchJobBase = (BatchJobBase) Class.forName(classname).newInstance();
			hint = getRes(batchJobBase.getDisplayName()) + " <br> <br>" + getRes(batchJobBase.getDescription());

		}
		catch (Exception e) {
			logger.error(e,e);
		}
	}

	/**
	 * A null or unrecognised action (for example a change of job selection) clears the parameters
	 * and the content-batch error, refreshes the hint for the selected job, and redisplays this
	 * page.
	 */
	public WOComponent processForm(String actionChoice) {
    	if (actionChoice != null) {
				if (actionChoice.equals("saveAction"))
					return saveAction();
				else if (actionChoice.equals("cancelAction"))
					return cancelAction();
			}

		jobParameters = "";
		contentBatchError = false;
		setCurrentJob();
		return this;
	}

	/**
	 * Loads an existing job for editing. It selects the matching JobItem, then rebuilds the
	 * schedule controls either from the cron string or from the stored repeat count and delay.
	 */
	public void setBatchJob(BatchJob bj) {
		this.bj = bj;
		jobName = bj.jobName();
		groupName = bj.groupName();
		jobParameters = bj.jobParameters();
		retentionValue = String.valueOf(bj.retention());
		
		if (logger.isDebugEnabled()==true) logger.debug("SetBatchJob - " + jobName);
		NSArray classNameItems = getGetClassNameList();

		// go through the list of editable jobs and set the one matching the class name of the bj supplied
		if (classNameItems != null) {
			for (int i = 0; i < classNameItems.count(); i++) {
				JobItem tempji = (JobItem) (classNameItems.objectAtIndex(i));
				if (tempji.getClassName().equals(bj.jobClass())) {
					if (logger.isDebugEnabled()==true) logger.debug("Found the JobItem in the list of Jobs ");
					jobItem = tempji;
					break;
				}

			}

		}

		// Jobs that are editable but not offered for creation are looked up separately and
		// appended to the cached selection list, so the page can still show the current job.
		if (jobItem == null) {
			// couldn't find the job in the editable jobs list
			// lets look in the non-editable list
			JobItem tempJobItem = getFromEditableJobList(bj.jobClass());
			if (tempJobItem != null) {
				jobItem =  tempJobItem;
				NSMutableArray<JobItem> updatedJobItems = new NSMutableArray<JobItem>(getClassNameList);
				updatedJobItems.add(jobItem);
				getClassNameList = updatedJobItems.immutableClone();
			}
			
		}

		// Must run after jobItem is settled so the hint and batchJobBase describe the job being
		// edited.
		setCurrentJob();
		jobReferenceKey = bj.referenceKey();
		displayStartDate = bj.startDate();
		displayEndDate = bj.endDate();
		jobParameters = bj.jobParameters();

		NSArray<String> firstLastOptions = firstLastList();
		NSArray<String> nsTime = timeList();
		NSArray<String> nsDay = dayList();
		NSArray<String> nsMonth = monthWeekList();

		String cronExpression = bj.cronString();
		// A non-empty cron string means cron mode. The helper classifies the expression and
		// returns the time of day to place in fireTime.
		if(cronExpression != null && !cronExpression.equals("")) {
			scheduleRecurring = false;
			scheduleCronJob = true;
			if (logger.isDebugEnabled() == true) logger.debug("CronString = " + cronExpression);
			CronExpressionHelper cronExpressionHelper = null;
			try {
				cronExpressionHelper = new CronExpressionHelper(cronExpression);

				fireTime = cronExpressionHelper.getFireTime();

				// Daily maps to the "Day" entry (index 0) plus the "Week" option, the same
				// combination saveAction turns back into a daily expression.
				if (cronExpressionHelper.isCronExpressionDaily()) {
					dayValue = nsDay.objectAtIndex(0);
					monthWeekListValue = nsMonth.objectAtIndex(1);
				} else if (cronExpressionHelper.isCronExpressionMonthly()) {
					monthWeekListValue = nsMonth.objectAtIndex(0);
					if(cronExpressionHelper.isCronExpressionFirstOfMonth()) {
						firstLast =  firstLastOptions.objectAtIndex(1);
						dayValue = nsDay.objectAtIndex(0);
					} else if(cronExpressionHelper.isCronExpressionLastOfMonth()) {
						firstLast = firstLastOptions.objectAtIndex(0);
						dayValue = nsDay.objectAtIndex(0);
					} else {
						// The helper's day number is used directly as an index into dayList, where
						// 1 is Sunday and 7 is Saturday. A null result leaves dayValue unchanged.
						Integer dayOfWeek = cronExpressionHelper.getSpecifiedDayOfMonthlyCronExpression();
						if(dayOfWeek != null) {
							dayValue = nsDay.objectAtIndex(dayOfWeek);
						}
						if(cronExpressionHelper.isFirstOccurenceInMonthCronExpression()) {
							firstLast = firstLastOptions.objectAtIndex(1);
						} else {
							firstLast = firstLastOptions.objectAtIndex(0);
						}

					}
				} else if (cronExpressionHelper.isCronExpressionWeekly()) {
					monthWeekListValue = nsMonth.objectAtIndex(1);
					Integer dayOfWeek = cronExpressionHelper.getSpecifiedDayOfWeeklyCronExpression();
					if(dayOfWeek != null) {
						dayValue = nsDay.objectAtIndex(dayOfWeek);
					}
				} else {					
					if (logger.isDebugEnabled() == true) logger.debug("Found a batch job with a cron string that did not match any values InfoManager is capable of setting. BATCHJOB="+bj.guid()+": CRONSTRING: '"+bj.cronString()+"'");					
				}
			} catch (IllegalArgumentException e) {	
			    logger.error(e, e);
			}

		}
		else {
			// A repeat count of zero marks a one-time job. Any other count is shown as recurring,
			// with the stored delay (in minutes) converted back to a unit.
			if(bj.repeats().intValue() == 0){
				scheduleOneTime = true;
				scheduleRecurring = false;
				scheduleCronJob = false;
			} else {
				repeatValue = "" + bj.repeats().intValue();
				long delayValue = bj.delay().longValue();
				// Compares the float quotient with the integer quotient, which match only when the
				// delay divides evenly. For example, a delay of 20160 becomes 2 weeks and 180
				// becomes 3 hours, while 90 falls through to 90 minutes.
				if (((float) delayValue / WEEK) == ((int) delayValue / WEEK)) {
					timeValue = nsTime.objectAtIndex(0);
					repeatValue = "" + delayValue / WEEK;
				} else if (((float) delayValue / DAY) == ((int) delayValue / DAY)) {
					timeValue = nsTime.objectAtIndex(1);
					repeatValue = "" + delayValue / DAY;
				} else if (((float) delayValue / HOUR) == ((int) delayValue / HOUR)) {
					timeValue = nsTime.objectAtIndex(2);
					repeatValue = "" + delayValue / HOUR;
				} else if (((float) delayValue / MINUTE) == ((int) delayValue / MINUTE)) {
					timeValue = nsTime.objectAtIndex(3);
					repeatValue = "" + delayValue / MINUTE;
				} else {
					Float repeatValueNo = new Float(10.0f);
				}
			}
		}
	}

	/**
	 * The order is significant: isValid and saveAction treat index 0–3 as weeks, days, hours and
	 * minutes.
	 */
	public NSArray<String> timeList() {
		return new NSArray(new String[] { super.getLocalizedResource("WEEKS_LABEL"), super.getLocalizedResource("DAYS_LABEL"), super.getLocalizedResource("HOURS_LABEL"), super.getLocalizedResource("MINUTES_LABEL") });
	}

	public NSArray<String> onceTimeList() {
		return new NSArray(new String[] { 
				super.getLocalizedResource("MONTH_LABEL"),
				super.getLocalizedResource("WEEK_LABEL"),
				super.getLocalizedResource("DAY_LABEL"),
				super.getLocalizedResource("HOUR_LABEL"),
				super.getLocalizedResource("MINUTE_LABEL") });
	}

	/**
	 * Index 0 means last and index 1 means first, both here and in saveAction.
	 */
	public NSArray<String> firstLastList() {
		return new NSArray(new String[] {
				super.getLocalizedResource("BATCH_LAST"),
				super.getLocalizedResource("BATCH_FIRST") });
	}

	/**
	 * Index 0 means monthly and index 1 weekly. Any other value counts as weekly in saveAction.
	 */
	public NSArray<String> monthWeekList() {
		return new NSArray(new String[] {
				super.getLocalizedResource("BATCH_MONTH"),
				super.getLocalizedResource("BATCH_WEEK") });
	}

	/**
	 * Index 0, "Day", stands for every day, or for the first or last day of the month. Indexes 1–7
	 * are Sunday through Saturday and go to the cron helper as weekday numbers.
	 */
	public NSArray<String> dayList() {
		return new NSArray(new String[] {
				super.getLocalizedResource("BATCH_DAY"),
				super.getLocalizedResource("BATCH_SUNDAY"),
				super.getLocalizedResource("BATCH_MONDAY"),
				super.getLocalizedResource("BATCH_TUESDAY"),
				super.getLocalizedResource("BATCH_WEDNESDAY"),
				super.getLocalizedResource("BATCH_THURSDAY"),
				super.getLocalizedResource("BATCH_FRIDAY"),
				super.getLocalizedResource("BATCH_SATURDAY")	});
	}

	/**
	 * Resets every error flag, then validates the name, job class, schedule, start date, reference
	 * key and retention. It also rebuilds errorTxt and referenceKeyErrorMessage for display, and
	 * trims and formats jobReferenceKey as a side effect.
	 */
	public boolean isValid() {

        // The maximum retention stays at 90 for monthly cron jobs. Other modes lower it below.
        int retentionMax = 90;

		errorTxt = getLocalizedResource("ADMIN_BASE_DEFAULT_ERROR_TEXT");

		if (logger.isDebugEnabled()==true) logger.debug("jobItem =  " + jobItem + " ");

		// A placeholder JobItem lets the class-name check below report a missing job as a field
		// error instead of failing.
		if (jobItem == null)
			jobItem = new JobItem();

		if (logger.isDebugEnabled()==true) logger.debug("ClassName = " + jobItem + " jobName=" + jobName + " repeatValue=" + repeatValue + " timeValue=" + timeValue + " monthWeekListValue" + monthWeekListValue);

		hasNameError = false;
		jobActionError = false;
		pageError = false;
		siteError = false;
		hoursError = false;
		cronTimeError = false;
		startDateError = false;
		retentionError = false;

		int recurValue = 0;

		if (jobName == null || jobName.equals(""))
			hasNameError = true;

		// Name uniqueness within the active site is checked only when adding. A lookup failure is
		// logged and the check is treated as passed.
		if (bj == null) {
			try {
				NSArray nameCheck = com.renrevia.model.BatchJob.getBatchJobsByName(cvSession().defaultEditingContext(), activeSite().referenceKey(), jobName);

				if (nameCheck != null && nameCheck.count() > 0) {
					hasNameError = true;
					errorTxt = errorTxt + String.format(getLocalizedResource("SITE_WIDE_NAME_TAKEN_ERROR"), jobName);
					pageError = true;
				}
			} catch (Exception ed) {
				logger.error("BatchAdd - Exception while checking if job already exists." + ed.getMessage());
				logger.error(ed, ed);
			}
		}

		String jobAction = jobItem.getClassName();
		if (jobAction == null || jobAction.equals(""))
			jobActionError = true;

		if (scheduleCronJob) {
			if(fireTime == null){
				fireTime = getDefaultTime();
			}
		} else if (scheduleRecurring) {
			// Recurring mode needs a repeat count between 1 and MAX_RECURRING_VALUE. A non-numeric
			// value goes to the catch block and sets the same error as a count below 1.
			if (repeatValue == null || repeatValue == "")
				hoursError = true;

			try {
				recurValue = Integer.parseInt(repeatValue);
				if(recurValue < 1){
					hoursError = true;
					errorTxt = errorTxt + String.format(getLocalizedResource("SITEWIDE_RECURRING_VALUE_ERROR"));
				}else if(recurValue > MAX_RECURRING_VALUE){
					hoursError = true;
					errorTxt = errorTxt + String.format(getLocalizedResource("SITEWIDE_MAXIMUM_RECURRING_ALLOWED"), MAX_RECURRING_VALUE);
				}else{
					// Hours and minutes allow at most 5 retained items; weeks and days allow 30.
					// For example, repeatValue "2" in hours with retentionValue "10" fails the
					// retention check.
					if(timeList().indexOfObject(timeValue)>1){//time unit is Hours or Minutes

                        retentionMax = 5;
                    }else{

					    retentionMax = 30;
                    }
				}
			} catch (Exception e) {
				hoursError = true;
				errorTxt = errorTxt + String.format(getLocalizedResource("SITEWIDE_RECURRING_VALUE_ERROR"));
			}

		} else {

		    // In cron mode, weekly schedules lower the maximum to 30, while monthly ones keep 90.
		    if(monthWeekList().indexOfObject(monthWeekListValue) == 1){ // weekly

                retentionMax = 30;
            }
		}

		// saveAction replaces a null or past start date with the current time before calling this,
		// so the error mainly applies when isValid is called on its own.
		if (displayStartDate == null){
			startDateError = true;
		} else {
			try{
				new NSTimestamp(displayStartDate);
			}catch(Exception ee){
				startDateError = true;
			}
		}
		
		// reference key handling
		refKeyFailed = false;
		// A blank key, or the fail4RefKey flag, is reported as a missing key. A key with invalid
		// characters gets its own message.
		if (jobReferenceKey != null && !jobReferenceKey.trim().isEmpty() && !fail4RefKey) {
			if (StringUtils.referenceKeyHasInvalidCharacters(jobReferenceKey.trim())) {
				refKeyFailed = true;
				referenceKeyErrorMessage = super.getLocalizedResource("SITE_WIDE_INVALID_REFERENCEKEY_MESSAGE");
			}
		}
		else {
			refKeyFailed = true;
			referenceKeyErrorMessage = super.getLocalizedResource("SITE_WIDE_NO_REFKEY_ERROR_MESSAGE");
		}
		
		// After trimming and formatting, the key must not belong to another job in the site's
		// group. Matching the job being edited is allowed, and a database error counts as a
		// failure.
		if (!refKeyFailed) { // check to see if the refkey isn't duplicated
			// format reference key
			jobReferenceKey = StringUtils.formatReferenceKey(jobReferenceKey.trim());
			
			try {
 				BatchJob existingBatchJob = BatchJob.getBatchJobForReferenceKeyAndGroupName(super.defaultEditingContext(), jobReferenceKey, activeSite().referenceKey());
 				if (existingBatchJob != null && (bj == null || !existingBatchJob.equals(bj))) {
 					refKeyFailed = true;
 					referenceKeyErrorMessage = super.getLocalizedResource("SITE_WIDE_DUPLICATE_REFKEY_ERROR_MESSAGE");
 				}
 			} catch (CVDatabaseException e) {
 				refKeyFailed = true;
 				logger.error(e, e);
 			}
		}
		
		//done refkey check
		
		if (fail4JobName) {
			hasNameError = true;
		}
		Integer value = null;
		try{
            // A missing or non-numeric retention value sets retentionError, because
            // Integer.valueOf throws NumberFormatException for null as well.
            value = Integer.valueOf(retentionValue);
            if ( value < 1 || value > retentionMax) {

                retentionError = true;
            }
        }catch(NumberFormatException nfe){

		    retentionError = true;
        }
		
		// Non-short-circuit ORs combine every flag. contentBatchError is not reset here and only
		// affects siteError, which decides the result.
		pageError = refKeyFailed | hasNameError | jobActionError | startDateError | cronTimeError | hoursError | retentionError;

		siteError = pageError || contentBatchError;

		return (siteError == false);
	}

	public WOComponent backToAdminPage() {
		WOComponent nextPage = pageWithName("ManagementHome");
		return nextPage;
	}
		
	/**
	 * The order matters: validate, remove the old Quartz job, build the new job and trigger,
	 * schedule it, then persist. If anything throws, the catch block reverts the editing context
	 * and tries to restore the original Quartz job.
	 */
	public WOComponent saveAction() {
		if (logger.isDebugEnabled() == true) logger.debug("In BatchAdd save action");
		WOComponent nextPage = this;
		Scheduler sched = null;
		JobDetail originalJob = null;
		List<? extends Trigger> originalTriggers = null;
		EOEditingContext eoe = cvSession().defaultEditingContext();
		
		try {

			String cronStr = "";
			NSArray firstLastOptions = firstLastList();
			NSArray nsTime = timeList();
			NSArray nsDay = dayList();
			NSArray nsMonth = monthWeekList();

			// Get a reference to a scheduler
			sched = JobScheduler.getScheduler();

			NSTimestamp now = new NSTimestamp();

			// compareTo returning less than 1 means a start date equal to or earlier than now, so
			// such a job is scheduled to start at the current moment.
			if(displayStartDate == null || displayStartDate.compareTo(now) < 1){
				displayStartDate = now;
			}			

			if (isValid()) {

				nextPage = this;
				// The trigger name is the job name plus "trig". Both job and trigger use the
				// site's reference key as their group, so names only need to be unique per site.
				String triggername = jobName + "trig";

				Class jobClassType = java.lang.Class.forName(jobItem.getClassName());

				JobDetail jobDetail = null;
				Trigger triggerGet = null;

				//check if a trigger with the same name exists
				TriggerKey triggerKey = TriggerKey.triggerKey(triggername, activeSite().referenceKey());
				
				// Copies of the current job detail and triggers are kept so the catch block can
				// reschedule them if the save fails.
				if (bj != null) {
					originalJob = sched.getJobDetail(JobKey.jobKey(bj.jobName(), activeSite().referenceKey()));
					originalTriggers = sched.getTriggersOfJob(JobKey.jobKey(bj.jobName(), activeSite().referenceKey()));
				}

				// Any job that already owns a trigger with the new name is deleted first, so
				// scheduleJob does not collide with an existing trigger key.
				triggerGet = sched.getTrigger(triggerKey);
				if (triggerGet != null) {
					sched.deleteJob(triggerGet.getJobKey());
				}

				if (bj != null) {
					try {
						
						boolean deletedJob = sched.deleteJob(JobKey.jobKey(bj.jobName(), activeSite().referenceKey()));
						if (logger.isDebugEnabled()==true) logger.debug("Deleting  -- " + deletedJob);
					} catch (Exception e) {
						logger.error(e, e);
					}
				}

				// A fresh instance builds the job data map from the raw parameter string. A class
				// that is not a BatchJobBase throws here, and the save is rolled back.
				BatchJobBase bjb = (BatchJobBase) jobClassType.newInstance();
				jobDetail = JobBuilder.newJob(jobClassType).withIdentity(jobName, activeSite().referenceKey()).usingJobData(bjb.buildMap(cvSession(), jobParameters)).build();

				if (logger.isDebugEnabled()==true) logger.debug("BuildDataMap with these parameters: " + jobParameters);

				bjb.parameters = jobParameters;

				int tempRepeats = 0;
				long tempDelay = 0;
				if (scheduleRecurring) {

					try {
						tempRepeats = Integer.parseInt(repeatValue);
						if (logger.isDebugEnabled()==true) logger.debug("timeValue = " + timeValue + " repeatValue=" + repeatValue);

						// Converts the count into milliseconds using the unit's position in
						// timeList. For example, 3 hours gives 3 × 3,600,000 = 10,800,000 ms. An
						// unmatched unit leaves the delay at 0.
						switch (nsTime.indexOfObject(timeValue)) {
						case 0: // weeks
							tempDelay = tempRepeats * QWEEK;
							break;
						case 1: // days
							tempDelay = tempRepeats * QDAY;

							break;
						case 2: // hours
							tempDelay = tempRepeats * QHOUR;
							break;
						case 3: // minutes
							tempDelay = tempRepeats * QMINUTE;
							break;
						}
						if (logger.isDebugEnabled()==true) logger.debug("Delay = " + tempDelay);
					} catch (Exception e) {
						logger.error("error parsing number of hours ");
						hoursError = true;
						pageError = true;
						return null;
					}

				}

				Trigger trigger = null;

				if (logger.isDebugEnabled()==true) logger.debug(" displayStartDate  =" + new Date(displayStartDate.getTime()));

				// Recurring jobs repeat forever at the computed interval, starting at
				// displayStartDate. After a misfire, Quartz moves to the next scheduled time with
				// the remaining count.
				if (scheduleRecurring) {
					
					trigger = TriggerBuilder.newTrigger()
								.withIdentity(triggername, activeSite().referenceKey())
								.startAt(new Date(displayStartDate.getTime()))
								.endAt(null)
								.forJob(jobDetail)
								.withSchedule(
										SimpleScheduleBuilder.simpleSchedule()
											.withIntervalInMilliseconds(tempDelay)
											.repeatForever()
											.withMisfireHandlingInstructionNextWithRemainingCount()
								).build();
					
					((SimpleTriggerImpl)trigger).setPreviousFireTime(now);
					
					if (logger.isDebugEnabled()==true) logger.debug("It's Recurring");
				} else if (scheduleOneTime) {

					// A plain simpleSchedule has a repeat count of zero, so the trigger fires once
					// at the start date.
					trigger = TriggerBuilder.newTrigger()
							.withIdentity(triggername, activeSite().referenceKey())
							.startAt(new Date(displayStartDate.getTime()))
							.endAt(null)
							.forJob(jobDetail)
							.withSchedule(SimpleScheduleBuilder.simpleSchedule()).build();
					
					((SimpleTriggerImpl)trigger).setPreviousFireTime(now);

				} else if (scheduleCronJob) {
					// Only the hour, minute and second of fireTime are used. The day pattern comes
					// from the month/week, first/last and day menus.
					Calendar cal = Calendar.getInstance();
					cal.setTime(new Date(fireTime.getTime()));

					int sec = cal.get(Calendar.SECOND);
					int min = cal.get(Calendar.MINUTE);
					int hour = cal.get(Calendar.HOUR_OF_DAY);

					int dayindex = nsDay.indexOfObject(dayValue);

					if (nsMonth.indexOfObject(monthWeekListValue) == 0) { // monthly
																	      // is set
						if (firstLastOptions.indexOfObject(firstLast) == 0) { // last
																			  // selected
							if (dayindex == 0) { // daily selected
								// Last day of month
								cronStr = CronExpressionHelper.createExpressionForLastDayOfMonth(hour, min, sec);
							} else {
								cronStr = CronExpressionHelper.createExpressionForMonthly(hour, min, sec, false, dayindex);
							}
						} else { // first selected
							if (dayindex == 0) { // daily selected
								// First day of month
								cronStr = CronExpressionHelper.createExpressionForFirstDayOfMonth(hour, min, sec);
							} else {
								cronStr = CronExpressionHelper.createExpressionForMonthly(hour, min, sec, true, dayindex);
							}
						}
					} else { // week is set

						if (dayindex == 0) { // daily selected
							cronStr = CronExpressionHelper.createExpressionForDaily(hour, min, sec);
						} else {
							cronStr = CronExpressionHelper.createExpressionForWeekly(hour, min, sec, dayindex);
						}
					}

					if (logger.isDebugEnabled()==true) logger.debug("Resulting CronString = " + cronStr);

					// No start or end time is set on the cron trigger, so Quartz's default start
					// applies instead of displayStartDate.
					trigger = TriggerBuilder.newTrigger()
									.withIdentity(triggername, activeSite().referenceKey())									
									.forJob(jobDetail)
									.withSchedule(CronScheduleBuilder.cronSchedule(cronStr))
									.build();
					
					((CronTriggerImpl)trigger).setPreviousFireTime(now);
					
					
					if (logger.isDebugEnabled()==true) logger.debug("Now CronString = " + ((CronTrigger) trigger).getCronExpression());

				}

				// Runs only when debug logging is on. Any exception here is only logged and does
				// not stop the save.
				if (logger.isDebugEnabled()==true) {
					try {
						List<? extends Trigger> trigs = sched.getTriggersOfJob(JobKey.jobKey(jobName, activeSite().referenceKey()));
						if (logger.isDebugEnabled()==true) logger.debug(" Next fire time of " + jobName + " = " + trigs.get(0).getNextFireTime());
					} catch (Exception e) {
						logger.error(e, e);
					}
				}

				// Tell quartz to schedule the job using our trigger
				if (logger.isDebugEnabled()==true) logger.debug("Scheduling " + jobDetail.getKey().getName());
				// The job becomes live in the scheduler before the database record is saved. A
				// later failure is undone by the catch block.
				sched.scheduleJob(jobDetail, trigger);

				if (logger.isDebugEnabled()==true) logger.debug("Job scheduled jobAction=" + jobItem.getClassName());

				BatchJob bjob = null;				

				// When editing, the stored record is fetched again by job name within the site.
				// When adding, a new record is inserted into the session's editing context.
				if (bj != null) {
					bjob = BatchJob.getMatchingBatchJob(eoe, jobName, activeSite().referenceKey());
				} else {
					bjob = new BatchJob();
					eoe.insertObject(bjob);
				}				

				// The stored delay is in minutes: 10,800,000 ms becomes 180. It stays 0 for
				// one-time and cron jobs, which setBatchJob relies on to tell the modes apart by
				// the cron string and repeat count.
				tempDelay = tempDelay / QMINUTE;
				bjob.setDelay(new Long(tempDelay));
				if (logger.isDebugEnabled()==true) logger.debug("Delay= " + tempDelay);
				bjob.setGroupName(activeSite().referenceKey());
				bjob.setJobClass(jobItem.getClassName());
		        String commandLabel =  jobItem.getDisplayName();
				// If the validator reports a positive length for the label column, the label is
				// trimmed to fit that many bytes.
				int attributeLenght = EOAttributeValidator.validateEOAttributeStr(cvSession().defaultEditingContext(), BatchJob.eoEntityName(), BatchJob.jobCommandLabelKey(), commandLabel);
				String commandLabelConformedtoDBColumnLength = attributeLenght > 0 ? strip(commandLabel,attributeLenght) : commandLabel;
				bjob.setJobCommandLabel(commandLabelConformedtoDBColumnLength);
				bjob.setJobName(jobName);
				bjob.setTriggerName(triggername);
				bjob.setJobParameters(jobParameters);

				// Repeats is 0 for one-time jobs and -1 otherwise; setBatchJob reads 0 as
				// one-time. Recurring and cron jobs store their next fire time after the current
				// moment.
				if (scheduleOneTime) {
					bjob.setRepeats(new Integer(0));
                    bjob.setNextFireTime(new NSTimestamp(trigger.getNextFireTime()));
				} else {
					bjob.setRepeats(new Integer(-1));
                    bjob.setNextFireTime(new NSTimestamp(trigger.getFireTimeAfter(new Date())));
				}

				bjob.setStartDate(displayStartDate);
				bjob.setEndDate(displayEndDate);
				bjob.setReferenceKey(jobReferenceKey);

				// Only cron triggers keep the cron string. An empty string tells setBatchJob to
				// decode the stored delay instead.
				if(trigger instanceof CronTrigger){
					bjob.setCronString(cronStr);
				} else {
					bjob.setCronString("");
				}

				bjob.setIsActive("T");
				bjob.setRetention(Integer.valueOf(retentionValue));

				// Each save writes an audit row linked to the job: action "S" for an edited job
				// and "C" for a created one, with the time, client IP and user id.
				BatchModify bm = new BatchModify();
				eoe.insertObject(bm);

				bm.addObjectToBothSidesOfRelationshipWithKey(bjob, "batchjobs");
				if (bj != null) {
					bm.setActionTaken("S");
				} else {
					bm.setActionTaken("C");
				}

				bm.setTimeStamp(now);

				bm.setIpAddress(super.clientIpAddress());

				UserInformation userInfo = activeUser();
				userInfo = (UserInformation) EOUtilities.localInstanceOfObject(eoe, userInfo);
				bm.setUserID(super.activeUser().guid());

				// The job and the audit row are committed together in one editing context.
				eoe.saveChanges();

				if (contentBatchMode()) {
					nextPage = goToExternalContentCreation();
				} else {
					nextPage = pageWithName("BatchList");
				}				
			} else {
				if (logger.isDebugEnabled()==true) logger.debug("Is not valid");
			}
		} catch (Exception e) {
			logger.error("Error adding BatchJob", e);
			eoe.revert();

			try {
				
				boolean deletedJob = sched.deleteJob(JobKey.jobKey(jobName, activeSite().referenceKey()));
				if (logger.isDebugEnabled()==true) logger.debug("Deleted  -- " + deletedJob);
				if (originalJob != null && originalTriggers != null && !originalTriggers.isEmpty() && !sched.checkExists(originalJob.getKey())) {
					sched.scheduleJob(originalJob, originalTriggers.get(0));
					for (int i = 1; i < originalTriggers.size(); i++) {
						sched.scheduleJob(originalTriggers.get(i));
					}
				}
			} catch (SchedulerException e1) {
				logger.error("Could not delete quartz job " + jobName + " " + activeSite().referenceKey(), e1);
			}
			// A null result leaves the request on the current page.
			nextPage = null;
		}

		return nextPage;
	}

	/**
	 * After a save in content-batch mode, the user goes to the content batch request list with its
	 * display group prepared.
	 */
	public WOComponent goToExternalContentCreation() {

		WOComponent nextPage = pageWithName("ContentBatchRequestList");
		((ContentBatchRequestList) nextPage).setWODisplayGroup();
		return nextPage;
	}

	@Override
	public String defaultErrorText() {
		return errorTxt;
	}

	public String getRes(String res) {
		return super.getLocalizedResource(res);
	}


	public WOComponent cancelAction() {
		return pageWithName("BatchList");
	}
	
	/**
	 * True while editing an existing job.
	 */
	public boolean getReadOnly(){
		return (bj!=null);
	}

	/**
	 * Returns the localization key for the title, not localized text.
	 */
	public String getGetTitle() {
		if (bj!=null)
		{
			getTitle = "EDIT_BATCH_JOB_TITLE";
		}
		else
		{
			getTitle = "ADD_BATCH_JOB_TITLE";
		}
		return getTitle;
	}

	/**
	 * Creates the list of available jobs.
	 * The result of this combines the JobItemFactory.getMutableJobs() and the result of JobItemFactory.getHyrbidJobs().
	 * The hybrid jobs are only returned if there isn't an existing instance in the configuration.
	 * 
	 */
	public NSArray getGetClassNameList() {
		if (getClassNameList == null) {
			List<JobItem> availableJobs = new ArrayList<JobItem>(JobItemFactory.getMutableJobs());
			
			List<JobItem> hybridJobs = JobItemFactory.getHyrbidJobs();
			for (JobItem candidateJob: hybridJobs) {
				NSArray jobs = null;
				try {
					jobs = BatchJob.getBatchJobsByClass(cvSession().defaultEditingContext(), activeSite().referenceKey(), candidateJob.getClassName());
				}
				catch (CVDatabaseException e) {
					logger.error(e, e);
				}
				if(jobs != null && jobs.count() == 0) {
					availableJobs.add(candidateJob);
				}
			}
			
			JobItem[] ja = availableJobs.toArray(new JobItem[availableJobs.size()]);
			// Each entry is instantiated to set its localized display name. The first entry also
			// provides the default hint and batchJobBase when no hint exists yet. Entries that
			// fail to instantiate stay in the list with their previous name.
			for (int i = 0; i < ja.length; i++) {
				if (logger.isDebugEnabled()==true) logger.debug("JobList class#" + i + " = " + ja[i].getClassName() + " DisplayName" + ja[i].getDisplayName());
				try {
					Class c = Class.forName(ja[i].getClassName());
					BatchJobBase bjm = (BatchJobBase) c.newInstance();
					ja[i].setDisplayName(getRes(bjm.getDisplayName()));
					if (i == 0 && hint == null) {
						hint = getRes(bjm.getDisplayName()) + " <br> <br>" + getRes(bjm.getDescription());
						batchJobBase = bjm;
					}

				}
				catch (Exception e) {					
					logger.error(e, e);
				}
			}
			getClassNameList = new NSArray(ja);
		}
		return getClassNameList;
	}

	public String getSaveText() {
		return bj != null ? "EDIT_BATCH_SAVE" : "ADD_BATCH_SAVE";
	}

	public String getHint() {
		return hint;
	}
	
	/**
	 * Depends on batchJobBase having been set by the constructor or setCurrentJob. It returns
	 * whatever component name the job class provides.
	 */
	public String getWOComponent() {
		if (logger.isDebugEnabled()==true) logger.debug("BatchJobBase = " + batchJobBase);
		return batchJobBase.getWOComponent();
	}


	public boolean contentBatchMode() {
		return contentBatchMode;
	}


	public void setContentBatchMode(boolean value) {
		contentBatchMode = value;
	}
	
	/**
	 * Searches the immutable jobs first and then the hybrid jobs. A class that cannot be
	 * instantiated does not count as a match, so the search continues. Returns null if nothing
	 * matches.
	 */
	private JobItem getFromEditableJobList(String classNameToFind) {
		JobItem jobItem = null;
		JobItem[] editableNotCreatableList = JobItemFactory.getImmutableJobs().toArray(
				new JobItem[JobItemFactory.getImmutableJobs().size()]);
		for (int j = 0; j < editableNotCreatableList.length; j++) {
			JobItem tempJobItem = editableNotCreatableList[j];
			if (tempJobItem.getClassName().equals(classNameToFind)) {
				BatchJobBase bjm = (BatchJobBase) newInstanceOrNull(tempJobItem.getClassName());
				if (bjm != null) {
					// Sets the localized display name on the JobItem returned by the factory,
					// which is then used as the selected item.
					tempJobItem.setDisplayName(getRes(bjm.getDisplayName()));
					jobItem = tempJobItem;
					break;
				}
			}
		}
		
		if (jobItem == null) {
			//  didn't find it in the "editable but not creatable" list
			// now check in the "hybrid" list
			editableNotCreatableList = JobItemFactory.getHyrbidJobs().toArray(
					new JobItem[JobItemFactory.getHyrbidJobs().size()]);
			for (int j = 0; j < editableNotCreatableList.length; j++) {
				JobItem tempJobItem = editableNotCreatableList[j];
				if (tempJobItem.getClassName().equals(classNameToFind)) {
					BatchJobBase bjm = (BatchJobBase) newInstanceOrNull(tempJobItem.getClassName());
					if (bjm != null) {
						tempJobItem.setDisplayName(getRes(bjm.getDisplayName()));
						jobItem = tempJobItem;
						break;
					}
				}
			}
		}
		return jobItem;
	}

	/**
	 * Returns null instead of throwing when the class is missing, abstract or inaccessible; each
	 * case is logged with the class name.
	 */
	private Object newInstanceOrNull(String className) {
		Object rv = null;
		try {
			Class c = Class.forName(className);
			rv = c.newInstance();
		}
		catch (ClassNotFoundException e) {
			logger.error("ERROR: Cannot find class [" + className + "]", e);
		}
		catch (InstantiationException e) {
			logger.error("ERROR: Cannot instantiate class [" + className + "]", e);
		}
		catch (IllegalAccessException e) {
			logger.error("ERROR: Cannot access class [" + className + "]", e);
		}
		return rv;
	}


	/**
	 * These getters are fixed defaults and limits for the page. The maxima 5, 30 and 90 are the
	 * same limits isValid enforces.
	 */
	public String getMinutelyHourlyDefaultRetention() {
		return String.valueOf(3);
	}

	public String getDailyWeeklyOnDemandDefaultRetention() {
		return String.valueOf(7);
	}

	public String getMonthlyDefaultRetention() {
		return String.valueOf(30);
	}

	public String getMinutelyHourlyMaxRetention() {
		return String.valueOf(5);
	}

	public String getDailyWeeklyOnDemandMaxRetention() {
		return String.valueOf(30);
	}

	public String getMonthlyMaxRetention() {
		return String.valueOf(90);
	}

	/**
	 * Setting the hour to 24 relies on the default lenient Calendar rolling over to 00:00 of the
	 * next day. Minutes and seconds are zeroed; milliseconds keep their current value.
	 */
	private static NSTimestamp getDefaultTime() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.HOUR_OF_DAY, 24);
		return new NSTimestamp(cal.getTimeInMillis());
	}
		
	// trims the input from the end until its byte length fits numberOfBytes
	private String strip (String input, int numberOfBytes) {
		
		// A blank input or a limit of zero or less throws IllegalArgumentException, which in
		// saveAction triggers the full rollback.
		if(org.apache.commons.lang.StringUtils.isBlank(input) || numberOfBytes<=0) {			
			throw new IllegalArgumentException("Inputs are Invalid, Cannot Proceed");
		}
		int endIndex = input.length();
		String subStringMatchedWithByteSize = null;		
		// Drops one character at a time from the end until the platform-default encoding fits the
		// limit. For example, "Café" (5 bytes in UTF-8) with a limit of 4 becomes "Caf".
		for (int i=0;i<=endIndex-1;i++) {
			String subStrinedValue = input.substring(0,endIndex-i);
			if (subStrinedValue.getBytes().length <= numberOfBytes) {
				subStringMatchedWithByteSize = subStrinedValue;
				break;
			}
		}		
		// If no prefix is found or the result is blank, an empty string is returned.
		return org.apache.commons.lang.StringUtils.isNotBlank(subStringMatchedWithByteSize) ? subStringMatchedWithByteSize : "";		
	}
	

}
