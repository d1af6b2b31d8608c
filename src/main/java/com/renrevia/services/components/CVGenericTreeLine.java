package com.renrevia.services.components;

import com.renrevia.services.application.CVSession;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

/**
 * A line of a tree: it draws its node (nodeData) and, when the node is open, a line of the same
 * component for each child node.
 */
public class CVGenericTreeLine extends BasePage {

	private static final long serialVersionUID = 1L;

	/** The node of this line (bound by the tree or the parent line). */
	public TreeNodeData nodeData = null;
	/** The row look shared by the lines of the tree (bound, may be null). */
	public TreeLineData treeLineData = null;
	/** The child node being drawn. */
	public TreeNodeData childNode = null;

	public CVGenericTreeLine(WOContext context) {
		super(context);
	}

	public CVSession cvSession() {
		return (CVSession) session();
	}

	public String rowColor() {
		return treeLineData != null ? treeLineData.nextRowColor() : "tdnormal";
	}

	/** Opens or closes the node, staying on the page. */
	public WOComponent toggle() {
		if (nodeData != null) {
			nodeData.toggleExpanded();
		}
		return null;
	}
}
