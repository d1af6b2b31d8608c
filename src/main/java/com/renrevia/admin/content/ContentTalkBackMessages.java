package com.renrevia.admin.content;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.admin.application.IWrappedBasePage;
import com.renrevia.admin.collaboration.MessageBoardMessageEdit;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentText;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.IThreadedMessage;
import com.renrevia.services.components.IThreadedMessageTree;
import com.renrevia.services.wrappers.ContentWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

/**
 * Page listing the talkback messages of a content item.
 */

public class ContentTalkBackMessages extends AdminBasePage implements INavigationForm, IThreadedMessageTree {

	// Attributes

	private static final String _className = "ContentTalkBackMessages";
	private ContentChannel _channel = null;
	/**
	 * Cached edit page, built on first use by editMessagePage(). Set back to null whenever the
	 * channel or parent changes, so it is rebuilt.
	 */
	IThreadedMessage page = null;
	public ContentText parentContentText = null;
	public ContentWrapper wrapperForParent = null;

	/**
	 * Constructor
	 */
	public ContentTalkBackMessages(WOContext context) {
		super(context);
	}

	/**
	 * Whether the current user may add a message.
	 */
	public boolean canAddMessage() {
		return CVSecurityProvider.authorize(((CVSession) session()), _className, "canAddMessage");
	}

	/**
	 * Whether the current user may delete a message.
	 */
	public boolean canDeleteMessage() {
		return CVSecurityProvider.authorize(((CVSession) session()), _className, "canDeleteMessage");
	}

	/**
	 * Returns to the review page of the parent content.
	 */
	public WOComponent doCancel() {
		WOComponent nextPage = pageWithName("ContentReview");

		// If the cast or useWrapper fails, the error is logged and the ContentReview page is still
		// returned, without the wrapper.
		try {
			((IWrappedBasePage) nextPage).useWrapper(wrapperForParent);
		} catch (Exception e) {
			ExceptionLogWriter.logException(e, "ContentTalkBackMessages.doCancel()");
		}

		return nextPage;
	}

	/**
	 * Lazily creates the edit page for messages of the parent content.
	 */
	public IThreadedMessage editMessagePage() {
		// The cached page keeps the wrapper, channel and parent from the first build. useWrapper
		// does not clear the cache; only useContentChannelAndContentText does.
		if (page == null) {
			ContentTalkBackEditMessage tempPage = (ContentTalkBackEditMessage) pageWithName("ContentTalkBackEditMessage");
			tempPage.setWrapper(wrapperForParent);
			tempPage.setContentChannel(_channel);
			tempPage.setParentContentText(parentContentText);
			page = (IThreadedMessage) tempPage;
		}

		return page;
	}

	/**
	 * Opens a new message on the parent content in the message board's editor, which returns to
	 * this list through the edit page.
	 */
	public WOComponent newMessage() {
		MessageBoardMessageEdit nextPage = (MessageBoardMessageEdit) pageWithName("MessageBoardMessageEdit");
		nextPage.setContentChannelAndParent(talkBackChannel(), parentContentText);
		nextPage.newContentText(parentContentText);
		nextPage.useEditMode(true);
		nextPage.threadedMessage = editMessagePage();
		return nextPage;
	}

	/**
	 * Dispatches the form action; only a cancel action is handled.
	 */
	public WOComponent processForm(String actionChoice) {
		WOComponent nextPage = null;
		if (actionChoice != null) {
			// Ignores case and surrounding spaces, so " doCancel " matches. A null or any other
			// action returns null.
			if (actionChoice.trim().toUpperCase().equals("DOCANCEL")) {
				nextPage = doCancel();
			}
		}

		return nextPage;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.renrevia.services.components.IThreadedMessageTree#setEditMessagePage(com.renrevia.services.components.IThreadedMessage)
	 */
	public void setEditMessagePage(IThreadedMessage value) {

	}

	/**
	 * Lazily fetches the talkback channel.
	 * 
	 * @return the talkback channel, or null if it could not be fetched
	 */
	public ContentChannel talkBackChannel() {

		// If the fetch fails, _channel stays null and the next call retries. A channel set through
		// useContentChannelAndContentText is returned as is.
		if (_channel == null) {
			try {
				_channel = ContentChannel.talkback(cvSession().defaultEditingContext());
			} catch (Throwable exception) {
				ExceptionLogWriter.logException(exception, "ContentTalkBackMessages.talkBackChannel() "
						+ "Problem fetching talkback channel");
			}
		}

		return _channel;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.renrevia.services.components.IThreadedMessageTree#thisPage()
	 */
	public IThreadedMessageTree thisPage() {
		return (IThreadedMessageTree) this;
	}

	/**
	 * Sets the channel and parent content text and discards the cached edit page.
	 */
	public void useContentChannelAndContentText(ContentChannel channel, ContentText parentContentText) {
		this.parentContentText = parentContentText;
		_channel = channel;
		// Clears the cached edit page so the next editMessagePage() call picks up the new channel
		// and parent.
		page = null;
	}

	/** (non-Javadoc)
	 * @see com.renrevia.services.components.IThreadedMessageTree#useWrapper(com.renrevia.services.wrappers.ContentWrapper)
	 */
	public void useWrapper(ContentWrapper wrapper) {
		wrapperForParent = wrapper;
	}

}
