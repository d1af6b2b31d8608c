package com.renrevia.admin.design;

import com.renrevia.admin.application.AdminListPage;
import com.renrevia.admin.application.IWrappedBasePage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.services.components.TreeLineData;
import com.renrevia.services.wrappers.ContentChannelWrapper;
import com.renrevia.services.wrappers.SchemaAttrWrapperHelper;
import com.renrevia.services.wrappers.SchemaAttributeWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

/**
 * Admin page listing the attribute tree of one schema. Call useRootWrapper before the page
 * renders: the title, the tree and the navigation actions all read rootAttributeWrapper without a
 * null check. When a content channel is supplied, the page also shows that channel's metadata
 * schema, or a button to add one.
 */
public class SchemaAttributeList extends AdminListPage implements INavigationForm {


	private SchemaAttributeWrapper rootAttributeWrapper = null;
	public static Logger logger = Logger.getLogger(SchemaAttributeList.class);
	private SchemaAttributeTreeNodeData _attributeNode = null;
	private SchemaAttributeTreeNodeData _metaDataAttributeNode = null;
	public TreeLineData treeLineData = new TreeLineData();
	private static final String RETURN_PAGE_KEY = "EDIT_ATTRIBUTE_RETURN_PAGE";
	
	/** Attribute used to enabled the use of the SchemaAttributeList page in the context of contentdefinition wizard **/
	private ContentChannelWrapper channelWrapper = null;


	private String pageWrapper = "DesignWrapper";

	public String getPageWrapper() {
		return pageWrapper;
	}

	public void setPageWrapper(String pageWrapper) {
		this.pageWrapper = pageWrapper;
	}

	public SchemaAttributeList(WOContext context) {
        super(context);
    }

	public String pageTitle() {
		return super.getLocalizedResourceWithReplacementText(
				"SCHEMAATTRIBUTELIST_PAGE_TITLE", schemaName()
				);
	}


	public String schemaName() {
		// Needs a root wrapper whose owner is set. There is no null check here, so an unset root
		// throws.
		return rootAttributeWrapper.ownerWrapper().schemaName();
	}


	/* Accessor methods */
	public void useRootWrapper(SchemaAttributeWrapper rootAttributeWrapper) {
		this.rootAttributeWrapper = rootAttributeWrapper;
		// Drops the cached tree nodes so the next attributeNode() call rebuilds them for the new
		// root.
		_attributeNode = null;
		_metaDataAttributeNode = null;
	}


	public void useContentChannelWrapper(ContentChannelWrapper wrapper) {
	    this.channelWrapper = wrapper;
	    _metaDataAttributeNode = null;

	    // Initialize metadata container - make it possible for the
	    // add button to be displayed
	    boolean showResponseSchema = showResponseSchemaOptions();
	    // The two flags change only when a content channel is present. Otherwise they keep their
	    // previous values, which start as false.
	    if (channelWrapper != null && channelWrapper.wrappedContentChannel() != null ) {
	        boolean hasMetaDataSchema = channelWrapper.wrappedContentChannel().hasMetaDataSchema();
	        if (hasMetaDataSchema) {
	            useMetaDataRootNode(channelWrapper.createRootMetaDataNode(super.defaultEditingContext(), super.activeLocale()));
	        }
	        // For a response schema exactly one of these is true. The metadata tree is shown when
	        // a metadata schema exists; otherwise the add button is shown.
	        _showMetaData = showResponseSchema && hasMetaDataSchema;
	        _showMetaDataButton = showResponseSchema && !hasMetaDataSchema;
	    }
	}


	public SchemaAttributeTreeNodeData attributeNode() {
	    // Built lazily. If building fails, the error is logged and null is returned, so the next
	    // call tries again.
	    if (_attributeNode == null) {
	        try {
	            _attributeNode = new SchemaAttributeTreeNodeData(super.activeLocale(), rootAttributeWrapper, "SchemaAttributeTreeLine", super.cvSession(), channelWrapper);
		    } catch (Throwable thrownCondition) {
				CVDatabaseException exception = new CVDatabaseException(thrownCondition);

		        exception.appendLogInfo("SiteList.siteNodes() Problem fetching all the root parent sites in order to create array of SiteTreeNode objects" + super.defaultEditingContext());
		        ExceptionLogWriter.logException(exception, exception.loggedInfo());
			}
	    }
	    return _attributeNode;
	}

	public SchemaAttributeTreeNodeData metaDataAttributeNode() {
	    if (_metaDataAttributeNode == null) {
	        try {
	        	// metaDataRootNodeWrapper stays null unless the channel had a metadata schema when
	        	// useContentChannelWrapper ran.
	        	_metaDataAttributeNode = new SchemaAttributeTreeNodeData(super.activeLocale(), metaDataRootNodeWrapper, "SchemaAttributeTreeLine", super.cvSession(), channelWrapper);
		    } catch (Throwable thrownCondition) {
				CVDatabaseException exception = new CVDatabaseException(thrownCondition);

		        exception.appendLogInfo("SiteList.metaDataAttributeNode() Problem fetching all the root parent sites in order to create array of SiteTreeNode objects" + super.defaultEditingContext());
		        ExceptionLogWriter.logException(exception, exception.loggedInfo());
			}
	    }
	    return _metaDataAttributeNode;
	}

    private boolean _showMetaData = false;

	public boolean showMetaDataSchema() {
	    return _showMetaData;
	}

    private boolean _showMetaDataButton = false;

	public boolean showMetaDataButton() {
	    return _showMetaDataButton;
	}

	/**
	 * Determines whether the options specific to the response schema
	 * are shown, i.e. whether the owning schema is a response schema.
	 *
	 * @return boolean indicating whether the options are shown
	 */
	public boolean showResponseSchemaOptions() {
		boolean result = false;

		String schemaType = schemaTypeString();
		// The match is case-sensitive. A null type counts as not a response schema.
		if (schemaType != null && schemaType.equals("RESPONSE")) {
			result = true;
		}

		return result;
	}


	/**
	 * Determines the schemaType of the schema that owns the
	 * root attribute.
	 *
	 * @return String schema type system value or null
	 */
	private String schemaTypeString() {
		String schemaType = null;

		// Returns null when there is no root or no owner. schemaType() itself is not checked.
		if ( rootAttributeWrapper != null && rootAttributeWrapper.ownerWrapper() != null ) {
			// Get schema type as known to site owner element
			schemaType = rootAttributeWrapper.ownerWrapper().schemaType().systemValue();
		}

		return schemaType;
	}

    private SchemaAttributeWrapper metaDataRootNodeWrapper = null;

    public void useMetaDataRootNode(SchemaAttributeWrapper val) {
        metaDataRootNodeWrapper = val;
    }


	/**
	 * This method is responsible for adding a meta data schema
	 * to a channel.
	 *
	 * @return WOComponent instance of the schema attribute
	 *                     list page, or an error page on failure
	 */
	public WOComponent addMetaDataAction() {
	    WOComponent nextPage = null;
	    // Without a channel this returns null, and WebObjects then redisplays the current page.
	    if (channelWrapper != null) {
	        try {
	            channelWrapper.createMetaDataSchemaForChannel(
	                    super.defaultEditingContext(), "META",
	                    super.getLocalizedResource("SCHEMATTRIBUTELIST_METADATA_NAME"),
	                    super.activeLocale());
	            super.defaultEditingContext().saveChanges();
	            // A fresh page is built after the save so its cached nodes and flags are
	            // recomputed. The channel now has a metadata schema, so the new page shows the
	            // metadata tree instead of the add button.
	            nextPage = (SchemaAttributeList)pageWithName("SchemaAttributeList");
	            ((SchemaAttributeList)nextPage).useRootWrapper(rootAttributeWrapper);
	            ((SchemaAttributeList)nextPage).useContentChannelWrapper(channelWrapper);
	        } catch (Throwable e) {
	            logger.error(e,e);
	            nextPage = super.genericErrorPage(this, super.getLocalizedResource("SCHEMATTRIBUTELIST_RETURN_LINK"));
	        }
	    }
	    return nextPage;
	}


    /**
     * This method returns all the available schema attributes of the
     * attribute wrapper. Also preserves the hierachy of the attributes
     *
     * @return NSArray array of attributes
     */
    public NSArray allAttributes() {
    	return SchemaAttrWrapperHelper.orderedWrappersInFamily(rootAttributeWrapper);

    }

    public void  _setPreviousPageName(String pageAfterEditComplete)
   {
  	  // Kept in the session, so the value outlives this page instance.
  	  this.session().setObjectForKey(pageAfterEditComplete, RETURN_PAGE_KEY);
   }



	/**
	 * Handles navigation requests to transfer control back to the
	 * previous page of the schema owner.
	 *
	 * @return WOComponent Instance of the schema owner's previous page
	 */
	public WOComponent returnToEditProperties() {
        // The owner chain is used without null checks, and outside the try, so a missing owner
        // propagates to the caller.
        WOComponent nextPage = pageWithName(rootAttributeWrapper.ownerWrapper().schemaOwnerWrapper().previousPageName());
		try {
			if (nextPage instanceof IWrappedBasePage) {
				((IWrappedBasePage) nextPage).useWrapper(rootAttributeWrapper.ownerWrapper().schemaOwnerWrapper());
			}
		} catch (Exception e) {
			ExceptionLogWriter.logException(e, "SchemaAttributeList.cancelAction()");
		}

        return nextPage;
	}


	/**
	 * Returns to the owner list page of this attribute list.
	 * Owner page canbe a table or contentchannel listpage.
	 */
	public WOComponent returnToOwnerList(){

		WOComponent nextPage = null;
		try {
			// A returnPage set by the caller takes precedence over the owner's previous page.
			if (returnPage != null) {
				returnPage.useWrapper(rootAttributeWrapper.ownerWrapper().schemaOwnerWrapper());
				return returnPage;
			}
			// If any link in the owner chain is missing, the result is null.
			if(rootAttributeWrapper.ownerWrapper() != null && rootAttributeWrapper.ownerWrapper().schemaOwnerWrapper() != null && rootAttributeWrapper.ownerWrapper().schemaOwnerWrapper().previousPageName() != null ){
				nextPage = pageWithName(rootAttributeWrapper.ownerWrapper().schemaOwnerWrapper().previousPageName());
				if (nextPage instanceof IWrappedBasePage) {
					((IWrappedBasePage) nextPage).useWrapper(rootAttributeWrapper.ownerWrapper().schemaOwnerWrapper());
				}
			}

		 } catch(CVDatabaseException exception){
			 exception.appendLogInfo("SchemaAttributeList.returnToOwnerList() Unable to Return to Owner page because failed to setWrapper");
			 ExceptionLogWriter.logException(exception, exception.loggedInfo());
		 }
		 catch(Throwable exeption){
			 ExceptionLogWriter.logException(exeption, "SchemaAttributeList.returnToOwnerList() Unable to Return to Owner page.");
		 }
		return nextPage;

	}

	public DomainPreview returnPage = null;
	public WOComponent cancelAction() {
		// Unlike returnToOwnerList, the returnPage is returned without calling useWrapper on it.
		if (returnPage != null) {
			return returnPage;
		}
		return returnToEditProperties();
	}

	public WOComponent processForm(String actionChoice) {
		WOComponent nextPage = null;

		if(actionChoice != null){
			// Action names are matched after trimming and upper-casing. An unknown or null choice
			// yields null.
			if (actionChoice.trim().toUpperCase().equals("CANCELACTION")) {
				nextPage = cancelAction();
			}
			else if (actionChoice.trim().toUpperCase().equals("RETURNTOOWNERLIST")) {
				nextPage = returnToOwnerList();
			}
			else if (actionChoice.trim().toUpperCase().equals("RETURNTOEDITPROPERTIES")) {
				nextPage = returnToEditProperties();
			}
			else if (actionChoice.trim().toUpperCase().equals("ADDMETADATAACTION")) {
				nextPage = addMetaDataAction();
			}

		}

		return nextPage;
	}
}
