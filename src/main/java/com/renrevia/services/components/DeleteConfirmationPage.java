package com.renrevia.services.components;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

import com.renrevia.services.application.CVSession;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEnterpriseObject;

/**
 * Asks the user to confirm a deletion. On confirmation it calls deleteAction of the
 * IDeletableContentContainer that opened it; otherwise it goes to the abort page, or back to the
 * page of the container.
 */
public class DeleteConfirmationPage extends BasePage {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(DeleteConfirmationPage.class);

	private IDeletableContentContainer deletableContentPage = null;
	private WOComponent abortDeleteRedirect = null;

	public String title = null;
	public String deleteConfirmationMessage = null;
	/** The name of what is deleted, shown with the message; null when not given. */
	public String objectToDeleteName = null;
	/** The page wrapper the page is shown in. */
	public String wrapperPage = "AdminWrapper";

	public DeleteConfirmationPage(WOContext context) {
		super(context);
	}

	public void useDeletableContentPage(IDeletableContentContainer container) {
		deletableContentPage = container;
	}

	/** The page to show when the user does not confirm. */
	public void useAbortDeleteRedirect(WOComponent page) {
		abortDeleteRedirect = page;
	}

	public void useDeleteConfirmationMessage(String message) {
		deleteConfirmationMessage = message;
		objectToDeleteName = null;
	}

	/** The message, shown with the name of objectToDelete in the active locale. */
	public void useDeleteConfirmationMessage(String message, EOEnterpriseObject objectToDelete) {
		deleteConfirmationMessage = message;
		objectToDeleteName = nameOf(objectToDelete);
	}

	/** A title for a confirmation that is no deletion (e.g. a rejection): it also labels the confirm button. */
	public void useTitle(String value) {
		title = value;
	}

	public void useWrapperPage(String value) {
		wrapperPage = value;
	}

	/**
	 * The localized name of an object: its displayName(Locale) or name(Locale), else its "name".
	 */
	private String nameOf(EOEnterpriseObject object) {
		if (object == null) {
			return null;
		}
		com.renrevia.model.Locale locale = ((CVSession) session()).activeLocale();
		for (String methodName : new String[] { "displayName", "name" }) {
			try {
				Method method = object.getClass().getMethod(methodName, com.renrevia.model.Locale.class);
				Object value = method.invoke(object, locale);
				if (value != null) {
					return value.toString();
				}
			}
			catch (NoSuchMethodException e) {
				// try the next way of naming the object
			}
			catch (Exception e) {
				logger.warn("Unable to name " + object, e);
			}
		}
		try {
			Object value = object.valueForKey("name");
			return value == null ? null : value.toString();
		}
		catch (Exception e) {
			return null;
		}
	}

	/** True when the page is shown in ClearWrapper; any other wrapper name shows it in AdminWrapper. */
	public boolean inClearWrapper() {
		return "ClearWrapper".equals(wrapperPage);
	}

	public String pageTitle() {
		return title != null ? title : ((CVSession) session()).getLocalizedResource("DELETECONFIRMATIONPAGE_TITLE");
	}

	public String confirmButtonText() {
		return title != null ? title : ((CVSession) session()).getLocalizedResource("DELETE_BUTTON_TEXT");
	}

	public String cancelButtonText() {
		return ((CVSession) session()).getLocalizedResource("CANCEL_BUTTON_TEXT");
	}

	/** The user confirmed: the container deletes. */
	public WOComponent confirmDelete() {
		if (deletableContentPage == null) {
			return abortDelete();
		}
		return deletableContentPage.deleteAction();
	}

	/** The user did not confirm. */
	public WOComponent abortDelete() {
		if (abortDeleteRedirect != null) {
			return abortDeleteRedirect;
		}
		if (deletableContentPage instanceof WOComponent) {
			WOComponent page = (WOComponent) deletableContentPage;
			while (page.parent() != null) {
				page = page.parent();
			}
			return page;
		}
		return pageWithName("ApplicationHome");
	}
}
