/*
 * A tree-line component for one schema attribute node: it opens the edit page for the node or for
 * a new simple or complex child, moves the node up or down in sort order, and runs a two-step
 * delete through a confirmation page. Each action that returns to the tree rebuilds a fresh
 * SchemaAttributeList through listPage. Deletion depends on call order: confirmDeletion must run
 * first, because it stores the parent node and wrapper that deleteAction later uses, and it hands
 * this component to the confirmation page as the deletable container. When saving fails, the error
 * is logged and the shared editing context is reverted so the failed changes are discarded.
 */
package com.renrevia.admin.design;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVSystemException;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.CVGenericTreeLine;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.components.Message;
import com.renrevia.services.wrappers.SchemaAttributeWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class SchemaAttributeTreeLine extends CVGenericTreeLine implements IDeletableContentContainer {
  

	/**
	 * Every action dereferences nodeData, so it must be set before any of them runs.
	 */
	public SchemaAttributeTreeNodeData nodeData = null;
	/**
	 * Filled by confirmDeletion and consumed by deleteAction; stays null until confirmation has
	 * been requested.
	 */
	private SchemaAttributeWrapper attributeWrapperToDelete = null;
	private SchemaAttributeTreeNodeData parentNodeToReorder = null;
	
	public SchemaAttributeTreeLine(WOContext context) {
		super(context);
	}
	
	public SchemaAttributeWrapper wrapperToUse() {
		return nodeData.schemaAttributeWrapperForNode();
	}
	
	public SchemaAttributeWrapper rootWrapperToUse() {
		return nodeData.rootAttributeWrapper();
	}
	
	
	public WOComponent editAction() {
		SchemaAttributeEdit nextPage = (SchemaAttributeEdit) pageWithName("SchemaAttributeEdit");
		nextPage.useWrapperWithRoot(rootWrapperToUse(), wrapperToUse());
		if (nodeData.channelWrapper() != null) {
			nextPage.useChannelWrapper(nodeData.channelWrapper());
		}
		return nextPage;
	}
	
	
	public WOComponent addSimpleTypeAction() {
		return goToEditPage(true);
	}
	
	
	public WOComponent addComplexTypeAction() {
		return goToEditPage(false);
	}
	
	
	
	/**
	 * Builds an unsaved wrapper for a new child of this node: the current node becomes its parent
	 * wrapper. Complex types get allowsMultiple true and indexable false, while simple types keep
	 * the wrapper's defaults.
	 */
	private WOComponent goToEditPage(boolean editingSimpleAttribute) {
		SchemaAttributeEdit nextPage = (SchemaAttributeEdit) pageWithName("SchemaAttributeEdit");
		SchemaAttributeWrapper wrapperToAdd = new SchemaAttributeWrapper();
		wrapperToAdd.setWrapsSimpleType(editingSimpleAttribute);
		if (!editingSimpleAttribute) { // Not editing a simple attribute
			wrapperToAdd.setAllowsMultiple(true);
			wrapperToAdd.setIndexable(false);
		}
		nextPage.useWrapperWithRoot(rootWrapperToUse(), wrapperToAdd);
		nextPage.setParentWrapper(wrapperToUse());
		if (nodeData.channelWrapper() != null) {
			nextPage.useChannelWrapper(nodeData.channelWrapper());
		}
		return nextPage;
	}
	
	/** Decides if the sort up/down buttons are visible. 
	 */
	public boolean showUpAndDownButtons() {
		return nodeData.showUpAndDownButtons();
    }
    
	/**
	 * Moves current node up one position and saves the changed sortOrder.
	 */
	public WOComponent moveUp() {
		// Only CVSystemException is caught here; reverting drops the partial sort change, and the
		// list page is returned whether or not the save worked.
		try {
			nodeData.moveUp();
			cvSession().defaultEditingContext().saveChanges();
		} catch (CVSystemException exception) {
			exception.appendLogInfo("SchemaAttributeTreeLine.moveUp() Unable to save changes to sortOrder ");
			ExceptionLogWriter.logException(exception, exception.loggedInfo(), cvSession().defaultEditingContext());
			cvSession().defaultEditingContext().revert();
		}
		WOComponent nextPage = listPage();
		return nextPage;
	}
	
	/**
	 * Moves the current node down one step and saves the changed sortOrder.
	 */
	public WOComponent moveDown() {
		// Same pattern as moveUp: the sort change is saved, or reverted on CVSystemException, and
		// the list page is shown in both cases.
		try {
			nodeData.moveDown();
			cvSession().defaultEditingContext().saveChanges();
		} catch (CVSystemException exception) {
			exception.appendLogInfo("SchemaAttributeTreeLine.moveDown() Unable to save changes to sortOrder ");
			ExceptionLogWriter.logException(exception, exception.loggedInfo(), cvSession().defaultEditingContext());
			cvSession().defaultEditingContext().revert();
		}
		WOComponent nextPage = listPage();
		return nextPage;
	}

    /**
     * With a channel, the root comes from the channel and the channel is passed on, so the list
     * page can rebuild its metadata tree. Without one, only the node's own root is used.
     */
    public WOComponent listPage() {
        WOComponent donePage = pageWithName("SchemaAttributeList");
		if (nodeData.channelWrapper() != null) {
			((SchemaAttributeList)donePage).useRootWrapper(nodeData.channelWrapper().rootAttributeWrapper());
			((SchemaAttributeList)donePage).useContentChannelWrapper(nodeData.channelWrapper());
		} else {
			((SchemaAttributeList)donePage).useRootWrapper(nodeData.rootAttributeWrapper());
		}
		return donePage;
    }
    
    
    ///////////////////////////////////////////////////////////////////////
	// Hand off events to be deleted
	///////////////////////////////////////////////////////////////////////
	public WOComponent confirmDeletion(){
		// The cancel page is built now, before the user answers, so aborting returns to a list
		// built from the current tree.
		parentNodeToReorder = (SchemaAttributeTreeNodeData) nodeData.getParentNode();
		attributeWrapperToDelete = wrapperToUse();		
		DeleteConfirmationPage nextPage = (DeleteConfirmationPage)pageWithName("DeleteConfirmationPage");
		nextPage.useDeletableContentPage(this);
		// Specify redirect URL that user is taken on cancel
		WOComponent cancelPage = listPage();
		nextPage.useAbortDeleteRedirect(cancelPage);
		nextPage.useDeleteConfirmationMessage(((CVSession) session()).getLocalizedResource("DELETECONFIRMATIONPAGE_SCHEMAATTRIBUTES_DELETE_MSG"), wrapperToUse().wrappedAttribute());
		
		return nextPage;
	}
	
	/**
	 * Set only after a successful save, so a second deleteAction on this component returns null
	 * without deleting again, while a failed attempt can still be retried.
	 */
	private boolean deleteHasOccurred = false;
	public WOComponent deleteAction(){
	    WOComponent nextPage = null;
	   if(!deleteHasOccurred){
			try{
				// Captured in confirmDeletion, before the attribute is removed from the tree.
				SchemaAttributeTreeNodeData parent = parentNodeToReorder;

				// The attribute is deleted, the stored schema is regenerated from the root, and
				// the parent's sort order is repaired. A single saveChanges then commits all
				// three, so a failure in any step leaves nothing saved once the context is
				// reverted.
				attributeWrapperToDelete.deleteAttribute(cvSession().defaultEditingContext());
				rootWrapperToUse().generateAndStoreSchema();
				parent.reorderCorruptedArray();
				
				cvSession().defaultEditingContext().saveChanges();
				deleteHasOccurred = true;
				nextPage = listPage();
				
			} catch (CVDatabaseException dbException) {
					// Database failures get extra log info. Both catch branches then show a
					// Message page that links back to a freshly built list page.
					dbException.appendLogInfo("SchemaAttributeList.deleteAction(). Attribute deletion failed for schema attribute" + cvSession().defaultEditingContext() );
					ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
					nextPage= (Message)pageWithName("Message");					
					WOComponent returnPage = listPage();				
					((Message)nextPage).useTitle(((CVSession) session()).getLocalizedResource("SCHEMAATTRIBUTETREELINE_ISSUE"));
					((Message)nextPage).useMessage(((CVSession) session()).getLocalizedResource("SCHEMAATTRIBUTETREELINE_USERMESSAGE"));
					((Message)nextPage).useHyperlinkData(((CVSession) session()).getLocalizedResource("SCHEMAATTRIBUTETREELINE_BACKPAGE"),returnPage);
					cvSession().defaultEditingContext().revert();
			} catch (Throwable t) {
					ExceptionLogWriter.logException(t, "SchemaAttributeList.deleteAction(). Attribute deletion failed for schema attribute", cvSession().defaultEditingContext());
					nextPage= (Message)pageWithName("Message");
					WOComponent returnPage = listPage();
					((Message)nextPage).useTitle(((CVSession) session()).getLocalizedResource("SCHEMAATTRIBUTETREELINE_ISSUE"));
					((Message)nextPage).useMessage(((CVSession) session()).getLocalizedResource("SCHEMAATTRIBUTETREELINE_USERMESSAGE"));
					((Message)nextPage).useHyperlinkData(((CVSession) session()).getLocalizedResource("SCHEMAATTRIBUTETREELINE_BACKPAGE"),returnPage);
					cvSession().defaultEditingContext().revert();
		}
	}
		return nextPage;
	}

}
