package com.renrevia.admin.design;

import com.renrevia.admin.Session;
import com.renrevia.admin.application.AdminListPage;
import com.renrevia.admin.application.IWrappedBasePage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.LookupCode;
import com.renrevia.model.XMLSchema;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.wrappers.ContentChannelWrapper;
import com.renrevia.services.wrappers.SchemaOwnerWrapper;
import com.renrevia.services.wrappers.SiteWrapper;
import com.renrevia.services.wrappers.XMLSchemaWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;

/**
 * Overview: Displays a list of all schemas for a provided schema owner. This
 * page is dual purposed within the product for both Content Channels and Sites.
 * To differentiate between the two uses the page is supplied a SiteWrapper or a
 * ContentChannelWrapper
 */

public class SchemaList extends AdminListPage implements INavigationForm, IDeletableContentContainer {

	/**
	 * Keeps track of which schema was requested for deletion
	 */
	private XMLSchema schemaToDelete = null;

	/**
	 * backing var for the current schema in the repetition by the display group
	 */
	public XMLSchema currentSchema = null;

	/**
	 * supplies the schema type for the current schema
	 */
	public LookupCode currentSchemaType = null;

	/**
	 * Stores the object which will be used as the basis of the schemas in this
	 * page. Either a content channel or a site
	 */
	public SchemaOwnerWrapper ownerWrapper = null;

	/**
	 * Class Name for the CVSecurityProvider Authorization
	 */
	private static final String _className = "SchemaList";

	/**
	 * useSchemaWrapper only changes this for content channel listings. Site listings keep true.
	 */
	public boolean shouldShowAddButton = true;

	/**
	 * Public constructor for the page which is set up in the parent binding
	 * 
	 * @param context
	 *            The context in which to initialize the page
	 */
	public SchemaList(WOContext context) {
		super(context);
	}

	/**
	 * Utilized to put this page in the correct state once it has been
	 * constructed. This is called by the calling pages to invoke filling in the
	 * schema list with the schemas for a given SchemaOwnerWrapper, whether it
	 * is a site or a content channel.
	 * 
	 * @param ownerWrapper
	 *            The SchemaOwnerWrapper who's schemas will be listed in this
	 *            page
	 */
	public void useSchemaWrapper(SchemaOwnerWrapper ownerWrapper) {
		// Save the wrapper off so can be used when returning to properties
		this.ownerWrapper = ownerWrapper;
		// set the values in the display group from the wrapper
		NSArray schemaList = (ownerWrapper != null && ownerWrapper.ownedSchemas()!=null)? ownerWrapper
				.ownedSchemas() : new NSArray();
		// A null owner, or an owner without a schema list, gives an empty array, so the display
		// group never receives null.
		dataDisplayGroup.setObjectArray(schemaList);

		// Determine if the user is able to create more schemas, this is simply
		// determined by the number of allowed schema types or if this page is
		// for a site.
		NSArray allSchemaTypes = null;
		try {
			// A database failure is logged and swallowed here. allSchemaTypes then stays null,
			// which hides the add button for channel listings.
			allSchemaTypes = LookupCode.schemaTypesForOwnerInLocale(cvSession()
					.defaultEditingContext(), ((Session) session())
					.activeLocale(), ownerWrapper.wrappedSchemaOwner());
		} catch (CVDatabaseException dbException) {
			dbException.appendLogInfo("SchemaList.useSchemaWrapper(). Failed to fetch the schema types for schema owner: " + ownerWrapper.wrappedSchemaOwner());
			ExceptionHandler.logException(dbException);
		}
		if (listingContentChannelSchemas()) {
			// Only content channel listings limit adding. The button shows while the owner has
			// fewer schemas than there are schema types: 2 schemas and 3 types shows it, 3 and 3
			// hides it. If the type lookup failed, allSchemaTypes stays null and the button is
			// hidden.
			this.shouldShowAddButton = (allSchemaTypes != null && schemaList != null && schemaList.count() < allSchemaTypes.count());
		} // Leave the default of true if no channels are being listed
	}

	/***************************************************************************
	 * Binding Accessors and Validation
	 **************************************************************************/

	/**
	 * Provides the calling pages access to test if the logged in user is able
	 * to modify the Schemas with in this page
	 * 
	 * @return True if the logged in user can modify the schemas
	 */
	public boolean canEditSchema() {
		// A wrapper that is neither a site nor a channel, or no wrapper at all, gives no edit
		// rights.
		boolean result = false;
		if (listingSiteSchemas()) {
			// only users with the site modify role can modify site schemas
			result = CVSecurityProvider.authorize((CVSession) session(),
					_className, "canModifySite");
		} else if (listingContentChannelSchemas()) {
			// only users with the channel modify role can modify content
			// channel schemas
			result = CVSecurityProvider.authorize((CVSession) session(),
					_className, "canModifyContentChannels");
		}
		return result;
	}

	/**
	 * Determines if the current page is listing schemas for a content channel
	 * 
	 * @return True if the ownerWrapper is a ContentChannelWrapper
	 */
	private boolean listingContentChannelSchemas() {
		return (ownerWrapper != null && ownerWrapper instanceof ContentChannelWrapper);
	}

	/**
	 * Determines if the current page is listing site schemas
	 * 
	 * @return True if the ownerWrapper is a SiteWrapper
	 */
	private boolean listingSiteSchemas() {
		return (ownerWrapper != null && ownerWrapper instanceof SiteWrapper);
	}

	/**
	 * Provides the schema name with in the list as it is bound in the schema
	 * list
	 * 
	 * @return The schema name in the active locale for the current schema item
	 *         in the list
	 */
	public String schemaName() {
		return currentSchema.name(cvSession().defaultEditingContext(),
				((CVSession) session()).activeLocale());
	}

	/***************************************************************************
	 * Custom Accessors
	 **************************************************************************/

	/**
	 * Provides the name of the page shown in the html
	 */
	public String pageTitle() {
		// The title depends on currentSchema, so it is only meaningful while a schema is current.
		return schemaName() + " "
				+ super.getLocalizedResource("SCHEMALIST_PAGE_TITLE");
	}

	/**
	 * Provides the schema type for the schema for display in the second column
	 * in the schema list.
	 * 
	 * @return The name of the schema type in the active locale
	 */
	public String schemaTypeName() {
		String name = null;
		try {
			name = currentSchema.schemaType().name(
					((CVSession) session()).activeLocale());
		} catch (Throwable t) {
			// Any failure, such as a schema without a type, is logged, and the name stays null.
			ExceptionLogWriter.logException(t,"SchemaList.schemaTypeName()");
		}
		// to ensure the html shows an empty space rather than just a newline in
		// the table if no schema type is assigned to the current schema
		return (name == null) ? "" : name;
	}

	/***************************************************************************
	 * Navigation Actions
	 **************************************************************************/

	/**
	 * Action for the Add Button, used to create new standalone schemas
	 * 
	 * @return The page to add a new schema
	 */
	public WOComponent addAction() {
		// page stub with current tab header
		return launchEditPage(null);
	}

	/**
	 * This action is bound to the schema columns in the schema list allowing
	 * each column to edit their corresponding schema
	 * 
	 * @return The page which will allow editing of the schema properties
	 */
	public WOComponent editAction() {
		// currentSchema is the row whose link was clicked, as set by the repetition.
		return launchEditPage(currentSchema);
	}

	/**
	 * Performs the actual configuration of the wrapper to manage the schema to
	 * be edited as well as return the page which is used to edit a schema when
	 * passed a new schema or an existing schema
	 * 
	 * @param schemaToWrap
	 *            The schema to wrap and edit
	 * @return The page where the schema can be edited
	 */
	private WOComponent launchEditPage(XMLSchema schemaToWrap) {
		// page stub with current tab header
		WOComponent nextPage = pageWithName(SchemaEdit.class.getSimpleName());
		// A failure is logged, and the SchemaEdit page is still returned. It may not have received
		// a wrapper if the failure came before useWrapper.
		try {
			// Must create a new wrapper for the schema being edited or added
			// and not change the ec related object graph on the current
			// wrapper among other property information
			XMLSchemaWrapper selectedSchemaWrapper = new XMLSchemaWrapper();
			// For addAction, schemaToWrap is null, so the wrapper starts a new schema for this
			// owner.
			selectedSchemaWrapper.setSchemaOwnerWrapper(ownerWrapper);
			// currentSchemaType is passed as the binding holds it and may be null.
			selectedSchemaWrapper.setSchemaType(currentSchemaType);
			selectedSchemaWrapper.useSchemaForAttributes(cvSession()
					.defaultEditingContext(), ((CVSession) session())
					.activeLocale(), schemaToWrap);
			// page initialization
			((SchemaEdit) nextPage).useWrapper(selectedSchemaWrapper);
		} catch (Exception e) {
			ExceptionLogWriter.logException(e,"SchemaList.launchEditPage() xmlSchema="+schemaToWrap);
		}
		return nextPage;
	}

	/**
	 * This action is bound to the schema columns in the schema list allowing
	 * each column to edit the attributes of its corresponding schema.
	 * 
	 * @return The page used to edit schema attributes
	 */
	public WOComponent editAttributeAction() {
		// page stub with current tab header
		WOComponent nextPage = pageWithName("SchemaAttributeList");
		try {
			XMLSchemaWrapper selectedSchemaWrapper = new XMLSchemaWrapper();
			selectedSchemaWrapper.setSchemaOwnerWrapper(ownerWrapper);
			selectedSchemaWrapper.setSchemaType(currentSchemaType);
			selectedSchemaWrapper.useSchemaForAttributes(cvSession()
					.defaultEditingContext(), ((CVSession) session())
					.activeLocale(), currentSchema);   
			((SchemaAttributeList) nextPage).useRootWrapper(selectedSchemaWrapper
					.rootSchemaWrapper());
		} catch (Exception e) {
			ExceptionLogWriter.logException(e,"SchemaList.editAttributeAction()");
		}
		return nextPage;
	}

	/**
	 * This action is used to initialize a delete confirmation page for the
	 * current schema.
	 * 
	 * @return The delete confirmation page
	 */
	public WOComponent confirmDeletion() {
		// Store off the schema to delete since the accessors used on this page
		// will be modified when viewing another page.
		schemaToDelete = currentSchema;
		// Dispatch control to the DeleteConfirmationPage
		DeleteConfirmationPage nextPage = (DeleteConfirmationPage) pageWithName("DeleteConfirmationPage");
		// This page implements the interface necessary to use the confirmation
		// page
		nextPage.useDeletableContentPage(this);
		// Setup the message to display to the user when deleting a schema
		nextPage.useDeleteConfirmationMessage(((CVSession) session())
				.getLocalizedResource("APDELETECONFIRMATIONPAGE_SCHEMA_DELETE_MSG"));
		return nextPage;
	}

	/**
	 * Deletes the schema stored by confirmDeletion.
	 * 
	 * @return The schema list page
	 */
	public WOComponent deleteAction() {
		// Grab the appropriate component, in this case it will be the schema
		// list again
		WOComponent nextPage = null;
		try {
			// The schema is prepared, marked deleted and saved in that order. Any failure reverts
			// the editing context, so the pending deletion is not saved along with later changes.
			// nextPage then stays null, and WebObjects redisplays the current page.
			schemaToDelete.prepareForDeletion();
			cvSession().defaultEditingContext().deleteObject(schemaToDelete);
			cvSession().defaultEditingContext().saveChanges();
			// A fresh page is rebuilt from the same owner, so the list and the add button count
			// reflect the removed schema.
			nextPage = pageWithName(SchemaList.class.getSimpleName());
			((SchemaList) nextPage).useSchemaWrapper(ownerWrapper);
		} catch (Throwable deleteIssue) {
			ExceptionLogWriter.logException(deleteIssue,
					"SchemaList.deleteAction(). Failed to delete the XMLSchema: "+schemaToDelete,
					cvSession().defaultEditingContext());
			cvSession().defaultEditingContext().revert();
		}
		return nextPage;
	}

	/**
	 * This action provides the basic navigation function of returning to the
	 * wrapper's defined previous page.
	 * 
	 * @return The ownerWrapper previousPageName instance
	 */
	public WOComponent returnToProperties() {
		// ownerWrapper must be set by useSchemaWrapper before this action runs.
		WOComponent nextPage = pageWithName(ownerWrapper.previousPageName());
		try {
			// Only pages that implement IWrappedBasePage receive the owner wrapper. Other pages
			// are returned without it.
			if (nextPage instanceof IWrappedBasePage)
				// Page stub with current tab header
				((IWrappedBasePage) nextPage).useWrapper(this.ownerWrapper);
		} catch (Exception e) {
			ExceptionLogWriter.logException(e,"SchemaList.cancelAction()");
		}
		return nextPage;
	}

	/**
	 * This action returns to the application home page.
	 * 
	 * @return The application home page
	 */
	public WOComponent cancelAction() {
		return pageWithName("ApplicationHome");
	}

	/***************************************************************************
	 * INavigationForm implementation
	 **************************************************************************/

	/** {@inheritDoc} */
	public WOComponent processForm(String actionChoice) {
		// Initialize the return page as null to test if it as been set
		WOComponent nextPage = null;
		// Ensure the variable is not null and then perform the nav
		if (actionChoice != null) {
			// Matching ignores case and surrounding whitespace, so " addAction " selects
			// addAction. A null or unknown choice returns null, which redisplays the current page.
			if (actionChoice.trim().toUpperCase().equals("ADDACTION")) {
				nextPage = addAction();
			} else if (actionChoice.trim().toUpperCase().equals("DELETEACTION")) {
				// deleteAction removes schemaToDelete, which is only set by confirmDeletion.
				nextPage = deleteAction();
			} else if (actionChoice.trim().toUpperCase().equals("FINISHACTION")) {
				// FINISHACTION leaves through cancelAction to the application home page.
				nextPage = cancelAction();
			} else if (actionChoice.trim().toUpperCase().equals("RETURNTOPROPERTIES")) {
				nextPage = returnToProperties();
			}
		}
		return nextPage;
	}

} // END SchemaList
