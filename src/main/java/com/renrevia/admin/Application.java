/*
 * The application object for the admin web app. The constructor decides whether this instance runs
 * batch jobs, prepares the connection pool, localized resources, the crawler web services and the
 * Quartz scheduler, and registers session and dispatch observers. When the app is launched through
 * main, requests are routed with a static-resource fallback. POSTs are screened for CSRF before
 * dispatch. Exceptions and session or page restoration errors become the AdminLogin page or a 302
 * redirect. performCheckForImmutableJob pairs each non-SYSTEM top-level site with each immutable
 * job, creating missing BatchJob records or rebuilding Quartz triggers for existing ones, and
 * GSRReplaceManager is told of startup and shutdown.
 */
package com.renrevia.admin;

import com.renrevia.admin.application.AdminLogin;
import com.renrevia.admin.content.GSRReplaceManager;
import com.renrevia.foundation.data.JobItem;
import com.renrevia.foundation.data.JobItemFactory;
import com.renrevia.foundation.database.IMConnectionPool;
import com.renrevia.foundation.exceptions.CVSystemException;
import com.renrevia.foundation.utilities.CVConfigParameterChecker;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.utilities.JobScheduler;
import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.BatchJob;
import com.renrevia.model.BatchStatus;
import com.renrevia.model.EOFactory;
import com.renrevia.model.Site;
import com.renrevia.services.application.CSRFValidationUtil;
import com.renrevia.services.application.CVApplication;
import com.renrevia.services.application.CVLocalizedResourceManager;
import com.renrevia.services.application.CVResourcePathHelper;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.batchjobs.BulkUpdateJob;
import com.renrevia.services.batchjobs.ContentMetricsMergerJob;
import com.renrevia.services.batchjobs.ReputationPointsMergerJob;
import com.renrevia.services.batchjobs.StartDatePublisher;
import com.renrevia.services.batchjobs.TopicMetricsMergerJob;
import com.renrevia.services.batchjobs.TrimBatchStatusJob;
import com.renrevia.services.reputation.ReputationServices;
import com.renrevia.services.webservices.ContentCrawler;
import com.renrevia.services.webservices.DiscussionBoardCrawler;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOPageNotFoundException;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WORequestHandler;
import com.webobjects.appserver.WOResourceManager;
import com.webobjects.appserver.WOResponse;
import com.webobjects.appserver.WOSession;
import com.webobjects.appserver.WOWebServiceRegistrar;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSNotification;
import com.webobjects.foundation.NSNotificationCenter;
import com.webobjects.foundation.NSPathUtilities;
import com.webobjects.foundation.NSSelector;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.jspservlet.WOServletContext;

import er.extensions.appserver.ERXApplication;

import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.triggers.CronTriggerImpl;
import org.quartz.impl.triggers.SimpleTriggerImpl;

public class Application extends CVApplication {
	static Logger logger = Logger.getLogger(Application.class);

	 /**
	  * Holds "true" or "false" from the repository properties, defaulted to "true" when blank; the
	  * scheduler check in the constructor reads its own local of the same name through
	  * getRepositoryProperty, not this field.
	  */
	 public String instanceCanRunBatchJobs = null;

    public static void main(String argv[]) {
        // ERXApplication.main builds and runs an instance of this class, so all startup work
        // happens in the constructor below.
        ERXApplication.main(argv, Application.class);
    }

    public Application() {
        super();

        //which instance can run batch jobs - defaults to true (value: "true"/"false")
		instanceCanRunBatchJobs = repositoryPropertiesData.getString("instanceCanRunBatchJobs");
		// A missing or whitespace-only value becomes "true" and is also stored in appData, the
		// same object later handed to JobScheduler.startScheduler.
		if(instanceCanRunBatchJobs == null || (instanceCanRunBatchJobs != null && instanceCanRunBatchJobs.trim().length() == 0)) {
			instanceCanRunBatchJobs = "true";
			appData.setProperty("instanceCanRunBatchJobs", instanceCanRunBatchJobs);			
		}
		
        //Synchronize parameter names for backward compatibility
        CVConfigParameterChecker.synchronizeParameterKeys();

        logger.info("Welcome to "+ this.name() + " ! " + new NSTimestamp());
        logger.info("Logging started - "+ "Welcome to "+ this.name() + " ! " + new NSTimestamp());

        // Lets worker threads handle requests in parallel; the debug block below logs the
        // resulting thread and concurrency settings.
        setAllowsConcurrentRequestHandling(true);
        

        if (logger.isDebugEnabled()) {
            logger.debug("Adaptor="+adaptor());
            logger.debug("Adaptors="+adaptors());
            logger.debug("allowsConcurrentRequestHandling="+allowsConcurrentRequestHandling());
            logger.debug("isCachingEnabled="+isCachingEnabled());
            logger.debug("isConcurrentRequestHandlingEnabled="+isConcurrentRequestHandlingEnabled());
            logger.debug("licensingAllowsMultipleInstances="+licensingAllowsMultipleInstances());
            logger.debug("licensingAllowsMultipleThreads="+licensingAllowsMultipleThreads());

            logger.debug("workerThreadCountMax="+workerThreadCountMax());
            logger.debug("workerThreadCountMin="+workerThreadCountMin());
            logger.debug("JDBCDriver="+com.renrevia.foundation.utilities.Application.getProperty("JDBCDriver"));

        }

        // Turns off the legacy multipart form parser for this JVM before any request is handled.
        System.setProperty("WOUseLegacyMultipartParser", "false");
        System.out.println("Initializing Connection Pool");
        // The pool is set up here, ahead of the scheduler start and the database fetches made
        // later in this constructor.
        IMConnectionPool.initializePool();

        try {
            // A failure to build the localized resource manager is only logged, and construction
            // continues without it being set.
            super.setLocalizedResources(CVLocalizedResourceManager.createInstance(1));
        }
        catch (CVSystemException propError) {
            logger.error(propError, propError);
        }

        // Webservices
        WOWebServiceRegistrar.registerWebService("ContentCrawler", ContentCrawler.class, (String) null, true);
        // Two crawler web services are exposed under fixed service names; these names are what
        // callers use to reach them.
        WOWebServiceRegistrar.registerWebService("DiscussionBoardCrawler", DiscussionBoardCrawler.class,
                (String) null, true);
        System.out.println("WebServices initialized");
        
        

        /****************************************************************************************
         * Start up the quartz job scheduler for the application.
         ****************************************************************************************/
        try {
            // This local shadows the field; any value other than a case-insensitive "true",
            // including null, leaves the scheduler unstarted on this instance.
            String instanceCanRunBatchJobs = getRepositoryProperty("instanceCanRunBatchJobs");
            System.out.println("instanceCanRunBatchJobs = " + instanceCanRunBatchJobs);
            System.out.println("Appdata=" + appData);
            if (instanceCanRunBatchJobs != null && instanceCanRunBatchJobs.equalsIgnoreCase("true")) {
                // The scheduler must be running first, because performCheckForImmutableJob obtains
                // it through JobScheduler.getScheduler and schedules triggers on it.
                JobScheduler.startScheduler(appData, true);
                performCheckForImmutableJob();
            } else {
                System.out.println("Scheduler Initialization Denied! (Instance number unauthorized)");
            }
        }
        catch (Throwable ex) {
            // Any Throwable from the scheduler start or the immutable-job check is logged and
            // swallowed, so the application still starts, only without batch scheduling.
            ExceptionLogWriter.logException(ex, "Application constructor. Failed get JobScheduler.");
        }

        super.setTagLibraryApplication(false);

        // Paired with applicationShutdown in terminate, so the manager sees both ends of the
        // application's life.
        GSRReplaceManager.getInstance().applicationStartup(this);

        /****************************************************************************************
         * Create the default reputation configuration for the system site if absent
         ****************************************************************************************/
        ReputationServices.createReputationConfigForSystemSiteIfAbsent();

        // The observer is the handler class itself, so it must keep a method with exactly this
        // name taking one NSNotification; both session creation and restoration go to the same
        // method.
        NSSelector method = new NSSelector("woSessionCreatedOrRestoredHandler", new Class[]{NSNotification.class});
        NSNotificationCenter.defaultCenter().addObserver(IQSessionWONotificationHandler.class, method, WOSession.SessionDidCreateNotification, null);
        NSNotificationCenter.defaultCenter().addObserver(IQSessionWONotificationHandler.class, method, WOSession.SessionDidRestoreNotification, null);
        
        method = new NSSelector("didDispatchRequestHandler", new Class[]{NSNotification.class});
        // Dispatch notifications are observed by their plain string name rather than a constant,
        // so the poster must use this exact name.
        NSNotificationCenter.defaultCenter().addObserver(IQSessionWONotificationHandler.class, method, "ApplicationDidDispatchRequestNotification", null);
       
        // Infrastructure setup runs last, after the scheduler, web services and observers are in
        // place.
        initializeInfra();
        
    }

    public void logApplicationInfo(String logInformation) {
        logger.info(logInformation);
    }

    private String errorPageUrl(WOContext context, String errorPage) {
        URL netUrl = null;
        try {
            String url = CVResourcePathHelper.pagesPath(context) + errorPage;
            if (appInstance().wasMainInvoked()) {
                netUrl = new URL(url);
            }
            else {
                WOServletContext ctx = new WOServletContext(context.request());
                URL baseUrl = new URL(ctx.httpServletRequest().getRequestURL().toString());
                netUrl = new URL(baseUrl, url);
            }
        }
        catch (Exception e) {
        	logger.error(e, e);
        }
        return netUrl == null ? null : netUrl.toString();
    }

    // Handles system level exceptions.If no error page specified a default response is send.
    public WOResponse handleException(Exception e, WOContext context) {
        WOResponse response = new WOResponse();
        // A missing page is treated as a timed-out session: the user sees the login page, and
        // nothing is logged as a serious error.
        if (e != null && (e instanceof WOPageNotFoundException)) {
            AdminLogin loginPage = (AdminLogin) pageWithName("AdminLogin", context);
            loginPage.useIsTimeOut(true);
            response = loginPage.generateResponse();
        }
        else {
            ExceptionLogWriter.logSeriousException(e, context);
            // Only the last value of the SYSTEM_ERROR_PAGE cookie survives the loop below.
            NSArray tmp = context.request().cookieValuesForKey("SYSTEM_ERROR_PAGE");
            String errorPageUrl = null;
            if (tmp != null)
                for (int i = 0; i < tmp.count(); i++) {
                    errorPageUrl = (String) tmp.objectAtIndex(i);
                }
            if (errorPageUrl != null && !errorPageUrl.trim().equals("")) {
                if (errorPageUrl.indexOf("http://") > -1)
                    response.setHeader(errorPageUrl, "location");
                else {
                    String pageUrl = errorPageUrl(context, errorPageUrl);
                    if (pageUrl != null)
                        response.setHeader(pageUrl, "location");
                }
            }

            response.setHeader("text/html", "content-type");
            response.setHeader("0", "content-length");
            // The 302 status is set even when no location header was added, for example when the
            // cookie is absent.
            response.setStatus(302);

        }

        return response;
    }

    public WOResponse handleSessionRestorationErrorInContext(WOContext context) {
        AdminLogin loginPage = (AdminLogin) pageWithName("AdminLogin", context);
        // If useIsTimeOut hands back a component, that component is rendered instead of the login
        // page itself.
        WOComponent wor = loginPage.useIsTimeOut(true);
        if (wor != null)
            return wor.generateResponse();

        return loginPage.generateResponse();
    }

    /**
     * Unlike session restoration, any component returned by useIsTimeOut is ignored here and the
     * login page is always rendered.
     */
    public WOResponse handlePageRestorationErrorInContext(WOContext context) {
        AdminLogin loginPage = (AdminLogin) pageWithName("AdminLogin", context);
        loginPage.useIsTimeOut(true);
        return loginPage.generateResponse();
    }

    @Override
    public WORequestHandler handlerForRequest(WORequest aRequest) {
        // Custom routing applies only when launched through main; other deployments use the
        // superclass lookup unchanged.
        if (wasMainInvoked() == true) {
            String aRequestHandlerKey = aRequest.requestHandlerKey();
            /**
             * determine the RequestHandler (which is just a map from a key to the name of the RR so that we don't have
             * give that specific information out to the requester)
             */
            WORequestHandler aRequestHandler = requestHandlerForKey(aRequestHandlerKey);
            /**
             * the key should be a registered RR key
             */
            if (aRequestHandler == null) {
                /**
                 * if it's not a registered key, then the only valid case would be if it's a static resource, in which
                 * the key (for only resources) should be _wr_
                 */
                WORequestHandler staticResourceRequestHandler = requestHandlerForKey("_wr_");
                /**
                 * determine if a handler has been registered with that key if so, then _wr_ has been registered
                 * as a WODirectAction, which means that our statics need to go through the static proxy
                 */
                if (staticResourceRequestHandler != null) {
                    String uri = aRequest.uri();
                    String extension = NSPathUtilities.pathExtension(uri);
                    // Drops any query string that stayed attached to the extension, e.g. "png?v=2"
                    // becomes "png".
                    if (extension.indexOf('?') > -1) {
                         extension = extension.substring(0, extension.indexOf('?'));
                    }
                    // At least two characters are needed, so a one-letter extension never takes
                    // the static path. Example: "/img/Logo.PNG" gives "png", and if the
                    // content-types dictionary maps "png" the request goes to the "_wr_" handler.
                    if (extension != null && extension.length() > 1) {
                        String fileType = extension.toLowerCase();
                        WOResourceManager resourceManager = resourceManager();
                        NSDictionary contentTypesDictionary = resourceManager._contentTypesDictionary();
                        if (contentTypesDictionary.objectForKey(fileType) != null) {
                            aRequestHandler = staticResourceRequestHandler;
                        }
                    }
                }

            }
            /**
             * if no handler could be found for the key registered, then we should fall back to the default rr
             */
            if (aRequestHandler == null) {
                // Unknown keys that are not static resources fall back to the default handler
                // rather than failing.
                aRequestHandler = defaultRequestHandler();
            }
            return aRequestHandler;
        }
        else {
            return super.handlerForRequest(aRequest);
        }
    }

    @Override
    public WOResponse dispatchRequest(WORequest aRequest) {
        if(aRequest != null && aRequest.sessionID() != null) {
            // The session is restored here only to evaluate CSRF rules; a request whose session
            // cannot be restored skips both the exemption and the check.
            WOSession session = sessionStore().restoreSessionWithID(aRequest.sessionID(), aRequest);
            boolean skip = false;
            if(session != null)
                skip = skipCSRFValidation(aRequest, (CVSession)session);
            // A matching Referer exemption bypasses the CSRF check entirely, even for POSTs.
            if(skip)
                 return super.dispatchRequest(aRequest);
            else if (aRequest.method().equals("POST") && session != null
                && CSRFValidationUtil.isCSRFValidationEnabled((CVSession) session)) {
                //Check the request for a CSRF threat
                if (CSRFValidationUtil.isCSRFThreatDetected(session, aRequest)) {
                    logger.error("Potential CSRF detected!!");
                    // The request is not dispatched; the login page is rendered in a new context
                    // built from the request, with the CSRF error flag set.
                    AdminLogin loginPage = (AdminLogin) pageWithName("AdminLogin", new WOContext(aRequest));
                    loginPage.setCsrfError(true);
                    return loginPage.generateResponse();
                }
            }
        }
        return super.dispatchRequest(aRequest);
    }
	private boolean skipCSRFValidation(WORequest aRequest,
			CVSession session) {
		boolean skip = false;
		String referer = aRequest.headerForKey("Referer");
		if (referer != null) {
			String listSkipValues = session.getConfigParameter("SKIP_CSRF_VALIDATION");
			StringTokenizer st = new StringTokenizer(listSkipValues, ",");
			while(st.hasMoreTokens()){
				String skipVal = st.nextToken();
				if(referer.startsWith(skipVal)){
					skip = true;
					break;
				}
			}
		}
		return skip;
	}


	@Override
	public void terminate() {
		// The superclass shuts down first; the manager is notified afterwards.
		super.terminate();
		GSRReplaceManager.getInstance().applicationShutdown(this);
	}

    /**
     * For each site, each immutable job either gets a BatchJob record created or, when one record
     * exists, a Quartz trigger rebuilt from its stored schedule; the site reference key serves as
     * the Quartz group.
     */
    private void performCheckForImmutableJob() throws Exception {
        Scheduler scheduler = JobScheduler.getScheduler();
        EOEditingContext ec = EOFactory.actionEditingContext();
        EOQualifier qualifier = null;
        NSMutableArray<EOQualifier> args = new NSMutableArray<EOQualifier>();
        // Only top-level sites (no parent) other than the one whose reference key is "SYSTEM" are
        // considered.
        args.addObject(AbstractEO.equalsQualifier(Site.parentKey(), null));
        args.addObject(AbstractEO.notEqualsQualifier(Site.referenceKeyKey(), "SYSTEM"));
        qualifier = new EOAndQualifier(args);
        NSArray<Site> sites = AbstractEO.fetchWithQualifier(ec, Site.eoEntityName(), qualifier);
        int siteSize = (sites == null) ? 0 : sites.size();
        List<JobItem> immutableJobs = JobItemFactory.getImmutableJobs();
        if (siteSize > 0) {
            for (Site site : sites) {
                String groupName = site.referenceKey();
                for (JobItem job : immutableJobs) {
                    String className = job.getClassName();
                    EOQualifier batchQualifier = null;
                    NSMutableArray<EOQualifier> batchArgs = new NSMutableArray<EOQualifier>();
                    batchArgs.addObject(AbstractEO.equalsQualifier(BatchJob.groupNameKey(), groupName));
                    batchArgs.addObject(AbstractEO.equalsQualifier(BatchJob.jobClassKey(), className));
                    batchQualifier = new EOAndQualifier(batchArgs);
                    NSArray<BatchJob> batchJobs = AbstractEO.fetchWithQualifier(ec, BatchJob.eoEntityName(), batchQualifier);
                    int batchJobSize = (batchJobs == null) ? 0 : batchJobs.size();
                    // More than one record for a site and job class is left untouched.
                    if (batchJobSize > 1) {
                        //this is a problem and the code should not come here.Jobs unique per site.This is problematic zone.
                        if (logger.isDebugEnabled()) {
                            logger.debug("Two Jobs are configured with same Name.Problematic zone.ignore this case. ");
                        }
                        continue;
                    } else if (batchJobSize == 0) {
                        //Batch Job Not Available.Create job
                        createJob(ec, site, job.getJobName());
                    } else {
                        //This entry exists in batch Jobs.Schedule the Job i.e create Trigger.
                        BatchJob batch = batchJobs.get(0);
                        // Reached with exactly one record; a trigger already registered under its
                        // trigger name and site group means it is scheduled and is skipped.
                        TriggerKey triggerKey = TriggerKey.triggerKey(batch.triggerName(), groupName);
                        Trigger triggerGet = scheduler.getTrigger(triggerKey);
                        if (triggerGet != null) {
                            //Trigger is available,No Need to schedule again.
                            continue;
                        } else {
                            //Immutable Job should not Run more than once.
                            NSTimestamp now = new NSTimestamp();
                            // A non-repeating job whose start date has passed is treated as
                            // already fired and is not rescheduled.
                            if (batch.repeats().intValue() == 0 && batch.startDate().before(now)) {
                                //Job Is Supposed to Fire Only Once.It has Already Run.Donot Schedule.
                                if (logger.isDebugEnabled()) {
                                    logger.debug(batch.jobName() + " is supposed to run only once and it has already run .");
                                }
                                continue;
                            }
                            //This does not have corresponding trigger
                            Class clazz = Class.forName(className);
                            // requestRecovery(true) asks Quartz to re-execute the job if the
                            // scheduler stops while it is running.
                            JobDetail jobDetail = JobBuilder.newJob(clazz).withIdentity(batch.jobName(), site.referenceKey()).requestRecovery(true).build();
                            NSMutableArray<EOQualifier> batchStatusArgs = new NSMutableArray<EOQualifier>();
                            // The most recent successful run is found by sorting SUCCESS statuses
                            // by dateFired, newest first.
                            batchStatusArgs.addObject(AbstractEO.equalsQualifier(BatchStatus.batchjobsKey(), batch));
                            batchStatusArgs.addObject(AbstractEO.equalsQualifier(BatchStatus.statusKey(), "SUCCESS"));
                            EOQualifier batchStatusQualifier = new EOAndQualifier(batchStatusArgs);
                            NSMutableArray<EOSortOrdering> orderings = new NSMutableArray<EOSortOrdering>();
                            orderings.addObject(EOSortOrdering.sortOrderingWithKey(BatchStatus.dateFiredKey(), EOSortOrdering.CompareDescending));
                            NSArray<BatchStatus> jobStatus = AbstractEO.fetchWithQualifierAndSortOrdering(ec, BatchStatus.eoEntityName(), batchStatusQualifier, orderings);
                            int jobStatusSize = (jobStatus == null) ? 0 : jobStatus.size();
                            // Only jobs with at least one successful run are rescheduled.
                            if (jobStatusSize > 0) {
                                BatchStatus batchStatus = jobStatus.get(0);
                                SimpleTriggerImpl simpleTrig = null;
                                CronTriggerImpl cronTrigger = null;
                                // A non-blank cron string selects a cron trigger. Otherwise a
                                // simple trigger starts at startDate and repeats every delay
                                // minutes: delay 15 gives 60L*1000*15 = 900000 ms, computed in
                                // long arithmetic.
                                if (batch.cronString() != null && batch.cronString().trim().length() > 0) {
                                    cronTrigger = (CronTriggerImpl) TriggerBuilder.newTrigger().withIdentity(batch.triggerName(), site.referenceKey()).forJob(jobDetail)
                                            .withSchedule(CronScheduleBuilder.cronSchedule(batch.cronString())).build();
                                    // Restoring the previous fire time from the last successful
                                    // run keeps the trigger's history continuous across restarts.
                                    cronTrigger.setPreviousFireTime(batchStatus.dateFired());
                                } else {
                                    simpleTrig = (SimpleTriggerImpl) TriggerBuilder.newTrigger().withIdentity(batch.triggerName(), site.referenceKey()).startAt(new Date(batch.startDate().getTime()))
                                            .endAt(null).forJob(jobDetail)
                                            .withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInMilliseconds(60l * 1000 * batch.delay()).repeatForever()
                                                    .withMisfireHandlingInstructionNextWithRemainingCount()).build();
                                    simpleTrig.setPreviousFireTime(batchStatus.dateFired());
                                }
                                // A scheduling failure is logged for this job only; the loop goes
                                // on with the remaining jobs and sites.
                                try {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("Scheduling Job : " + jobDetail.getKey().getName());
                                    }
                                    if (cronTrigger != null)
                                        scheduler.scheduleJob(jobDetail, cronTrigger);
                                    if (simpleTrig != null)
                                        scheduler.scheduleJob(jobDetail, simpleTrig);
                                } catch (Exception e) {
                                    logger.error("Failed to Schedule the job." + e.getMessage(), e);
                                }
                            } else {
                                //no successful run recorded for the job, do not schedule it.
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Job was never run succesfully .");
                                }
                                continue;
                            }

                        }
                    }
                }
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("None of the repositories are configured");
            }
        }
    }


    /**
     * Maps a job name, compared case-insensitively, to the matching static factory, e.g.
     * "bulkupdatejob" calls BulkUpdateJob.createBulkUpdater. A blank name does nothing, and an
     * unknown name only writes a debug log.
     */
    private void createJob(EOEditingContext ec, Site site, String jobName) throws Exception {
        if (StringUtils.hasValue(jobName)) {
            if ("StartDatePublisher".equalsIgnoreCase(jobName)) {
                StartDatePublisher.createStartDatePublisher(ec, site);
            } else if ("BulkUpdateJob".equalsIgnoreCase(jobName)) {
                BulkUpdateJob.createBulkUpdater(ec, site);
            } else if ("TopicMetricsMergerJob".equalsIgnoreCase(jobName)) {
                TopicMetricsMergerJob.createTopicMetricsMergerJob(ec, site);
            } else if ("ContentMetricsMergerJob".equalsIgnoreCase(jobName)) {
                ContentMetricsMergerJob.createContentMetricsMergerJob(ec, site);
            } else if ("ReputationPointsMergerJob".equalsIgnoreCase(jobName)) {
                ReputationPointsMergerJob.createReputationPointsMergerJob(ec, site);
            } else if ("TrimBatchStatusJob".equalsIgnoreCase(jobName)) {
                TrimBatchStatusJob.createTrimBatchStatusJob(ec, site);
            } else {
                //No batch job found.
                if (logger.isDebugEnabled()) {
                    logger.debug("None of the Immutable Job found.");
                }
            }
        }
    }
}
