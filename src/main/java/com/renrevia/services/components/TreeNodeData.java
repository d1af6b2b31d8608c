package com.renrevia.services.components;

import com.webobjects.foundation.NSArray;

/**
 * One node of a tree shown with tree line components: the object of the node, its parent node,
 * its child nodes (built by the subclass), the name of the component that draws each line, and
 * whether the node is open.
 */
public abstract class TreeNodeData {

	/** The object shown by this node. */
	protected Object object = null;
	/** The parent node, or null for the root. */
	protected TreeNodeData parent = null;
	/** The child nodes once built. */
	protected NSArray children = null;
	/** The name of the component that draws the lines of this tree. */
	protected String compName = null;

	private boolean useRTL = false;
	private boolean expanded = true;

	public TreeNodeData(Object anObject) {
		object = anObject;
	}

	public Object getObject() {
		return object;
	}

	public TreeNodeData getParentNode() {
		return parent;
	}

	/** The child nodes of this node. */
	public abstract NSArray childNodes();

	/** The text of the node's line. */
	public abstract String displayString();

	public boolean hasChildren() {
		NSArray nodes = childNodes();
		return nodes != null && nodes.count() > 0;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void toggleExpanded() {
		expanded = !expanded;
	}

	/** Whether the tree is drawn right to left. */
	public boolean useRTL() {
		return useRTL;
	}

	public void setUseRTL(boolean value) {
		useRTL = value;
	}
}
