package com.renrevia.services.components;

import com.renrevia.model.Locale;
import com.renrevia.model.Tag;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * A node of a tree of tags (categories, user groups).
 */
public class TagTreeNodeData extends TreeNodeData {

	private final Locale locale;
	private final EOEditingContext editingContext;

	public TagTreeNodeData(Locale locale, Tag tag, String componentName, EOEditingContext ec, boolean useRTL) {
		super(tag);
		this.locale = locale;
		this.editingContext = ec;
		this.compName = componentName;
		setUseRTL(useRTL);
	}

	private TagTreeNodeData(TagTreeNodeData parentNode, Tag tag) {
		this(parentNode.locale, tag, parentNode.compName, parentNode.editingContext, parentNode.useRTL());
		this.parent = parentNode;
	}

	public Tag tag() {
		return (Tag) object;
	}

	/** The child tags of the node's tag, sorted by name. */
	public NSArray childNodes() {
		if (children == null) {
			NSMutableArray nodes = new NSMutableArray();
			if (tag() != null) {
				NSArray tags = tag().sortedChildren(editingContext, locale);
				for (int i = 0; tags != null && i < tags.count(); i++) {
					nodes.addObject(new TagTreeNodeData(this, (Tag) tags.objectAtIndex(i)));
				}
			}
			children = nodes;
		}
		return children;
	}

	/** The name of the tag in the locale of the tree. */
	public String displayString() {
		return tag() == null ? "" : tag().displayName(locale);
	}
}
