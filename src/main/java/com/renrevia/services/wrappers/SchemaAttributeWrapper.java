package com.renrevia.services.wrappers;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.model.DataList;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.Tag;
import com.renrevia.model.XMLAttributeUserGroup;
import com.renrevia.model.XMLSchema;
import com.renrevia.model.XMLSchemaAttribute;
import com.renrevia.model.delegate.SchemaAttributeDelegate;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

/**
 * Wraps one attribute of an XML schema (a node of the schema tree) while SchemaAttributeEdit
 * creates or edits it: its name and description, element name (system value), display type and
 * its settings, required / multiple / indexing / master identifier flags, sort order, security
 * settings with the allowed user groups, its parent and its children.
 */
public class SchemaAttributeWrapper extends EOBaseWrapper {

	private static final long serialVersionUID = 1L;

	/** Stored attribute types: "s" marks the selectable (simple) attributes the import and login code look for. */
	public static final String SIMPLE_TYPE = "s";
	public static final String COMPLEX_TYPE = "c";

	private XMLSchemaWrapper ownerWrapper = null;
	private SchemaAttributeWrapper parent = null;
	private NSMutableArray children = new NSMutableArray();
	private XMLSchemaAttribute attribute = null;
	private boolean isRoot = false;
	private boolean wrapsSimpleType = true;
	private String attributeName = null;
	private String attributeDescription = null;
	private String systemValue = null;
	private LookupCode lookupCode = null;
	private LookupCode subType = null;
	private DataList dataList = null;
	private String textHeight = null;
	private String textWidth = null;
	private boolean isRequired = false;
	private boolean allowsMultiple = false;
	private boolean indexable = true;
	private boolean isSearchable = false;
	private boolean isMasterIdentifier = false;
	private boolean readOnly = false;
	private Integer sortOrder = null;
	private String securityRegex = null;
	/** Whether the attribute's values are restricted to user groups. */
	public boolean isSecured = false;
	/** Whether a secured attribute needs at least one user group. */
	public boolean isSecurityRequired = false;
	/** Whether authors may change the user groups of the attribute's values. */
	public boolean allowSecurityChange = true;
	private NSMutableDictionary selectedUserGroups = new NSMutableDictionary();

	/** Wraps a new attribute; it becomes part of a schema through its parent's addChildWrapper. */
	public SchemaAttributeWrapper() {
		super();
	}

	/** Wraps the attribute (null for a new one) of the schema wrapper below the given parent. */
	void useAttribute(XMLSchemaWrapper owner, SchemaAttributeWrapper parentWrapper, XMLSchemaAttribute anAttribute, boolean root) {
		ownerWrapper = owner;
		parent = parentWrapper;
		attribute = anAttribute;
		isRoot = root;
		if (anAttribute == null) {
			return;
		}
		Locale locale = (owner != null) ? owner.locale() : null;
		attributeName = anAttribute.name(locale);
		if (attributeName == null) {
			attributeName = anAttribute.systemValue(); // a seeded element without a localized name
		}
		attributeDescription = (String) anAttribute.valueForKey("attributeDescription");
		systemValue = anAttribute.systemValue();
		// a schema's root element is a node even where its type is not stored (the seeded system schemas)
		wrapsSimpleType = anAttribute.parent() != null && !COMPLEX_TYPE.equalsIgnoreCase(anAttribute.attributeType());
		lookupCode = anAttribute.lookupCode();
		subType = (LookupCode) anAttribute.valueForKey("subType");
		dataList = anAttribute.dataList();
		textHeight = (String) anAttribute.valueForKey("textHeight");
		textWidth = (String) anAttribute.valueForKey("textWidth");
		isRequired = anAttribute.minOccurs() != null && anAttribute.minOccurs().intValue() > 0;
		allowsMultiple = isYes(anAttribute.valueForKey("allowsMultiple"));
		indexable = anAttribute.isIndexable();
		isSearchable = anAttribute.isSearchable();
		isMasterIdentifier = anAttribute.isMasterIdentifier();
		readOnly = isYes(anAttribute.valueForKey("readOnly"));
		sortOrder = anAttribute.sortOrder();
		securityRegex = (String) anAttribute.valueForKey("securityRegex");
		isSecured = anAttribute.isSecured();
		isSecurityRequired = anAttribute.isSecurityRequired();
		allowSecurityChange = anAttribute.allowSecurityChange();
		selectedUserGroups = new NSMutableDictionary();
		NSArray groups = (NSArray) anAttribute.valueForKey("attributeUserGroups");
		if (groups != null) {
			for (int i = 0; i < groups.count(); i++) {
				XMLAttributeUserGroup group = (XMLAttributeUserGroup) groups.objectAtIndex(i);
				if (group.tag() != null) {
					selectedUserGroups.setObjectForKey(new AttributeSecurityWrapper(group.tag(), group.isDefault()), group.tag());
				}
			}
		}
	}

	/**
	 * Builds the wrappers of all stored attributes below this one; CVDatabaseException when the
	 * children cannot be read from the database.
	 */
	public void loadChildWrappers(Locale locale) throws CVDatabaseException {
		children = new NSMutableArray();
		NSArray stored;
		try {
			stored = (attribute == null) ? null : attribute.children();
		} catch (RuntimeException e) {
			CVDatabaseException exception = new CVDatabaseException(e);
			exception.appendLogInfo("SchemaAttributeWrapper.loadChildWrappers() unable to fetch the children of " + attribute);
			throw exception;
		}
		if (stored == null) {
			return;
		}
		for (int i = 0; i < stored.count(); i++) {
			SchemaAttributeWrapper child = new SchemaAttributeWrapper();
			child.useAttribute(ownerWrapper, this, (XMLSchemaAttribute) stored.objectAtIndex(i), false);
			child.loadChildWrappers(locale);
			children.addObject(child);
		}
	}

	public XMLSchemaAttribute wrappedAttribute() {
		return attribute;
	}

	public XMLSchemaWrapper ownerWrapper() {
		return ownerWrapper;
	}

	public SchemaAttributeWrapper parent() {
		return parent;
	}

	public NSArray children() {
		return children;
	}

	public boolean isWrappingNewAttribute() {
		return attribute == null;
	}

	public boolean wrappingRootAttribute() {
		return isRoot;
	}

	/** The same attribute: the same wrapper, or wrappers of the same stored attribute. */
	public boolean equalTo(SchemaAttributeWrapper other) {
		if (other == null) {
			return false;
		}
		if (other == this) {
			return true;
		}
		return attribute != null && attribute.equals(other.wrappedAttribute());
	}

	/** Places the wrapper as the last child of this one. */
	public void addChildWrapper(SchemaAttributeWrapper child) {
		if (child == null || children.containsObject(child)) {
			return;
		}
		child.parent = this;
		child.ownerWrapper = ownerWrapper;
		if (child.sortOrder == null) {
			child.sortOrder = Integer.valueOf(children.count() + 1);
		}
		children.addObject(child);
	}

	/** Takes the wrapper out of its parent's children (the stored parent is changed on save). */
	public void removeFromParent() {
		if (parent != null) {
			parent.children.removeObject(this);
			parent = null;
		}
	}

	/** Forgets the sort order, so the attribute goes last among its new siblings. */
	public void resetSortOrder() {
		sortOrder = null;
	}

	public boolean wrapsSimpleType() {
		return wrapsSimpleType;
	}

	public void setWrapsSimpleType(boolean value) {
		wrapsSimpleType = value;
	}

	public boolean wrapsComplexType() {
		return !wrapsSimpleType;
	}

	public String attributeName() {
		return attributeName;
	}

	public void setAttributeName(String value) {
		attributeName = value;
	}

	public String attributeDescription() {
		return attributeDescription;
	}

	public void setAttributeDescription(String value) {
		attributeDescription = value;
	}

	/** The element name of the attribute in the XML documents. */
	public String systemValue() {
		return systemValue;
	}

	public void setSystemValue(String value) {
		systemValue = value;
	}

	/** The element name as it is compared with the siblings' names (trimmed). */
	public String systemValueForChecking() {
		return systemValue == null ? null : systemValue.trim();
	}

	/** The display type of a simple attribute. */
	public LookupCode lookupCode() {
		return lookupCode;
	}

	public void setLookupCode(LookupCode value) {
		lookupCode = value;
	}

	/** The sub type of a list or WYSIWYG display type. */
	public LookupCode subType() {
		return subType;
	}

	public void setSubType(LookupCode value) {
		subType = value;
	}

	public DataList dataList() {
		return dataList;
	}

	public void setDataList(DataList value) {
		dataList = value;
	}

	public String textHeight() {
		return textHeight;
	}

	public void setTextHeight(String value) {
		textHeight = value;
	}

	public String textWidth() {
		return textWidth;
	}

	public void setTextWidth(String value) {
		textWidth = value;
	}

	public boolean usesDateType() {
		return lookupCode != null && SchemaAttributeDelegate.isDateType(lookupCode);
	}

	public boolean isCheckBoxType() {
		return lookupCode != null && SchemaAttributeDelegate.isBooleanType(lookupCode);
	}

	public boolean usesTextFieldDisplayType() {
		return lookupCode != null && SchemaAttributeDelegate.isTextFieldType(lookupCode);
	}

	/** The localized name of the display type (simple attributes) for the tree. */
	public String dataTypeName(EOEditingContext ec, Locale locale) {
		return lookupCode == null ? "" : lookupCode.name(locale);
	}

	public boolean isRequired() {
		return isRequired;
	}

	public void setIsRequired(boolean value) {
		isRequired = value;
	}

	public boolean allowsMultiple() {
		return allowsMultiple;
	}

	public void setAllowsMultiple(boolean value) {
		allowsMultiple = value;
	}

	public boolean indexable() {
		return indexable;
	}

	public void setIndexable(boolean value) {
		indexable = value;
	}

	public boolean isSearchable() {
		return isSearchable;
	}

	public void setIsSearchable(boolean value) {
		isSearchable = value;
	}

	public boolean isMasterIdentifier() {
		return isMasterIdentifier;
	}

	public void setIsMasterIdentifier(boolean value) {
		isMasterIdentifier = value;
	}

	/** Attributes the product defines itself; only super users change them. */
	public boolean readOnly() {
		return readOnly;
	}

	public Integer sortOrder() {
		return sortOrder;
	}

	public void setSortOrder(Integer value) {
		sortOrder = value;
	}

	/** The pattern values of the attribute must match. */
	public String securityRegex() {
		return securityRegex;
	}

	public void setSecurityRegex(String value) {
		securityRegex = value;
	}

	/** The allowed user groups: Tag to AttributeSecurityWrapper. */
	public NSMutableDictionary selectedUserGroups() {
		return selectedUserGroups;
	}

	/** The path of the attribute's element, rooted at "//" as ContentChannelProperty roots it, e.g. //article/title. */
	public String xpath() {
		if (parent == null) {
			return "//" + (systemValue != null ? systemValue.trim() : "");
		}
		return parent.xpath() + "/" + (systemValue != null ? systemValue.trim() : "");
	}

	/**
	 * Writes the attribute into the editing context (a new one is inserted into the schema below
	 * its parent), and with saveChildren also every attribute below it. The caller commits.
	 */
	public void doSave(EOEditingContext ec, Locale locale, XMLSchema schema, boolean saveChildren) throws CVDatabaseException {
		try {
			if (schema == null && ownerWrapper != null) {
				// The first attribute of a new schema: the schema is created with it.
				if (ownerWrapper.wrappedSchema() == null) {
					ownerWrapper.doSave(ec, locale);
				}
				schema = ownerWrapper.wrappedSchema();
			}
			if (attribute == null) {
				attribute = new XMLSchemaAttribute();
				ec.insertObject(attribute);
			}
			if (schema != null && attribute.schema() != schema) {
				attribute.takeValueForKey(schema, "schema");
			}
			XMLSchemaAttribute parentAttribute = (parent != null) ? parent.wrappedAttribute() : null;
			if (attribute.parent() != parentAttribute) {
				if (attribute.parent() != null) {
					attribute.removeObjectFromBothSidesOfRelationshipWithKey(attribute.parent(), "parent");
				}
				if (parentAttribute != null) {
					attribute.addObjectToBothSidesOfRelationshipWithKey(parentAttribute, "parent");
				}
			}
			if (attributeName != null) {
				attribute.setDisplayName(locale, attributeName.trim());
			}
			attribute.takeValueForKey(attributeDescription, "attributeDescription");
			attribute.takeValueForKey(systemValueForChecking(), "systemValue");
			attribute.takeValueForKey(wrapsSimpleType ? SIMPLE_TYPE : COMPLEX_TYPE, "attributeType");
			attribute.takeValueForKey(wrapsSimpleType ? lookupCode : null, "lookupCode");
			attribute.takeValueForKey(subType, "subType");
			attribute.takeValueForKey(dataList, "dataList");
			attribute.takeValueForKey(textHeight, "textHeight");
			attribute.takeValueForKey(textWidth, "textWidth");
			attribute.takeValueForKey(Integer.valueOf(isRequired ? 1 : 0), "minOccurs");
			attribute.takeValueForKey(yesNo(allowsMultiple), "allowsMultiple");
			attribute.takeValueForKey(yesNo(indexable), "indexable");
			attribute.takeValueForKey(yesNo(isSearchable), "searchable");
			attribute.takeValueForKey(yesNo(isMasterIdentifier), "masterIdentifier");
			attribute.takeValueForKey(yesNo(lookupCode != null && SchemaAttributeDelegate.isCounterType(lookupCode)), "counterType");
			attribute.takeValueForKey(yesNo(lookupCode != null && SchemaAttributeDelegate.isFileType(lookupCode)), "fileType");
			attribute.takeValueForKey(yesNo(isSecured), "secured");
			attribute.takeValueForKey(yesNo(isSecurityRequired), "securityRequired");
			attribute.takeValueForKey(yesNo(allowSecurityChange), "allowSecurityChange");
			attribute.takeValueForKey(securityRegex, "securityRegex");
			if (sortOrder == null) {
				sortOrder = Integer.valueOf(parent != null ? parent.children().indexOfObject(this) + 1 : 1);
			}
			attribute.setSortOrder(sortOrder);
			attribute.takeValueForKey(xpath(), "xpath");
			saveUserGroups(ec);
			if (saveChildren) {
				for (int i = 0; i < children.count(); i++) {
					((SchemaAttributeWrapper) children.objectAtIndex(i)).doSave(ec, locale, schema, true);
				}
			}
		} catch (CVDatabaseException e) {
			throw e;
		} catch (Throwable e) {
			CVDatabaseException exception = new CVDatabaseException(e);
			exception.appendLogInfo("SchemaAttributeWrapper.doSave() unable to save attribute " + systemValue);
			throw exception;
		}
	}

	/** Brings the stored user groups of the attribute to the selected ones. */
	private void saveUserGroups(EOEditingContext ec) {
		NSArray stored = (NSArray) attribute.valueForKey("attributeUserGroups");
		NSMutableDictionary wanted = isSecured ? selectedUserGroups : new NSMutableDictionary();
		if (stored != null) {
			NSArray current = new NSArray(stored);
			for (int i = 0; i < current.count(); i++) {
				XMLAttributeUserGroup group = (XMLAttributeUserGroup) current.objectAtIndex(i);
				AttributeSecurityWrapper selected = (AttributeSecurityWrapper) wanted.objectForKey(group.tag());
				if (selected == null) {
					attribute.removeObjectFromBothSidesOfRelationshipWithKey(group, "attributeUserGroups");
					ec.deleteObject(group);
				} else {
					group.takeValueForKey(yesNo(selected.isDefault()), "isDefault");
				}
			}
		}
		NSArray tags = wanted.allKeys();
		for (int i = 0; i < tags.count(); i++) {
			Tag tag = (Tag) tags.objectAtIndex(i);
			boolean present = false;
			NSArray now = (NSArray) attribute.valueForKey("attributeUserGroups");
			for (int j = 0; now != null && j < now.count(); j++) {
				if (tag.equals(((XMLAttributeUserGroup) now.objectAtIndex(j)).tag())) {
					present = true;
				}
			}
			if (!present) {
				XMLAttributeUserGroup group = new XMLAttributeUserGroup();
				ec.insertObject(group);
				group.takeValueForKey(tag, "tag");
				group.takeValueForKey(yesNo(((AttributeSecurityWrapper) wanted.objectForKey(tag)).isDefault()), "isDefault");
				attribute.addObjectToBothSidesOfRelationshipWithKey(group, "attributeUserGroups");
			}
		}
	}

	/**
	 * Stores the schema as the attribute tree now stands, starting at this (root) wrapper: every
	 * stored attribute gets the element path and the sort order of its place in the tree.
	 */
	public void generateAndStoreSchema() {
		NSArray ordered = SchemaAttrWrapperHelper.sortedWrappers(children);
		for (int i = 0; ordered != null && i < ordered.count(); i++) {
			SchemaAttributeWrapper child = (SchemaAttributeWrapper) ordered.objectAtIndex(i);
			child.sortOrder = Integer.valueOf(i + 1);
			if (child.attribute != null) {
				child.attribute.setSortOrder(child.sortOrder);
			}
			child.generateAndStoreSchema();
		}
		if (attribute != null) {
			attribute.takeValueForKey(xpath(), "xpath");
		}
	}

	/**
	 * Deletes the attribute and everything below it, and takes it out of the tree; the deletions
	 * are stored with the editing context's next save. CVDatabaseException when the attribute
	 * cannot be deleted from the editing context.
	 */
	public void deleteAttribute(EOEditingContext ec) throws CVDatabaseException {
		for (int i = children.count(); i > 0;) {
			((SchemaAttributeWrapper) children.objectAtIndex(--i)).deleteAttribute(ec);
		}
		if (attribute != null) {
			try {
				if (attribute.parent() != null) {
					attribute.removeObjectFromBothSidesOfRelationshipWithKey(attribute.parent(), "parent");
				}
				ec.deleteObject(attribute);
			} catch (RuntimeException e) {
				CVDatabaseException exception = new CVDatabaseException(e);
				exception.appendLogInfo("SchemaAttributeWrapper.deleteAttribute() unable to delete " + attribute);
				throw exception;
			}
			attribute = null;
		}
		removeFromParent();
	}
}
