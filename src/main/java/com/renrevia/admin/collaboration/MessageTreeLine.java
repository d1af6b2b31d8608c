package com.renrevia.admin.collaboration;

import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.Content;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentText;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.components.CVGenericTreeLine;
import com.renrevia.services.components.IThreadedMessage;
import com.renrevia.services.components.MessageTreeNodeData;
import com.renrevia.services.components.TreeNodeData;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

/**
 * A line of the threaded list of a message board topic (MessageBoardMessages) or of a record's
 * talkback messages (ContentTalkBackMessages): a message with its author and date, the actions on
 * it (edit, reply, delete) and, below it, a line for each reply.
 * Bound with topic at the root (the topic itself draws no line) and with nodeData below it.
 */
public class MessageTreeLine extends CVGenericTreeLine {

	private static final long serialVersionUID = 1L;

	/** The topic whose messages are listed (bound at the root line only). */
	public ContentText topic = null;
	/** The channel of the messages (bound). */
	public ContentChannel channel = null;
	/** The talkback edit page of a record whose list the editor and a delete return to (bound; null on the message board). */
	public IThreadedMessage threadedMessage = null;

	public MessageTreeLine(WOContext context) {
		super(context);
	}

	/** The node of this line; at the root, the topic's node, built once. */
	public TreeNodeData node() {
		if (nodeData == null && topic != null) {
			nodeData = new MessageTreeNodeData(topic, "MessageTreeLine");
		}
		return nodeData;
	}

	public boolean isRoot() {
		return node() == null || node().getParentNode() == null;
	}

	public ContentText message() {
		return node() != null ? ((MessageTreeNodeData) node()).message() : null;
	}

	private ContentText parentMessage() {
		return ((MessageTreeNodeData) node().getParentNode()).message();
	}

	public boolean canDeleteMessage() {
		return CVSecurityProvider.authorize(cvSession(), "MessageBoardMessages", "canDeleteMessage");
	}

	/** Opens the message in MessageBoardMessageEdit (edit, publish, translate). */
	public WOComponent editAction() {
		MessageBoardMessageEdit nextPage = (MessageBoardMessageEdit) pageWithName("MessageBoardMessageEdit");
		nextPage.setContentChannelAndParent(channel, parentMessage());
		nextPage.setMessage(message());
		nextPage.threadedMessage = threadedMessage;
		return nextPage;
	}

	/** A new message answering this one, opened in edit mode. */
	public WOComponent replyAction() {
		MessageBoardMessageEdit nextPage = (MessageBoardMessageEdit) pageWithName("MessageBoardMessageEdit");
		nextPage.setContentChannelAndParent(channel, message());
		nextPage.newContentText(message());
		nextPage.useEditMode(true);
		nextPage.threadedMessage = threadedMessage;
		return nextPage;
	}

	/** Deletes the message with its replies and shows the topic's (or the record's) list again. */
	public WOComponent deleteAction() {
		TreeNodeData root = node();
		while (root.getParentNode() != null) {
			root = root.getParentNode();
		}
		try {
			Content content = message().content();
			content.traverseChildrenForDeletion(true);
			cvSession().defaultEditingContext().deleteObject(content);
			cvSession().defaultEditingContext().saveChanges();
		} catch (Throwable t) {
			ExceptionLogWriter.logException(t, "MessageTreeLine.deleteAction() message=" + message());
			cvSession().defaultEditingContext().revert();
		}
		if (threadedMessage != null) {
			return (WOComponent) threadedMessage.previousPage();
		}
		MessageBoardMessages nextPage = (MessageBoardMessages) pageWithName("MessageBoardMessages");
		nextPage.useContentChannelAndContentText(channel, ((MessageTreeNodeData) root).message());
		return nextPage;
	}
}
