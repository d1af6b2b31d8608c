// Stand-in for WebObjects appserver: a component embedded in a template (<wo:MainNavBar .../>), written from this project's callers.
package com.webobjects.appserver;

import java.util.List;
import java.util.Map;

/**
 * Embeds the component named by the tag. The parent keeps one instance per element id, so each row
 * of a repetition has its own. The attributes are the child's bindings; what the parent writes
 * between the tags is the child's WOComponentContent.
 */
public class WOComponentReference extends WODynamicElement {

	private final Map<String, WOAssociation> _bindings;
	private final WOElement _content;

	WOComponentReference(String name, Map<String, WOAssociation> associations, List<WOElement> children) {
		super(name, associations, null);
		_bindings = associations;
		_content = children == null || children.isEmpty() ? null : new WOTemplateParser.WODynamicGroup(children);
	}

	private WOComponent _child(WOContext context) {
		WOComponent parent = context.component();
		WOComponent child = parent._subcomponentForElementID(context.elementID());
		if (child == null) {
			child = WOApplication.application()._instantiateComponent(_elementName, context);
			child._setParent(parent, _bindings, _content);
			parent._setSubcomponentForElementID(child, context.elementID());
		}
		context._awakeComponent(child);
		return child;
	}

	public void takeValuesFromRequest(WORequest request, WOContext context) {
		WOComponent child = _child(context);
		child._pullBindings();
		child.takeValuesFromRequest(request, context);
		child._pushBindings();
	}

	public WOActionResults invokeAction(WORequest request, WOContext context) {
		WOComponent child = _child(context);
		child._pullBindings();
		WOActionResults result = child.invokeAction(request, context);
		child._pushBindings();
		return result;
	}

	public void appendToResponse(WOResponse response, WOContext context) {
		WOComponent child = _child(context);
		child._pullBindings();
		child.appendToResponse(response, context);
		child._pushBindings();
	}
}
