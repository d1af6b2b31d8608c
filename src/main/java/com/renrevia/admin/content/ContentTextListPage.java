package com.renrevia.admin.content;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.foundation.utilities.Application;
import com.renrevia.model.ContentText;
import com.renrevia.model.ContentTextPub;
import com.renrevia.model.EOFactory;
import com.renrevia.model.GSRSearchResult;
import com.renrevia.model.IContentText;
import com.renrevia.services.application.TokenScanner;
import com.renrevia.services.wrappers.ContentWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

import java.util.List;

/**
 * A page which extends AdminHoverListPage, used for the display of
 * {@link ContentText}
 *
 *
 */
public class ContentTextListPage extends AdminHoverListPage {

    /**
     * List used to hold the found ContentText objects
     */
    protected ContentTextList contentTextList = null;

	 //flag indicating whether multiple or single contents are being viewed, default to multiple,
	 private boolean batchMode = true;

	 //number of items the page will have space to display per page display
	 private int itemsToDisplayPerPage = ContentTextList.DEFAULT_PAGE_SIZE;

	 private static final String GIF_MASTER_DOC = "master_doc.gif";
	 private static final String GIF_TRANSLATED_DOC = "translated_doc.gif";


	 /**
	  * Splits form values such as VIEW_CONTENT-3. The enum names use underscores, so splitting
	  * leaves the action name whole.
	  */
	 protected static final String WEB_ACTION_DELIMITER =  "-";

	 /**
	  * These names are written into the page scripts and read back with valueOf in processForm.
	  * Renaming a constant changes the submitted value.
	  */
	 private static enum WebAction {
		 SORT_BY_CHANNEL,
		 SORT_BY_DOC_ID,
		 SORT_BY_LOCALE,
		 SORT_BY_WORKFLOW,
		 VIEW_CONTENT;
	 }
	/**
	* @param context
	*/
	public ContentTextListPage(WOContext context) {
		 super(context);
	}

	public void init(List<String> searchResults) {
		contentTextList = new ContentTextList(searchResults);
		// The page size is applied only on this path. The database-backed init below keeps the
		// list's own page size.
		contentTextList.setPageSize(itemsToDisplayPerPage);
		contentTextList.setEditingContext(EOFactory.actionEditingContext());
	}
	
	/**
	 * This list is paged from the database, so the sort actions in processForm work on it.
	 */
	public void init(ContentTextList contentTextList){
		this.contentTextList = contentTextList;
		this.contentTextList.setEditingContext(EOFactory.actionEditingContext());
	}
	
	/** How many times have we locked the EC */
	private int lockCount = 0;

	/**
	 * Each awake takes one lock on the list's editing context, and lockCount records it so sleep
	 * releases only locks actually taken. When there is no list yet, no lock is taken and sleep
	 * skips the unlock.
	 */
	public void awake() {
		super.awake();

	    //Lock the editing context of the list while the page is awake;
	    //the lock is released again in sleep().
	    if ( contentTextList != null ) {
	        contentTextList.lockEC();
	        synchronized (this) {
	            ++lockCount;
	        }
	    }
	}

	@Override
	public void sleep() {
	    // The finally makes super.sleep run even if the unlock throws.
	    try {
	        // Release the lock
	        if ( lockCount > 0 ) {
	            contentTextList.unlockEC();
	            synchronized (this) {
	                --lockCount;
	            }
	        }
	    }
	    finally {
	        super.sleep();
	    }
	}

	 /**
	  * return the count of members in the list
	  *
	  * @return size of the List
	  *
	  */
	 public int count() {
	     // Reports 0 before init has supplied a list.
	     int count = 0;
	     if (contentTextList != null) {
	          count = contentTextList.count();
	     }
	     return count;
	 }

	 public String getContentTextCountDisplay() {
			return super.getLocalizedResourceWithReplacementText("SITE_WIDE_BATCH_DOCS_FOUND", count());
		}


	 /**
	  * gets the tokenized findable identifiers for display on the findable list pages
	  *
	  * @return the display version of the findable identifiers
	  * @throws CVDatabaseException
	  */
	 public String getIndexMasterIdentifiers() throws CVDatabaseException {
	     TokenScanner tokenScanner = getNonFormattingTokenScanner();
	     return tokenScanner.scanForTokens(pageItem().indexMasterIdentifiers());
	 }

		/**
		 * get the status for the findable
		 *
		 * @return status for the findable
		 */
		public String status() throws CVDatabaseException {
	      ContentStatus contentStatus = new ContentStatus(cvSession().activeLocale().localeCode());
	      String localizedStatus = contentStatus.getLocalizedStatusAndVersion(pageItem());
	      return localizedStatus;
		}

		/**
		 * Returns the content channel name for a findable
		 *
		 * @return the findable's channel name
		 */
		public String contentChannelName() throws CVDatabaseException {
		  return pageItem().contentChannel().name(activeLocale());
		}
		public String wrapperComponent() {
			String wrapper = "ContentPageWrapper";
			if (isBatchMode()) {
				wrapper = "EditPageWrapper";
			}
			return wrapper;
		}


		 //the checkbox will be checked if the item is currently persisted in the DB
		 public boolean isItemChecked() throws CVDatabaseException {
			 // The checkbox state comes from the persisted selection in the database, so it holds
			 // across pages and sorts.
			 return GSRSearchResult.isSelected(((Application)application()).getInstanceNumber(), session().sessionID(), pageItem().guid());
		 }
		 public void setItemChecked(boolean newItemChecked) throws CVDatabaseException {
			 // Checking first means a repeated submission of the same state neither persists nor
			 // removes the selection twice.
			 if (newItemChecked) {
				 //persist new item selection
				 if (!GSRSearchResult.isSelected(((Application)application()).getInstanceNumber(), session().sessionID(), pageItem().guid())) {
					 //persist the new selection
					 GSRSearchResult.persistSelection(((Application)application()).getInstanceNumber(), session().sessionID(), pageItem().guid());
				 }
			 } else {
				 //unpersist newly deselected item
				 if (GSRSearchResult.isSelected(((Application)application()).getInstanceNumber(), session().sessionID(), pageItem().guid())) {
					 //remove the persisted selection
					 GSRSearchResult.unpersistSelection(((Application)application()).getInstanceNumber(), session().sessionID(), pageItem().guid());
				 }
			 }
		 }

		 //keep the checkbox enabled since selected items will be persisted to the db and available for an editing session
		 //across multiple pages of results
		 public boolean disableCheckBox() {
		     return false;
		 }

	 public String selectAllBatchesText() {
		 StringBuilder text = new StringBuilder();
		 text.append(getLocalizedResource("SITE_WIDE_CHECK_ALL"));
		 text.append(" ");
		 text.append(count());
		 text.append(" ");
		 text.append(getLocalizedResource("SITE_WIDE_DOCUMENTS"));
		 return text.toString();
	 }

		public String unselectAllBatchesText() {
			 StringBuilder text = new StringBuilder();
			 text.append(getLocalizedResource("SITE_WIDE_UNCHECK_ALL"));
			 text.append(" ");
			 text.append(count());
			 text.append(" ");
			 text.append(getLocalizedResource("SITE_WIDE_DOCUMENTS"));
			 return text.toString();
		 }

		public boolean showAllBatchesSelectionButtons() {
			// The select and deselect-all buttons appear only when the results span more than one
			// page.
			return (contentTextList != null) && contentTextList.getPageCount() > 1;
		}

		  /**
		   * On success this returns null, which in WebObjects redisplays the current page. Only a
		   * database error leads to the error page.
		   */
		  public WOComponent selectAllForEveryBatch() {
			  WOComponent nextPage = null;
				try {
				GSRSearchResult.persistAllForInstanceAndSession(((Application)application()).getInstanceNumber(), session().sessionID());
				} catch (CVDatabaseException e) {
					logger.error(e,e);
					nextPage = detailedErrorPage(gsrFindPage(), super.getLocalizedResource("CONTENTTEXTLIST_SELECTALL_ERROR_RETURN_LINK"),
							super.getLocalizedResource("CONTENTTEXTLIST_SELECTALL_ERROR_TITLE"),
							super.getLocalizedResource("CONTENTTEXTLIST_SELECTALL_ERROR"));
				}

				return nextPage;
		  }

		  public WOComponent deselectAllForEveryBatch() {
			WOComponent nextPage = null;
			try {
				GSRSearchResult.unpersistAllForInstanceAndSession(((Application)application()).getInstanceNumber(), session().sessionID());
			} catch (CVDatabaseException e) {
			        logger.error(e,e);
				nextPage = detailedErrorPage(gsrFindPage(),
									super.getLocalizedResource("CONTENTTEXTLIST_DESELECTALL_ERROR_RETURN_LINK"),
									super.getLocalizedResource("CONTENTTEXTLIST_DESELECTALL_ERROR_TITLE"),
									super.getLocalizedResource("CONTENTTEXTLIST_DESELECTALL_ERROR"));
			}

			return nextPage;
		  }

			protected GSRFind gsrFindPage() {
				GSRFind gsrFind = pageWithName(GSRFind.class);
				return gsrFind;
			}

		 public String viewContentHref() {
		    // Appends the row index after the delimiter, for example VIEW_CONTENT-3. processForm
		    // splits it back out.
		    return "javascript:SubmitForm('" + WebAction.VIEW_CONTENT + WEB_ACTION_DELIMITER
		    										+ index + "');";
		  }

		 /**
		  * A database error is logged, and this page is returned in place of the review page. A publication
		  * item shows the latest content text for its own locale.
		  */
		 public WOComponent viewContent(int index) {
		    ContentReview nextPage = pageWithName(ContentReview.class);
		    ContentWrapper contentWrapper = new ContentWrapper();
		    try {
		      IContentText selected = contentTextList.pageItem(index);
		      if(selected instanceof ContentText) {
				  	ContentText content = (ContentText)selected;
				  	contentWrapper.setContentText(content);
				  } else if (selected instanceof ContentTextPub) {
					  ContentTextPub pub = (ContentTextPub)selected;
					  ContentText contentText = pub.latestContentTextForLocale(pub.locale());
					  contentWrapper.setContentText(contentText);
				  }
		      nextPage.useWrapper(contentWrapper);
		      nextPage.setRetPage(this);
		      nextPage.doScan();
		    }
		    catch (CVDatabaseException e) {
		      logger.error("Error viewing content for page",e);
		      return this;
		    }
		    return nextPage;
		  }

		 public String imageForBaseLocale() {
		   return GIF_MASTER_DOC;
		  }

		  public String imageForTranslation() {
		    return GIF_TRANSLATED_DOC;
		  }

		  public String titleForBaseLocale() {
		    StringBuffer sb = new java.lang.StringBuffer();
		    sb.append("title = \"");
		    sb.append(cvSession().getLocalizedResource("CONTENTSEARCHRESULTS_MASTER_DOC_LEGEND"));
		    sb.append("\"");
		    return sb.toString();
		  }

		  public String titleForTranslation() {
		    StringBuffer sb = new java.lang.StringBuffer();
		    sb.append("title = \"");
		    sb.append(cvSession().getLocalizedResource("CONTENTSEARCHRESULTS_TRANSLATE_DOC_LEGEND"));
		    sb.append("\"");
		    return sb.toString();
		  }

		  public String sortByChannelHREF() {
			    return "javascript:SubmitForm('" + WebAction.SORT_BY_CHANNEL.toString()	+ "');";
			  }

			  public String sortByDocumentIdHREF() {
				    return "javascript:SubmitForm('" + WebAction.SORT_BY_DOC_ID.toString() + "');";
				  }

			  public String sortByLocaleHREF() {
			    return "javascript:SubmitForm('" + WebAction.SORT_BY_LOCALE.toString() + "');";
			  }

			  public String sortByWorkflowHREF() {
				    return "javascript:SubmitForm('" + WebAction.SORT_BY_WORKFLOW.toString() + "');";
				  }


		public int getContentsToDisplayPerPage() {
			return itemsToDisplayPerPage;
		}

		public void setContentsToDisplayPerPage(int contentsToDisplayPerPage) {
			this.itemsToDisplayPerPage = contentsToDisplayPerPage;
		}


		public boolean isBatchMode() {
			return batchMode;
		}

		public void setBatchMode(boolean batchMode) {
			this.batchMode = batchMode;
		}

		 /** the current item in the list iteration (used by webobjects) */
		public IContentText pageItem() throws CVDatabaseException {
		    return contentTextList.pageItem(index);
		}

		/**
		 * sets the current item in the list iteration (used by webobjects)
		 *
		 * @param contentText updated item
		 */
		public void setPageItem(IContentText contentText) {
		}

		public List<IContentText> pageData() throws CVDatabaseException {
			return contentTextList.pageData();
		}



		/**
		  * Processes the actionChoice from the form submission.
		  *
		  * @param actionChoice
		  */
		  public WOComponent processForm(String actionChoice) {
		    WOComponent nextPage = this;
		    // A null actionChoice throws here. An unknown action name makes valueOf throw
		    // IllegalArgumentException, which is not caught.
		    String[] actionChoiceParts = actionChoice.split(WEB_ACTION_DELIMITER);
		    WebAction action = WebAction.valueOf(actionChoiceParts[0]);
		    switch (action) {
		      case SORT_BY_CHANNEL:
				    	  // The sort failure is swallowed after fetch has already changed the
				    	  // stored sort, order and page. The list keeps its old source.
				    	  try {
							contentTextList.sortByChannel();
				    	} catch (CVException e) {
							//ignored
						}
		        break;

		      case SORT_BY_DOC_ID:
		    	  try {
					contentTextList.sortByDocumentId();
		    	  } catch (CVException e) {
		    		//ignored
					}
		        break;

		      case SORT_BY_LOCALE:
		    	  try {
					contentTextList.sortByLocale();
		    	  } catch (CVException e) {
		    		//ignored
					}
		        break;

		      case SORT_BY_WORKFLOW:
		    	  try {
					contentTextList.sortByWorkflow();
		    	  } catch (CVException e) {
		    		//ignored
					}
		        break;

		      case VIEW_CONTENT:
		        // Attempt to get the content index from the process action choice string.
		    	  try {
					// A value without an index part raises ArrayIndexOutOfBoundsException, which
					// is logged. Both caught cases leave this page in place.
					int indexToView = Integer.parseInt(actionChoiceParts[1]);
					nextPage = viewContent(indexToView);
		    	  } catch (NumberFormatException nfe) {
					logger.error("Unable to parse index to view from \"" + actionChoice + "\" : " + nfe,nfe);
		    	  } catch (ArrayIndexOutOfBoundsException iaoobe) {
					logger.error("Missing index to view from \"" + actionChoice + "\" : " + iaoobe,iaoobe);
		    	  }

		    	break;
		    }

		    return (nextPage);
		  }

		public String workflowStepName() throws CVDatabaseException {
			// Items with no workflow step show null rather than a name.
			return pageItem().workflowStep() == null? null : pageItem().workflowStep().name(activeLocale());
		}

}
