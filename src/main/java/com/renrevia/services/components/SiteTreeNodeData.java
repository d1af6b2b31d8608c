/*
 * Wraps a Site as a tree node. Its children are built on first request from the site's child
 * sites, sorted for the tree's locale, and then cached in the inherited children field. Each child
 * node is made by the private constructor, which copies the parent's locale, component name,
 * editing context and right-to-left setting and links back to the parent.
 */
package com.renrevia.services.components;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * A node of the tree of a repository's views (sites).
 */
public class SiteTreeNodeData extends TreeNodeData {

	private final Locale locale;
	private final EOEditingContext editingContext;

	public SiteTreeNodeData(Locale locale, Site site, String componentName, EOEditingContext ec, boolean useRTL) {
		super(site);
		this.locale = locale;
		this.editingContext = ec;
		this.compName = componentName;
		setUseRTL(useRTL);
	}

	private SiteTreeNodeData(SiteTreeNodeData parentNode, Site site) {
		this(parentNode.locale, site, parentNode.compName, parentNode.editingContext, parentNode.useRTL());
		this.parent = parentNode;
	}

	public Site site() {
		return (Site) object;
	}

	/** The child views of the node's site, sorted by name. */
	public NSArray childNodes() {
		// The array is built once and reused on later calls. A null site gives an empty array, not
		// null.
		if (children == null) {
			NSMutableArray nodes = new NSMutableArray();
			if (site() != null) {
				try {
					NSArray sites = site().sortedChildren(locale);
					for (int i = 0; sites != null && i < sites.count(); i++) {
						nodes.addObject(new SiteTreeNodeData(this, (Site) sites.objectAtIndex(i)));
					}
				}
				catch (CVDatabaseException e) {
					// The checked database error is rethrown unchecked. Because children is
					// assigned only afterwards, it stays null and a later call tries the fetch
					// again.
					throw new IllegalStateException("Unable to fetch the views below " + site().referenceKey(), e);
				}
			}
			children = nodes;
		}
		return children;
	}

	/** The name of the site in the locale of the tree. */
	public String displayString() {
		return site() == null ? "" : site().displayName(locale);
	}
}
