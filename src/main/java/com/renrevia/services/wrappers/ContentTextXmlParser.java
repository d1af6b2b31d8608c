package com.renrevia.services.wrappers;

import com.renrevia.foundation.utilities.CVServerConnectionInfo;
import com.renrevia.model.ContentText;
import com.renrevia.model.Site;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

/**
 * The categories, user groups and views an earlier version of a document was saved with, for the
 * version comparison pages. Every version is a ContentText record of its own that keeps the
 * assignments it was saved with, so they are read from that record, in the given editing
 * context.
 */
public class ContentTextXmlParser {

	private final ContentText version;

	public ContentTextXmlParser(EOEditingContext ec, CVServerConnectionInfo stagingInfo, ContentText version, Site site) {
		if (version == null) {
			throw new IllegalArgumentException("ContentTextXmlParser: no version given for site " + site);
		}
		this.version = (version.editingContext() == ec || ec == null) ? version
				: (ContentText) EOUtilities.localInstanceOfObject(ec, version);
	}

	/** The categories (Tags) of the version. */
	public NSArray getCategories() {
		return nonNull(version.categories());
	}

	/** The user groups (Tags) of the version. */
	public NSArray getUserGroups() {
		return nonNull(version.userGroups());
	}

	/** The views (Sites) of the version. */
	public NSArray getViews() {
		return nonNull(version.views());
	}

	private static NSArray nonNull(NSArray value) {
		return value == null ? NSArray.EmptyArray : value;
	}
}
