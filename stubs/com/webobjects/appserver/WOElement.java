// Stand-in for WebObjects appserver: a node of a component's template, written from this project's callers.
package com.webobjects.appserver;

import java.util.ArrayList;
import java.util.List;

/**
 * A template node with its child nodes. The three phases of the request-response loop walk the
 * children; each child gets its own element id (the parent's id plus its position).
 */
public abstract class WOElement {

	protected final List<WOElement> _children;

	protected WOElement(List<WOElement> children) {
		_children = children == null ? new ArrayList<WOElement>() : children;
	}

	public void takeValuesFromRequest(WORequest request, WOContext context) {
		takeChildrenValuesFromRequest(request, context);
	}

	public WOActionResults invokeAction(WORequest request, WOContext context) {
		return invokeChildrenAction(request, context);
	}

	public void appendToResponse(WOResponse response, WOContext context) {
		appendChildrenToResponse(response, context);
	}

	protected void takeChildrenValuesFromRequest(WORequest request, WOContext context) {
		if (_children.isEmpty()) {
			return;
		}
		context.appendZeroElementIDComponent();
		for (WOElement child : _children) {
			child.takeValuesFromRequest(request, context);
			context.incrementLastElementIDComponent();
		}
		context.deleteLastElementIDComponent();
	}

	/** The first result that a child's action gives, or null. */
	protected WOActionResults invokeChildrenAction(WORequest request, WOContext context) {
		if (_children.isEmpty()) {
			return null;
		}
		WOActionResults result = null;
		context.appendZeroElementIDComponent();
		for (WOElement child : _children) {
			result = child.invokeAction(request, context);
			if (result != null || context._wasActionInvoked()) {
				break;
			}
			context.incrementLastElementIDComponent();
		}
		context.deleteLastElementIDComponent();
		return result;
	}

	protected void appendChildrenToResponse(WOResponse response, WOContext context) {
		if (_children.isEmpty()) {
			return;
		}
		context.appendZeroElementIDComponent();
		for (WOElement child : _children) {
			child.appendToResponse(response, context);
			context.incrementLastElementIDComponent();
		}
		context.deleteLastElementIDComponent();
	}
}
