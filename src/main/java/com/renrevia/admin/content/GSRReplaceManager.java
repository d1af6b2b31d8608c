/*
 * Runs bulk find-and-replace requests on background threads, one worker per request. The singleton
 * manager keeps a static list of GSRReplacer workers. startReplacer saves the request as RUNNING
 * and starts a thread. stopReplacer saves it as STOPPED and sets a flag that the worker reads
 * between documents. Each worker loads its pending detail IDs once, checks each document's
 * version, lock, permissions and workflow, rewrites matching text, writes the content, records a
 * per-document status and removes itself from the list once every document has been handled. As an
 * application listener, startup resets RUNNING requests to STOPPED, and shutdown stops every
 * registered worker.
 */
package com.renrevia.admin.content;

import com.renrevia.admin.Application;
import com.renrevia.admin.IQApplicationListener;
import com.renrevia.foundation.database.IMConnectionPool;
import com.renrevia.foundation.database.TransactionManager;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.foundation.exceptions.CVXMLException;
import com.renrevia.foundation.utilities.CVServerConnectionInfo;
import com.renrevia.foundation.utilities.IQSession;
import com.renrevia.foundation.utilities.RunnableProxy;
import com.renrevia.foundation.xml.DOMHelper;
import com.renrevia.foundation.xml.XPathHelper;
import com.renrevia.im.exceptions.IMEffectivityDateWarning;
import com.renrevia.im.exceptions.IMInvalidFileAttachmentException;
import com.renrevia.im.exceptions.IMNotUpdateableException;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.ContentLocaleRequest;
import com.renrevia.model.ContentText;
import com.renrevia.model.EOFactory;
import com.renrevia.model.GSRDocDetail;
import com.renrevia.model.GSRDocDetail.ReplaceStatus;
import com.renrevia.model.GSRDocTranslationInfo;
import com.renrevia.model.GSRRequest;
import com.renrevia.model.GSRRequest.RequestState;
import com.renrevia.model.GSRSearchResult;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.model.TranslationTask;
import com.renrevia.model.UserInformation;
import com.renrevia.model.XMLSchemaAttribute;
import com.renrevia.services.application.CVConfigurationManager;
import com.renrevia.services.application.CVMailInfo;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.wrappers.ContentHelper;
import com.renrevia.services.wrappers.ContentWrapper;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GSRReplaceManager implements IQApplicationListener {
    
    private final static Logger logger = Logger.getLogger(GSRReplaceManager.class.getName());
    
    /**
     * Every access shown is made while holding the singleton's monitor, either inside
     * synchronized(this) or through the synchronized snapshotReplacers, so the list is guarded by
     * that one lock.
     */
    private static ArrayList<GSRReplacer> replacers = new ArrayList<GSRReplacer>();
    /**
     * Created eagerly; with the private constructor, getInstance is the only way to obtain the
     * manager.
     */
    private static GSRReplaceManager replaceManager = new GSRReplaceManager();
    
    private GSRReplaceManager() {
        
        super();
        
    }
    
    public static GSRReplaceManager getInstance() { return replaceManager; }
    
    /**
     * Starts the replace process for the specified GSRRequest, reusing a stopped GSRReplacer
     * for the request if one exists or creating a new one otherwise.
     * 
     * @param theRequest The GSRRequest to process.
     * @throws IllegalStateException If the specified GSRRequest is already being processed or has
     *                       been completed.
     */
    public void startReplacer(GSRRequest theRequest, CVSession aSession) throws IllegalStateException, CVDatabaseException {
        
        if (theRequest == null)
            throw new IllegalArgumentException("theRequest can not be null");
        
        if (aSession == null)
            throw new IllegalArgumentException("aSession can not be null");
        
        // The document count is checked before the state, so a request with no selected documents
        // gets this error whatever its state.
        if(theRequest.numDocsSelected().intValue() > 0) {
	        // Only STOPPED requests can start; the state is read from the caller's instance of the
	        // request, not reloaded.
	        if (theRequest.requestState() == RequestState.STOPPED) {

	            // The lock covers scanning the list, saving RUNNING and registering the replacer,
	            // so two concurrent starts for one request cannot both create a worker.
	            synchronized (this) {

	                GSRReplacer replacerToStart = null;

	                // A replacer for this request whose stop was requested is reused. It keeps its
	                // document list and index, so it resumes after the last document it handled. A
	                // replacer that was not asked to stop, or whose worker is still finishing, means
	                // the request is still running.
	                for (GSRReplacer currentReplacer : replacers) {

	                    if (currentReplacer.getRequestID().equals(theRequest.guid())) {

	                        // Example: stopReplacer has set the flag, but the worker is still
	                        // finishing its current document, so isWorkerRunning is true and this
	                        // start is refused. After run() clears workerRunning in its finally
	                        // block, a new start reuses this replacer.
	                        if (!currentReplacer.stopReplacerRequested() || currentReplacer.isWorkerRunning())
	                            throw new IllegalStateException("GSRRequest " + theRequest.guid() + " already started");
	                        else {

	                            replacerToStart = currentReplacer;
	                            break;

	                        }

	                    }

	                }

	                try {

	                    // Changes go through a separate action editing context that is locked
	                    // while the request is modified and saved.
	                    EOEditingContext ec = EOFactory.actionEditingContext();
	                    EOFactory.lock(ec);

	                    try {

	                        GSRRequest cloneRequest = theRequest.localInstanceIn(ec);
	                        // A new replacer is built before saving, so if loading its document
	                        // IDs fails, the CVDatabaseException escapes and the request is never
	                        // marked RUNNING.
	                        GSRReplacer newReplacer = (replacerToStart == null) ? new GSRReplacer(cloneRequest, aSession) : null;
	                        cloneRequest.setRequestState(RequestState.RUNNING);
	                        cloneRequest.setLastModifiedBy(aSession.activeUser().localInstanceIn(ec));
	                        ec.saveChanges();

	                        // Registration happens only after saveChanges succeeds. A reused
	                        // replacer instead has its stop flag cleared, so its run() loop
	                        // continues from the saved index.
	                        if (newReplacer != null) {

	                            replacerToStart = newReplacer;
	                            replacers.add(replacerToStart);

	                        } else replacerToStart.clearStopRequest();

	                    } finally { EOFactory.unlock(ec); }

	                    // Marked busy before the thread exists, so a stop-and-start racing with
	                    // the new thread sees the worker as running; run() clears the flag in its
	                    // finally block.
	                    replacerToStart.setWorkerRunning(true);
	                    // The thread is neither kept nor joined; RunnableProxy runs the replacer
	                    // with the DO_NOT_USE_FG_IQ_SESSION_ID propagation option.
	                    new Thread(new RunnableProxy(replacerToStart, IQSession.Propgation.DO_NOT_USE_FG_IQ_SESSION_ID)).start();

	                } catch(IllegalArgumentException iae) {

	                    // These two types are rethrown unchanged so the generic handler below does
	                    // not wrap them; any other exception is logged and wrapped in a
	                    // CVDatabaseException.
	                    throw iae;

	                } catch(CVDatabaseException cvdbe) {

	                    throw cvdbe;

	                } catch (Exception e) {

	                    logger.error(e + ": Unable to start GSRequest", e);
	                    throw new CVDatabaseException(e);

	                }

	            }

	        } else if (theRequest.requestState() == RequestState.COMPLETED) {

	            throw new IllegalStateException("GSRRequest " + theRequest.guid() + " already completed");

	        } else throw new IllegalStateException("GSRRequest " + theRequest.guid() + " already started");
        }
        else
        	throw new IllegalStateException("GSRRequet does not have any documents to process");
        
    }
    
    /**
     * Signals the GSRReplacer processing the specified GSRRequest to stop as soon as possible.
     * 
     * @param theRequest The GSRRequest to stop.
     * @param aSession A valid CVSession object.
     * @throws IllegalStateException If there is no GSRReplacer processing the specified request or
     *                       if the request has been completed.
     * @throws CVDatabaseException If there is a problems occurs making changes to the database.
     */
    public void stopReplacer(GSRRequest theRequest, CVSession aSession) throws IllegalStateException, CVDatabaseException {
        
        // Only a RUNNING request can be stopped; the state comes from the caller's instance.
        if (theRequest.requestState() == RequestState.RUNNING) {
            
            synchronized (this) {
                
                GSRReplacer replacerToStop = null;
                
                for (GSRReplacer currentReplacer : replacers) {
                    
                    if (currentReplacer.getRequestID().equals(theRequest.guid())) {
                        
                        // A replacer whose stop flag is already set counts as stopped, even if its
                        // thread is still finishing a document.
                        if (currentReplacer.stopReplacerRequested())
                            throw new IllegalStateException("GSRRequest " + theRequest.guid() + " already stopped");
                        else {
                            
                            replacerToStop = currentReplacer;
                            break;
                            
                        }
                        
                    }
                    
                }
                
                // A RUNNING request with no registered replacer, for example one removed by
                // replacerCompleted, is reported as already completed.
                if(replacerToStop != null)
                {
                    
                    try {
                        
                       
                        EOEditingContext ec = EOFactory.actionEditingContext();
                        EOFactory.lock(ec);
                        
                        try {
                            
                            GSRRequest cloneRequest = theRequest.localInstanceIn(ec);
                            // STOPPED is saved before the flag is set. The worker only reads the
                            // flag between documents, so the current document still finishes.
                            cloneRequest.setRequestState(RequestState.STOPPED);
                            cloneRequest.setLastModifiedBy(aSession.activeUser().localInstanceIn(ec));
                            ec.saveChanges();
                            
                        } finally { EOFactory.unlock(ec); }
                        
                        // The replacer stays in the list with its index intact, so a later
                        // startReplacer resumes it.
                        replacerToStop.stopReplacer();
                        
                    } catch (Exception e) {
                    
                        logger.error(e + ": Unable to stop GSRequest", e);
                        throw new CVDatabaseException(e);
                        
                    }
                } else throw new IllegalStateException("GSRRequest " + theRequest.guid() + " already completed");
                
            }
            
        } else if (theRequest.requestState() == RequestState.COMPLETED) {
            
            throw new IllegalStateException("GSRRequest " + theRequest.guid() + " already completed");
            
        } else throw new IllegalStateException("GSRRequest " + theRequest.guid() + " already stopped");
        
    }

    @Override
    public void applicationShutdown(Application theApplication) {

        // One editing context serves every replacer; it is locked per iteration so each save
        // stands alone.
        EOEditingContext ec = EOFactory.actionEditingContext();
        
        // A copy is iterated, so workers that remove themselves on completion cannot change the
        // list during this loop.
        for (GSRReplacer replacer : snapshotReplacers()) {
            
            EOFactory.lock(ec);
            try {
                
                // The request is reloaded by the replacer's stored ID, because no request object
                // is kept in the manager.
                GSRRequest theRequest = (GSRRequest)AbstractEO.objectForID(ec,GSRRequest.eoEntityName(),replacer.requestID);
                theRequest.setRequestState(RequestState.STOPPED);
                ec.saveChanges();
                // Only the flag is set; the worker thread is not waited for.
                replacer.stopReplacer();
                
            } catch (Exception e) {
                
                // Reverting discards this replacer's failed changes, so the next iteration's
                // saveChanges does not retry them.
                ec.revert();
                logger.error("Unable to stop GSR replace thread for request: " + replacer.requestID, e);
                
            } finally { EOFactory.unlock(ec); }
            
        }

    }

    @Override
    public void applicationStartup(Application theApplication) {

        EOEditingContext ec = EOFactory.actionEditingContext();
        // A request found RUNNING here has no worker attached in the manager's list, and
        // startReplacer accepts only STOPPED requests, so each one is reset to let it be
        // restarted.
        ArrayList<GSRRequest> runningRequests = GSRRequest.runningRequests(ec);
        
        for (GSRRequest request : runningRequests) {
            EOFactory.lock(ec);
            try{
                request.setRequestState(RequestState.STOPPED);
                ec.saveChanges();
            } catch(Exception e) {
                
                // Reverting keeps a failed request's change out of the next request's save.
                ec.revert();
                logger.error("Unable to fix inappropriate GSR request states: " + e, e);
                
            } finally { EOFactory.unlock(ec); }
            
        }
        
        try {
            
            // Deletes the search results stored under this instance number; a failure is only
            // logged, so startup continues.
            GSRSearchResult.deleteForInstance(theApplication.getInstanceNumber());
        
        } catch (Exception e) { logger.error(e, e); }
    }
    
    /**
     * Called by the worker after it saves COMPLETED; once removed, start and stop no longer find a
     * replacer for that request.
     */
    private void replacerCompleted(GSRReplacer completedReplacer) {
        
        synchronized (this) { replacers.remove(completedReplacer); }
        
    }
    
    /**
     * The copy is taken under the manager's monitor, the same lock that guards every change to the
     * list.
     */
    private synchronized ArrayList<GSRReplacer> snapshotReplacers() { return new ArrayList<GSRReplacer>(replacers); }
    
    /**
     * Holds one request's progress between stop and restart: the detail ID list, the index of the
     * next document and the session values copied at construction, which run() uses instead of a
     * CVSession.
     */
    private static class GSRReplacer implements Runnable {
        
        private static final Logger logger = Logger.getLogger(GSRReplacer.class);
        /**
         * Selects the detail record IDs still in PENDING status for one request. Ordering by
         * DOCUMENTID keeps one document's details next to each other, with the highest based major
         * version first. The status literal is built from the enum's string form, and the request
         * ID is bound as a parameter.
         */
        private static final String sql =
            "SELECT A.RECORDID FROM GSRDOCDETAIL A JOIN CONTENTTEXT B ON A.CONTENTTEXTID = B.RECORDID " +
            "WHERE A.REQUESTID = ? AND A.REPLACESTATUS = '" + ReplaceStatus.PENDING + "' ORDER BY A.DOCUMENTID ASC, B.BASEDMAJORVERSION DESC";
        
        private String requestID = null;
        private CVServerConnectionInfo stagingConnectionInfo = null;
        private CVServerConnectionInfo liveConnectionInfo = null;
        private CVMailInfo mailInfo = null;
        private String activeUserID = null;
        private String repositoryID = null;
        private String activeLocaleID = null;
        private String ipAddress = null;
        private String sessionID = null;
        /**
         * Read by the worker before each document and set by the manager; all access goes through
         * the synchronized accessors below.
         */
        private boolean stopReplace = false;
        /**
         * Set by startReplacer before the thread starts and cleared at the end of run();
         * startReplacer refuses a restart while it is true.
         */
        private boolean workerRunning = false;
        /**
         * Filled once by the constructor and never reloaded, so a resumed replacer works through
         * the same IDs.
         */
        private ArrayList<String> documentIDs = new ArrayList<String>();
        /**
         * Advances after every document, whether it changed, failed or was skipped, and persists
         * across stop and restart.
         */
        private int indexOfDocumentToProcess = 0;
        /**
         * One instance is reused for every document and reset per document in processTextChanges.
         */
        private GSRTextReplacer textReplacer = null;
        private CVConfigurationManager configManager = null;
        
        private GSRReplacer(GSRRequest theRequest, CVSession aSession) throws CVDatabaseException {
            
            super();
            
            this.requestID = theRequest.guid();
            this.stagingConnectionInfo = aSession.stagingConnectionInfo();
            this.liveConnectionInfo = aSession.liveConnectionInfo();
            this.mailInfo = aSession.mailInfo();
            this.activeUserID = aSession.activeUser().guid();
            this.repositoryID = aSession.activeSite().guid();
            this.activeLocaleID = aSession.activeLocale().localeCode();
            this.ipAddress = aSession.clientIpAddress();
            this.sessionID = aSession.sessionID();
            this.configManager = aSession.configurationManager();
            // An SQLException here becomes a CVDatabaseException, which startReplacer rethrows
            // unchanged.
            try {
                loadDocumentIDs();
            } catch(SQLException sqle) {
                
                throw new CVDatabaseException("Unable to create new GSRReplacer due to database exception");
                
            }
            // The find and replace options are fixed from the request at construction.
            this.textReplacer = new GSRTextReplacer(theRequest.findText(),theRequest.replaceText(),theRequest.matchWholeWordsOnly(),theRequest.matchCase(),theRequest.retainCase());
            
        }
        
        public void run() {

            GSRRequest request = null;
            EOEditingContext ec = EOFactory.actionEditingContext();
            // The context stays locked for the whole run and is unlocked in the finally block.
            ec.lock();
            
            try {
                
                request = (GSRRequest)AbstractEO.objectForID(ec,GSRRequest.eoEntityName(),requestID);
                // If nothing is left, the loop is skipped and the run goes straight to the
                // completion check below.
                if(indexOfDocumentToProcess < documentIDs.size()){
                    UserInformation activeUser = (UserInformation)AbstractEO.objectForID(ec,UserInformation.eoEntityName(),activeUserID);
                    Site repository = (Site)AbstractEO.objectForID(ec,Site.eoEntityName(),repositoryID);
                    Locale activeLocale = (Locale)AbstractEO.objectForID(ec,Locale.eoEntityName(),activeLocaleID);
                    
                    // The stop flag is read once per document, so a stop takes effect only after
                    // the current document's changes are saved.
                    while (indexOfDocumentToProcess < documentIDs.size() && (!stopReplacerRequested())) {
                        
                        int replacementCount = 0;
                        
                        GSRDocDetail currentDoc = (GSRDocDetail)AbstractEO.objectForID(ec,GSRDocDetail.eoEntityName(),documentIDs.get(indexOfDocumentToProcess));
                        
                        // A detail no longer PENDING is skipped with a warning, but the index
                        // still advances past it.
                        if(currentDoc.replaceStatus() == ReplaceStatus.PENDING) {
                        	ContentText selectedContent = null;
                            try {
                                
                                selectedContent = currentDoc.contentText();

                                // The checks run in order, and the first one that fails sets the
                                // status: not the latest version, checked out by another user, no
                                // modify permission, step forbids editing, or user not allowed at
                                // a restricted step.
                                if(selectedContent.isLatestVersion())
                                {
                                    if(!selectedContent.isCheckedOutByOtherUser(activeUser))
                                    {
                                        if(selectedContent.canModifyThisContentTextInstance(activeUser))
                                        {
                                            if(selectedContent.workflowStep() == null || (selectedContent.workflowStep() !=null && selectedContent.workflowStep().allowDocumentEditing().equals(AbstractEO.yes())))
                                            {
                                                 // Passes with no workflow step, for a super user,
                                                 // admin, support or site admin, when the channel
                                                 // does not restrict editing, or when the user holds
                                                 // the current step.
                                                 if(selectedContent.workflowStep()== null || activeUser.isSuperUserOrAdminOrSupportOrSiteAdmin() || (!selectedContent.contentChannel().restrictEditingToCurrentStepHolders() || activeUser.workflowStepsForUser().contains(selectedContent.workflowStep())))
                                                 {
                                                     
                                                     // This loads the document's XML and checks its file
                                                     // attachment; an invalid attachment is caught below
                                                     // as FAILED_INVALID_ATTACHMENT.
                                                     ContentWrapper contentWrapper = ContentWrapper.createNewContentWrapperWithContextAndCheckFileAttachment(selectedContent,this.configManager);
                                                     Document theContent = contentWrapper.document();
                                                     replacementCount = processTextChanges(contentWrapper,request,theContent);
                                                    
                                                     // Zero replacements means the find text no longer
                                                     // matches, so nothing is written and the status is
                                                     // FAILED_ON_REFIND.
                                                     if(replacementCount > 0)
                                                     {
                                                         boolean publish = false;

                                                         // Publishing happens only when the content is
                                                         // published or pending and the request bypasses
                                                         // workflow; otherwise the write leaves it
                                                         // unpublished and the status is UPDATED.
                                                         if((selectedContent.isPublished() || selectedContent.isPending()) && request.bypassWorkflow())
                                                             publish=true;

                                                         // Computed from the content's translation requests
                                                         // as they stand before writeContent runs.
                                                         NSMutableArray<Locale> translationRequestLocalesToDelete = getTranslationRequestLocalesToDelete(request,selectedContent);
                                                         
                                                         try {

                                                             // An effectivity date warning is only logged, and
                                                             // the document is then treated as written.
                                                             ContentHelper.writeContent(ec,contentWrapper,publish,null,selectedContent.locale(),false,null,mailInfo,stagingConnectionInfo,liveConnectionInfo,activeUser,repository,activeLocale,"",true,true,request.suppressNotificationToOwner(),request.suppressTranslation());
                                                         
                                                         } catch(IMEffectivityDateWarning imedw) { logger.warn(imedw); }
                                                         
                                                         // From here on, the wrapper's ContentText after the
                                                         // write is used, both for translation handling and
                                                         // for the fields saved in the finally block.
                                                         selectedContent = contentWrapper.contentText();
                                                         
                                                         if(publish) currentDoc.setReplaceStatus(ReplaceStatus.PUBLISHED);
                                                         else currentDoc.setReplaceStatus(ReplaceStatus.UPDATED);
                                                         
                                                         // currentDoc still refers to the ContentText from
                                                         // before the write during this call, because
                                                         // setContentText runs after it.
                                                         handleTranslationRequestsAfterWriteContent(ec,request,currentDoc,selectedContent,translationRequestLocalesToDelete);

                                                         currentDoc.setContentText(selectedContent);
                                                     }
                                                     else {
                                                         
                                                         currentDoc.setReplaceStatus(ReplaceStatus.FAILED_ON_REFIND);
                                                         
                                                     }
                                                 }
                                                 else currentDoc.setReplaceStatus(ReplaceStatus.FAILED_USER_CANNOT_EDIT_DOC_IN_THIS_WORKFLOW_STEP);
                                            } else currentDoc.setReplaceStatus(ReplaceStatus.FAILED_DOC_NOT_EDITABLE_IN_WORKFLOW_STEP);
                                        } else currentDoc.setReplaceStatus(ReplaceStatus.FAILED_USER_DOES_NOT_HAVE_PERMISSIONS);
                                    } else currentDoc.setReplaceStatus(ReplaceStatus.FAILED_DOC_LOCKED);
                                } else currentDoc.setReplaceStatus(ReplaceStatus.FAILED_DOC_NOT_LATEST);
                                
                            } catch(IMNotUpdateableException cvdbe){
                                
                                logger.error(cvdbe,cvdbe);
                                currentDoc.setReplaceStatus(ReplaceStatus.FAILED_DOC_LOCKED);
                                
                            } catch (IMInvalidFileAttachmentException e) {
                            	logger.error(e,e);
                            	currentDoc.setReplaceStatus(ReplaceStatus.FAILED_INVALID_ATTACHMENT);
							} catch(CVDatabaseException cvdbe){
                                
                                logger.error(cvdbe,cvdbe);
                                currentDoc.setReplaceStatus(ReplaceStatus.FAILED_SYSTEM_ERROR);
                                
                            } catch(CVXMLException cvxmle) {
                                
                                logger.error(cvxmle,cvxmle);
                                currentDoc.setReplaceStatus(ReplaceStatus.FAILED_SYSTEM_ERROR);
                                
                            } finally {

                                // Runs after success and after each caught failure.
                                // selectedContent is the written version on success and the
                                // original otherwise, so the detail records the state it ended in.
                                currentDoc.setContentChannel(selectedContent.contentChannel());
                                currentDoc.setDocStatus(selectedContent.status());
                                currentDoc.setIndexMasterIdentifiers(selectedContent.indexMasterIdentifiers());
                                currentDoc.setNumReplacements(replacementCount);
                                currentDoc.setVersion(selectedContent.version());
                                currentDoc.setWorkflowStep(selectedContent.workflowStep());
                                // One save per document means that after a stop or error, the
                                // statuses of finished documents are already committed.
                                ec.saveChanges();
                                
                            }
                        } else {
                            
                            logger.warn("while processing GSRRequest: " + request.guid() + ", document '" + currentDoc.documentID() + "' is not pending.  This suggests the request has been tampered with externally.");
                            
                        }
                        
                        // Advances for every document, including skipped and failed ones, so none
                        // is retried on restart.
                        indexOfDocumentToProcess++;
                    }
                    
                }
                
                // Completion requires the whole list to be consumed. A stop leaves the index short
                // and the replacer registered for a later restart.
                if(indexOfDocumentToProcess == documentIDs.size())
                {
                    request.setDateCompleted(new NSTimestamp());
                    request.setRequestState(RequestState.COMPLETED);
                    ec.saveChanges();
                    GSRReplaceManager.getInstance().replacerCompleted(this);
                }
                
            } catch (CVDatabaseException cvdbe) { logger.error(cvdbe,cvdbe); return; }
            finally { ec.unlock(); setWorkerRunning(false); }
            
        }
        
        /**
         * Unsynchronized, since requestID is only set in the constructor.
         */
        private String getRequestID() { return requestID; }
        
        private synchronized boolean stopReplacerRequested() { return stopReplace; }
        private synchronized void stopReplacer() { stopReplace = true; }
        private synchronized void clearStopRequest() { stopReplace = false; }
        private synchronized boolean isWorkerRunning() { return workerRunning; }
        private synchronized void setWorkerRunning(boolean running) { workerRunning = running; }
        
        /**
         * Appends to documentIDs; the statement and pooled connection are closed in the finally
         * block even if the query fails.
         */
        private void loadDocumentIDs() throws SQLException {

            Connection conn = null;
            PreparedStatement preparedStatement = null;
            
            try{
                
                conn = IMConnectionPool.getConnection();
                preparedStatement = conn.prepareStatement(sql);
                preparedStatement.setString(1, requestID);
                
                ResultSet results = preparedStatement.executeQuery();
                while(results.next()) documentIDs.add(results.getString(1));
                
            } finally { TransactionManager.closeStatementAndConnection(preparedStatement, conn); }
            
        }

    	/**
    	 * Returns the total replacements across the whole document. The text replacer is reset
    	 * first, and getReplacementCount gives a running total. Example: nodes with 2, 0 and 1
    	 * matches give totals 2, 2 and 3; only the first and third nodes are rewritten, and 3 is
    	 * returned.
    	 */
    	private int processTextChanges(ContentWrapper contentWrapper,GSRRequest request,Document theContent) throws CVXMLException {

    		int replacementCount = 0;
    		this.textReplacer.resetForNewDocument();
    		NSArray<XMLSchemaAttribute> xmlSchemaAttributes = contentWrapper.xmlSchema().schemaAttributes();
    		for(XMLSchemaAttribute xmlSchemaAttribute : xmlSchemaAttributes) {

    			// Only indexable, non-file attributes are searched; file attributes are handled
    			// separately below.
    			if(xmlSchemaAttribute.isIndexable() && !xmlSchemaAttribute.isFile())
    			{
    				NodeList contentNodes = XPathHelper.findNodesUsingExpression(xmlSchemaAttribute.xpath(), theContent);

    				for(int i=0;i<contentNodes.getLength();i++)
    				{
    					Element contentNode = (Element)contentNodes.item(i);
    					String text = DOMHelper.textForElement(contentNode);
    					// Null or empty element text is skipped without calling the replacer.
    					if(text != null && text.length() > 0)
    					{
    						int initialReplacementCount = replacementCount;
    						String replacedText = this.textReplacer.replace(text,contentWrapper.locale());
    						replacementCount = this.textReplacer.getReplacementCount();
    						// The element is rewritten only if this call raised the running total.
    						if(replacementCount > initialReplacementCount)
    							DOMHelper.setTextForElement(contentNode, replacedText);
    					}
    				}
    			}
    			if(xmlSchemaAttribute.isFile())
    			{
    				NodeList fileNodes = XPathHelper.findNodesUsingExpression(xmlSchemaAttribute.xpath(), theContent);

    				for(int j = 0; j < fileNodes.getLength(); j++)
    				{
    					String filename = DOMHelper.textForElement((Element)fileNodes.item(j));

    					// Each file attribute's file names go to the wrapper's secured or plain
    					// name list, chosen by the attribute's secured flag.
    					if(xmlSchemaAttribute.isSecuredFileResource()) contentWrapper.addToSecuredFileNameArray(filename);
    					else contentWrapper.addToFileNameArray(filename);

    				}

    			}

    		}

    		return replacementCount;

    	}

        /**
         * Returns the channel's translation request locales minus those that already have an
         * active request. The result is null when translation is suppressed, the content is not
         * the base locale, or the channel lists none. Example: channel locales {fr, de, ja} with
         * an active request for de give {fr, ja}.
         */
        private NSMutableArray<Locale> getTranslationRequestLocalesToDelete(GSRRequest request,ContentText masterDoc)
        {
            NSMutableArray<Locale> translationRequestLocalesToDelete = null;

            if(!request.suppressTranslation() && masterDoc.isBaseLocale())
            {
                NSArray<Locale> autoTransRequestLocales = masterDoc.content().contentChannel().translationRequestLocales();

                if(autoTransRequestLocales != null)
                {
                    translationRequestLocalesToDelete = autoTransRequestLocales.mutableClone();
                    NSArray<ContentLocaleRequest> activeTranslationRequests = masterDoc.content().activeLocalizedRequests();

                    if(activeTranslationRequests != null)
                    {
                        for(ContentLocaleRequest translationRequest : activeTranslationRequests)
                        {
                            // The contains check makes a locale that appears on several active
                            // requests safe to remove once.
                            if(translationRequestLocalesToDelete.contains(translationRequest.locale()))
                                translationRequestLocalesToDelete.remove(translationRequest.locale());
                        }
                    }
                }
            }

            return translationRequestLocalesToDelete;
        }

        /**
         * For a base-locale master, later details of the same content whose locale is in the list
         * and has exactly one matching active request get a GSRDocTranslationInfo that links that
         * request. When such a translation detail is processed later, the else branch deletes the
         * request and its task and can copy the requested version into the translation's based
         * version.
         */
        private void handleTranslationRequestsAfterWriteContent(EOEditingContext ec,GSRRequest request,GSRDocDetail currentDoc,ContentText newContentText,NSMutableArray<Locale> translationRequestLocalesToDelete)
        {
            if(!request.suppressTranslation())
            {
                //If content is masterDoc then delete ContentLocaleRequests and Tasks for non-updated translations for doc in request
                if(newContentText.isBaseLocale())
                {
                    if(translationRequestLocalesToDelete != null && translationRequestLocalesToDelete.size() > 0)
                    {
                        NSArray<ContentLocaleRequest> activeTranslationRequestsImutable = newContentText.content().activeLocalizedRequests();

                        if(activeTranslationRequestsImutable != null)
                        {
                            NSMutableArray<ContentLocaleRequest> activeTranslationRequests = activeTranslationRequestsImutable.mutableClone();
                            // Narrows the active requests to those whose locale is in
                            // translationRequestLocalesToDelete.
                            EOQualifier.filterArrayWithQualifier(activeTranslationRequests, AbstractEO.orQualifierForKeyAndArray("locale", translationRequestLocalesToDelete));

                            // Scans only the details after the current one, relying on the query's
                            // DOCUMENTID ordering to keep the same document's details together.
                            for(int nextTranslationIndex = (indexOfDocumentToProcess + 1);nextTranslationIndex < documentIDs.size();nextTranslationIndex++)
                            {
                                try {
                                    GSRDocDetail nextTranslationDoc = (GSRDocDetail)AbstractEO.objectForID(ec,GSRDocDetail.eoEntityName(),documentIDs.get(nextTranslationIndex));

                                    // The first later detail that belongs to different content
                                    // ends the scan; a detail that cannot be loaded is skipped.
                                    if(nextTranslationDoc.contentText().content().equals(newContentText.content()))
                                    {
                                        if(translationRequestLocalesToDelete.contains(nextTranslationDoc.locale()))
                                        {
                                            NSArray<ContentLocaleRequest> translationRequest = EOQualifier.filteredArrayWithQualifier(activeTranslationRequests,AbstractEO.equalsQualifier("locale",nextTranslationDoc.locale()));

                                            // Zero or several matching requests leave the detail
                                            // without translation info.
                                            if(translationRequest != null && translationRequest.size() == 1)
                                            {
                                                //If version matches base version then this is the most recently modified doc in the request.
                                                GSRDocTranslationInfo translationInfo = new GSRDocTranslationInfo();
                                                ec.insertObject(translationInfo);
                                                nextTranslationDoc.setGsrDocTranslationInfo(translationInfo);
                                                translationInfo.setContentLocaleRequest(translationRequest.lastObject());

                                                // Compares against currentDoc's ContentText as it
                                                // was before the write, because the detail is only
                                                // re-pointed after this method returns.
                                                if(nextTranslationDoc.contentText().basedMajorVersion().equals(currentDoc.contentText().majorVersion()) && nextTranslationDoc.contentText().basedMinorVersion().equals(currentDoc.contentText().minorVersion()))
                                                    translationInfo.setBasedOnVersionInRequest(true);
                                            }
                                        }
                                    }
                                    else return;
                                } catch(CVDatabaseException cvdbe) {
                                    //do nothing
                                }
                            }
                        }
                    }
                }
                else //Else if content is Locale Version and active request exists for this locale then delete ContentLocaleRequest and Task
                {
                    GSRDocTranslationInfo translationInfo = currentDoc.gsrDocTranslationInfo();

                    if(translationInfo != null && translationInfo.contentLocaleRequest() != null)
                    {
                        ContentLocaleRequest translationRequest = translationInfo.contentLocaleRequest();
                        // Removes both the translation task and its locale request for this
                        // translated detail.
                        TranslationTask.deleteTaskAndContentLocaleRequest(ec, translationRequest);

                        if(translationInfo.basedOnVersionInRequest())
                        {
                            // Only when flagged at master time does the new version take the
                            // request's major and minor numbers as its based version.
                            newContentText.setBasedMajorVersion(translationRequest.requestMajorVersion());
                            newContentText.setBasedMinorVersion(translationRequest.requestMinorVersion());
                        }

                        // Detached before the deletion attempt, so the detail no longer refers to
                        // the info even if the deletion fails and is only logged.
                        currentDoc.setGsrDocTranslationInfo(null);

                        try {

                            translationInfo.prepareForDeletion();
                            ec.deleteObject(translationInfo);

                        } catch(CVException cve) {

                            logger.error("Unable to delete GsrDocTranslationInfo: " + translationInfo.guid() + ": " + cve,cve);

                        }
                    }
                }
            }
        }
    }
    
}
