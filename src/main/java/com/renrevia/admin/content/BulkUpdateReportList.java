/*
 * Admin list page of the active site's bulk update requests, which lets a user open a request's
 * summary, queue it, cancel it or delete it. The list is fetched lazily and cached in the
 * inherited list field, and only deletable requests can be selected. Deletion goes through an
 * inner DeleteAction subclass that initializeForRendering creates, so that method must run before
 * confirmDeletion or deleteAction. processForm turns a submitted action name into the next page,
 * and the content wrapper given to useWrapper is passed on to every page this one creates. start
 * and cancel change the request state in the default editing context and save it, returning null
 * so the current page is shown again.
 */
package com.renrevia.admin.content;

import com.renrevia.admin.application.AdminSelectableListPage;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.model.BulkUpdateDocDetail;
import com.renrevia.model.BulkUpdateRequest;
import com.renrevia.services.batchjobs.BulkUpdateAction;
import com.renrevia.services.batchjobs.bulkupdate.BulkUpdateHelper;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.content.bulkchangeparameters.IActiveLocaleParameter;
import com.renrevia.services.content.bulkchangeparameters.IBulkChangeParameters;
import com.renrevia.services.content.bulkchangeparameters.IMultipleSelectedLocalesParameters;
import com.renrevia.services.wrappers.ContentWrapper;
import com.renrevia.services.wrappers.EOBaseWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;

import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class BulkUpdateReportList 
extends AdminSelectableListPage<BulkUpdateRequest> 
implements INavigationForm ,IDeletableContentContainer

	{
	    private static final long serialVersionUID = 1L;
		private static Logger logger = Logger.getLogger(BulkUpdateReportList.class);
		
		/**
		 * Null until initializeForRendering runs; confirmDeletion and deleteAction rely on it
		 * being set.
		 */
		private AdminSelectableListPage<BulkUpdateRequest>.DeleteAction deleter = null;
		/**
		 * Only set by useWrapper, and handed to the search results, summary and new list pages.
		 */
		private ContentWrapper contentWrapper = null;
	    
		public BulkUpdateReportList(WOContext context) {
	        super(context);
	    }
		
		/* (non-Javadoc)
	     * @see com.renrevia.admin.application.AdminSelectableListPage#initializeForRendering()
	     */
	    @Override
	    public void initializeForRendering()
	    {
	        super.initializeForRendering();
	        
	        // A fresh delete action is created each time the page is prepared for rendering.
	        this.deleter = new MyDeleteAction();
	    }

	    public void useWrapper(EOBaseWrapper wrapperToUse)
	    {
	    	// Any other wrapper type is ignored and the wrapper held so far is kept.
	    	if (wrapperToUse instanceof ContentWrapper)
	    		contentWrapper = (ContentWrapper) wrapperToUse;
	    }
	    
	    @Override
		protected NSArray<BulkUpdateRequest> fetchList()
	    {
			// The fetched list is cached; if loading fails the error is only logged, list stays
			// null, and the next call tries again.
			if (this.list == null)
			{
				try {
						this.list = BulkUpdateRequest.requestsForSite(defaultEditingContext(), activeSite());
					} catch (Exception e) {
						logger.error("Cannot load BulkUpdateRequest(s) from database for " + activeSite().referenceKey(),e);
					}
			}
			return list;
		}
	    
	    @Override
		public boolean isSelectable(BulkUpdateRequest t)
	    {
			// A request can be selected, and so deleted, only when it reports itself deletable.
			return t.isDeletable();
		}
	    
	    @Override
		protected String toString(BulkUpdateRequest t)
	    {
	        if (t == null)
	            return null;
	        
	        StringBuilder sb = new StringBuilder();
	        	// The item's label is the localized name of its request type.
	        	sb.append(getLocalizedResource(BulkUpdateAction.getEnum(t.requestTypeNum().intValue()).getLocalizedResourceKey()));
	        
	        return sb.toString();
	    }

	    public String pageTitle()
	    {
	        return  "BULKUPDATE_REPORT_LIST_PAGE_TITLE";
	    }
	    
	    public String sectionTitle()
	    {
	        // The heading includes how many requests the list holds.
	        return super.sectionHeadingTitleWithCount("SITE_WIDE_REPORTS_FOUND", super.getList());
	    }
	    
	    public String wrapperComponent()
	    {
	        return "EditPageWrapper";
	    }
	    
	    public String requestStateResource() {
			return this.getItem().requestState().getLocalizedResourceKey();
		}
		
		public String requestTypeResource() {
			return BulkUpdateAction.getEnum(this.getItem().requestTypeNum().intValue()).getLocalizedResourceKey();
		}
		
		public String startText() {
			return "SITE_WIDE_START_LABEL";
		}
		
		public String stopText() {
			return "SITE_WIDE_STOP_LABEL";
		}
		
		public String cancelText() {
			return "SITE_WIDE_CANCEL_LABEL";
		}

		public String exceptionsLabel()
		{
			// Stays empty unless the request has a summary that records at least one error.
			String result = "";

			 
			if(getItem() !=null)
			{
				BulkUpdateRequest.BulkUpdateSummary bulkUpdateSummary = getItem().getBulkUpdateSummary();
				if(bulkUpdateSummary != null)
				{
					Integer numErrors = bulkUpdateSummary.getNumErrors();
					if(numErrors != null && numErrors.intValue() > 0 )
					{
						result = getLocalizedResource("BULKUPDATE_WITH_EXCEPTIONS");
					}
					
				}
			}
			 
			
			return result;
		}
		
		public String timeToComplete() {
			return this.getItem().calculateTotalTime();
		}
		
		public int exceptionCount() {
	
			// Computed from processing stats on every call instead of from the stored summary.
			return BulkUpdateDocDetail.getProcessingStats(this.defaultEditingContext(), this.getItem()).getDocumentsFailed();
		}
		
		public WOComponent  viewBulkUpdateReportReport() {
			return summaryPage();
		}
		
		/**
		 * For any type but publish the count is numUpdated plus column 0 of each locale row:
		 * numUpdated 5 with rows {2} and {3} gives 10. For publish, numUpdated is replaced by live
		 * plus pending plus expired, and columns 0 to 2 of each row are added: live 4, pending 1,
		 * expired 0 with rows {1,2,0} and {0,0,3} gives 5 + 3 + 3 = 11.
		 */
		public int totalUpdatedCount()
		{
			// Assumes the request has a summary and a non-null updated count.
			int count = this.getItem().getBulkUpdateSummary().getNumUpdated();
			
			Integer locCounters[][] = this.getItem().getBulkUpdateSummary().getLocaleCounters();
			
			// Without locale counters only the summary's updated count is returned, publish
			// requests included.
			if(locCounters != null)
			{
				// publish requests also count the live, pending and expired columns per locale
					if (!BulkUpdateAction.getEnum(this.getItem().requestTypeNum().intValue()).equals(BulkUpdateAction.PUBLISH))
					{
						for (int i = 0; i < locCounters.length; i++) 
						{
							count += locCounters[i][0].intValue();
						}
					}
					else
					{
						count = this.getItem().getBulkUpdateSummary().getNumPublishedLive();
						count += this.getItem().getBulkUpdateSummary().getNumPublishedPending().intValue();
						count += this.getItem().getBulkUpdateSummary().getNumPublishedExpired().intValue();
						for (int i = 0; i < locCounters.length; i++) 
						{
							count += locCounters[i][0].intValue();
							count += locCounters[i][1].intValue();
							count += locCounters[i][2].intValue();
						}
					}

			}
			
			return count;
		}

		/**
		 * The named actions are matched after trimming and without regard to case, while the index
		 * prefix match is case-sensitive; any other or null choice returns null.
		 */
		public WOComponent processForm(String actionChoice)
		{
			WOComponent nextPage = null;

			if (actionChoice != null) {

				if (actionChoice.trim().equalsIgnoreCase("cancelAction")) {
					nextPage = cancelAction();
				} 
				else if (actionChoice.trim().equalsIgnoreCase("confirmDeletion")) {
				nextPage = confirmDeletion();
				}
				else if (actionChoice.trim().equalsIgnoreCase("cvdisplaybatchsubmitnext")) {
					nextPage = nextAction();
				}
				else if (actionChoice.trim().toUpperCase().equalsIgnoreCase("cvdisplaybatchsubmitprev"))
				{
					nextPage =  prevAction();
				}
				else if (actionChoice.trim().startsWith("cvdisplaybatchindex")) 
				{
					// the value is  attached to the action name with a +
					//example cvdisplaybatchindex+1  cvdisplaybatchindex+2 etc.
					StringTokenizer st = new StringTokenizer(actionChoice,"+");
					
					st.nextToken(); // should be cvdisplaybatchindex
					// With nothing after the plus this throws NoSuchElementException, and a
					// non-numeric index makes parseInt throw NumberFormatException.
					String index = st.nextToken();
					if(index != null) {
						int indexToUse = Integer.parseInt(index);
						nextPage = goToIndex(indexToUse);
					}
				}
			}
			return nextPage;
		}

	   public WOComponent confirmDeletion()
	    {
	        WOComponent nextPage = this.deleter.confirmDeletion();
	        
	        return nextPage;
	    }
	    
	   public WOComponent cancelAction()
	   {
		   // Returns to content search results with the same wrapper and re-applies the document
		   // filter there.
		   ContentSearchResults returnPage = pageWithName(ContentSearchResults.class);
		   returnPage.useWrapper(this.contentWrapper);
		   returnPage = (ContentSearchResults) returnPage.applyDocumentFilter();
		   return returnPage;
	   }
	   
	   public WOComponent deleteAction()
	    {
	        return deleter.deleteAction();
	    }
	    
	    @Override
		protected WOComponent newThisPage()
	    {
	    	// The new page gets the same wrapper and is initialized at once so its deleter exists
	    	// before any action runs.
	    	BulkUpdateReportList nextPage = pageWithName(BulkUpdateReportList.class);
	        nextPage.useWrapper(this.contentWrapper);
	        nextPage.initializeForRendering();
	        
	        return nextPage;
	    }
	    
	    
	    public class MyDeleteAction extends AdminSelectableListPage<BulkUpdateRequest>.DeleteAction
	    {
	    	
	    	 @Override
	 		public String confirmDeletionMessage(int countToBeDeleted)
	 	    {
	 	        StringBuilder sb = new StringBuilder();
	 	       String recordsLabel;
	 	     // Picks the singular or plural label, so a count of 1 reads as the about-to-delete
	 	     // text, "1", the singular report label, then the confirmation text.
	 	     if(countToBeDeleted == 1)
	 	     {
	 	    	recordsLabel = getLocalizedResource("SITE_WIDE_REPORT_LOWERSCASE_LABEL");
	 	     }
	 	     else
	 	     {
	 	    	recordsLabel = getLocalizedResource("SITE_WIDE_REPORTS_LOWERSCASE_LABEL");
	 	     }
	 	        
	 	       
	 	        
	 	        sb.append(getLocalizedResource("SITE_WIDE_ABOUT_TO_PERMANENTLY_DELETE")).append(" ");
	 	        sb.append(countToBeDeleted).append(" ");
	 	        sb.append(recordsLabel).append(". ");
	 	        sb.append(getLocalizedResource("DELETECONFIRMATIONPAGE_CONTENT"));
	 	        
	 	        return sb.toString(); 
	 	    }
		    
		    @Override
			protected void generateToBeDeletedList(StringBuilder sb)
		    {
		        // Adds nothing to the builder, so this page contributes no per-item listing.
		        return;
		    }
		    
		    @Override
			public String deleteErrorBackText()
		    {
		        return "BULKUPDATE_REPORT_LIST_PAGE_BACK_MESSAGE";
		    }
		    
		    @Override
			public String deleteErrorTitle()
		    {
		        return "BULKUPDATE_REPORT_LIST_PAGE_DELETE_ERROR_MESSAGE";
		    }

	    	
	    }
	    
	    // actions....


	    
	    public WOComponent start() {
	    	
	    	BulkUpdateRequest request = this.getItem();
	    	
	    	// Queue the Request only if it can be started
	    	if (request.isStartable()) {
	    		// A request that is not startable is left unchanged and nothing is saved; save
	    		// failures here are not caught.
	    		request.setRequestState(BulkUpdateRequest.RequestState.QUEUED);
	    		
                defaultEditingContext().saveChanges();
	    	}
	    		
	    	return null;
	    }
	    
	      public WOComponent cancel() {
	    	  	BulkUpdateRequest request = this.getItem();
		    	
		    	// Cancel the Request and its still pending doc details
		    	if (request.isCancelable())
		    	{
		    		// Only details still PENDING are marked CANCELLED; details in any other status
		    		// keep it.
		    		request.setRequestState(BulkUpdateRequest.RequestState.CANCELLED);
		    			
		    			NSArray<BulkUpdateDocDetail> docDetails = request.docDetails();
		    			if (docDetails != null && docDetails.size() > 0)
		    			{	
							for (BulkUpdateDocDetail docDetail : docDetails)
				    		{
				    			if(docDetail.updateStatus() == BulkUpdateDocDetail.UpdateStatus.PENDING)
				    			{
				    				docDetail.setUpdateStatus(BulkUpdateDocDetail.UpdateStatus.CANCELLED);
				    			}
				    		}
											    			
		    			}
	    			
		    			try
		    			{
		    				// On a failed save every unsaved change in the editing context is
		    				// reverted and the error is logged, so the request and its details
		    				// keep their stored states.
		    				defaultEditingContext().saveChanges();
		    			}
                        catch (Exception e)
                        {
                            defaultEditingContext().revert();
                            logger.error(e,e);
                        }
		    			
		    	}
		    	
		    	return null;
	    	}
	        
	       
	    
	    	
	      public WOComponent summaryPage()
	  	  {
	    	  BatchUpdateSummary nextPage = pageWithName(BatchUpdateSummary.class);
	    	  
	    	  // The parameters may implement both locale interfaces, in which case both the locale
	    	  // list and the single locale are set.
	    	  IBulkChangeParameters parameters = BulkUpdateHelper.getParametersForRequest(this.getItem());
	    	  
	    	  if (parameters instanceof IMultipleSelectedLocalesParameters)
	    	  {
	    		  NSArray<String> localeIDs = ((IMultipleSelectedLocalesParameters) parameters).getLocaleIDs();
	    		  
	    		  nextPage.setSelectedLocales(localeIDs);
	    		  
	    	  }
	    	  
	    	  if(parameters instanceof IActiveLocaleParameter)
	    	  {
	    		  String localeID = ((IActiveLocaleParameter)parameters).activeLocaleID(); 
	    		  nextPage.setSelectedLocale(localeID);
	    	  }
	    	  
	    	  
	    	  
	    	  nextPage.setActionPerformed(BulkUpdateAction.getEnum(this.getItem().requestTypeNum().intValue()));
			  BulkUpdateRequest.BulkUpdateSummary bulkUpdateSummary = getItem().getBulkUpdateSummary();
			  nextPage.setRequestGUID(getItem().guid());
			  nextPage.setLocaleCounters(bulkUpdateSummary.getLocaleCounters());
	  		  nextPage.setDeletedContentTextIDs(bulkUpdateSummary.getDeletedContentTextIDs());
	  		  // These counts are converted with toString, so the summary must hold non-null error,
	  		  // updated and skip counts.
	  		  nextPage.numOfErrors = bulkUpdateSummary.getNumErrors().toString();
	  		  nextPage.numOfItemsUpdated = bulkUpdateSummary.getNumUpdated().toString() ;
	  		  nextPage.numOfSkips = bulkUpdateSummary.getNumSkips().toString();
	  		  nextPage.setNumOfPublishedLive(bulkUpdateSummary.getNumPublishedLive());
	  		  nextPage.setNumOfPublishedPending(bulkUpdateSummary.getNumPublishedPending());
	  		  nextPage.setNumOfPublishedExpired(bulkUpdateSummary.getNumPublishedExpired());
	  		  nextPage.useWrapper(contentWrapper);
	  		
	  	   	return nextPage;
	  	  }

	      /**
	       * @return the deleter
	       */
	      public AdminSelectableListPage<BulkUpdateRequest>.DeleteAction getDeleter() {
	          return deleter;
	      }

	      /**
	       * @param deleter the deleter to set
	       */
	      public void setDeleter(AdminSelectableListPage<BulkUpdateRequest>.DeleteAction deleter) {
	          this.deleter = deleter;
	      }
	      
	      public boolean canUserCancelJob()
	      {
	    	  // Whether the cancel control is offered depends only on the user's content batch
	    	  // privilege.
	    	  return activeUser().hasPrivilegeForManagingContentBatch();
	      }
}
