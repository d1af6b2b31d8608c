package com.renrevia.services.wrappers;

import java.util.Collections;
import java.util.Comparator;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Walks and orders trees of SchemaAttributeWrappers.
 */
public class SchemaAttrWrapperHelper {

	private static final Comparator<Object> BY_SORT_ORDER = new Comparator<Object>() {
		public int compare(Object a, Object b) {
			Integer x = ((SchemaAttributeWrapper) a).sortOrder();
			Integer y = ((SchemaAttributeWrapper) b).sortOrder();
			if (x == null) {
				return (y == null) ? 0 : 1;
			}
			return (y == null) ? -1 : x.compareTo(y);
		}
	};

	/** The wrappers ordered by sort order; those without one come last. Null for null. */
	public static NSArray sortedWrappers(NSArray wrappers) {
		if (wrappers == null) {
			return null;
		}
		NSMutableArray sorted = new NSMutableArray(wrappers);
		Collections.sort(sorted, BY_SORT_ORDER);
		return sorted;
	}

	/** The wrapper and all wrappers below it, each followed by its children in sort order. */
	public static NSArray orderedWrappersInFamily(SchemaAttributeWrapper root) {
		NSMutableArray result = new NSMutableArray();
		addFamily(root, result, null, false);
		return result;
	}

	/**
	 * The complex (element-holding) wrappers of the tree of root, in tree order, leaving out the
	 * excluded wrapper and everything below it, since an attribute cannot become its own parent.
	 */
	public static NSArray complexAttributesForSchemaWithException(SchemaAttributeWrapper root, SchemaAttributeWrapper excluded) {
		NSMutableArray result = new NSMutableArray();
		addFamily(root, result, excluded, true);
		return result;
	}

	private static void addFamily(SchemaAttributeWrapper wrapper, NSMutableArray result, SchemaAttributeWrapper excluded, boolean complexOnly) {
		if (wrapper == null || (excluded != null && wrapper.equalTo(excluded))) {
			return;
		}
		if (!complexOnly || wrapper.wrapsComplexType()) {
			result.addObject(wrapper);
		}
		NSArray children = sortedWrappers(wrapper.children());
		for (int i = 0; children != null && i < children.count(); i++) {
			addFamily((SchemaAttributeWrapper) children.objectAtIndex(i), result, excluded, complexOnly);
		}
	}
}
