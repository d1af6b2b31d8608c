package com.renrevia.services.components;

import com.renrevia.model.Content;
import com.renrevia.model.ContentText;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * A node of a threaded list of messages: a message (or the topic at the root) and, as child
 * nodes, the replies to it (the documents whose parent is its document), oldest first, each in
 * the newest version of the root's locale.
 */
public class MessageTreeNodeData extends TreeNodeData {

	public MessageTreeNodeData(ContentText message, String componentName) {
		super(message);
		this.compName = componentName;
	}

	private MessageTreeNodeData(MessageTreeNodeData parentNode, ContentText message) {
		this(message, parentNode.compName);
		this.parent = parentNode;
	}

	public ContentText message() {
		return (ContentText) object;
	}

	/** The replies to this node's message, oldest first. */
	public NSArray childNodes() {
		if (children == null) {
			NSMutableArray texts = new NSMutableArray();
			NSArray replies = message() != null ? message().content().children() : null;
			for (int i = 0; replies != null && i < replies.count(); i++) {
				Content reply = (Content) replies.objectAtIndex(i);
				ContentText text = reply.currentDisplayContentText(message().locale(), true);
				if (text != null) {
					texts.addObject(text);
				}
			}
			NSArray sorted = EOSortOrdering.sortedArrayUsingKeyOrderArray(texts,
					new NSArray(EOSortOrdering.sortOrderingWithKey("dateAdded", EOSortOrdering.CompareAscending)));
			NSMutableArray nodes = new NSMutableArray();
			for (int i = 0; i < sorted.count(); i++) {
				nodes.addObject(new MessageTreeNodeData(this, (ContentText) sorted.objectAtIndex(i)));
			}
			children = nodes;
		}
		return children;
	}

	/** The title of the message. */
	public String displayString() {
		return message() != null ? message().indexMasterIdentifiers() : "";
	}
}
