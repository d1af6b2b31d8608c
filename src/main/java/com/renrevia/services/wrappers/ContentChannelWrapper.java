package com.renrevia.services.wrappers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVIOException;
import com.renrevia.foundation.utilities.Application;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentChannelPrivilege;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.Privilege;
import com.renrevia.model.SecurityRole;
import com.renrevia.model.Site;
import com.renrevia.model.Workflow;
import com.renrevia.model.XMLSchema;
import com.renrevia.model.XMLSchemaAttribute;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

/**
 * Wraps a content channel while ContentChannelProperty creates or edits it: name, reference key,
 * document number prefix and counter, versions kept, valid time frame, review period, workflow,
 * categories (allowed and required), user groups, locales translations are requested for, and for
 * a new channel its privileges and which roles get them. doSave writes into the editing context;
 * the page commits.
 */
public class ContentChannelWrapper extends SchemaOwnerWrapper<ContentChannel> {

	private static final long serialVersionUID = 1L;

	/** Schema type of a channel's metadata schema. */
	public static final String METADATA_SCHEMA_TYPE = "META";

	private String contentChannelName = null;
	private String originalName = null;
	private String refKey = null;
	private String prefix = null;
	private String counter = null;
	private String numberOfVersions = null;
	private String validTimeFrame = null;
	private String reviewDate = null;
	private String pageTitle = null;
	/** The workflow documents of the channel go through; null for none. */
	public Workflow workflow = null;
	/** The rating form shown with the channel's records (ContentChannelProperty's rating pop-up). */
	public com.renrevia.model.Survey rating = null;
	/** Whether documents of the channel must have categories. */
	public boolean requiredCategories = false;
	/** The user groups of the channel; a mutable array the selector edits. */
	public NSMutableArray userGroups = new NSMutableArray();
	private NSMutableArray tags = new NSMutableArray();
	private NSMutableArray requiredTags = new NSMutableArray();
	private NSArray localesForTranslationRequests = null;
	private NSArray newPrivileges = null;
	private NSMutableDictionary rolePrivilegeDictionary = null;
	private SchemaAttributeWrapper rootAttributeWrapper = null;

	/** Wraps the channel (null for a new one) and reads its values. */
	@Override
	public void wrapSchemaOwner(EOEditingContext ec, Locale aLocale, ContentChannel channel) {
		super.wrapSchemaOwner(ec, aLocale, channel);
		if (channel == null) {
			return;
		}
		contentChannelName = channel.name(aLocale);
		originalName = contentChannelName;
		refKey = channel.referenceKey();
		prefix = channel.counterPrefix();
		counter = (channel.counter() != null) ? channel.counter().toString() : null;
		numberOfVersions = stringValue(channel.valueForKey("numberOfVersions"));
		validTimeFrame = stringValue(channel.valueForKey("validTimeFrame"));
		reviewDate = stringValue(channel.valueForKey("reviewDate"));
		workflow = channel.workflow();
		rating = channel.rating();
		setUsageContext(channel.lookupCode());
		NSArray stored = channel.tags();
		tags = (stored != null) ? new NSMutableArray(stored) : new NSMutableArray();
		stored = (NSArray) channel.valueForKey("requiredCategories");
		requiredTags = (stored != null) ? new NSMutableArray(stored) : new NSMutableArray();
		requiredCategories = isYes(channel.valueForKey("categoriesRequired"));
		stored = (NSArray) channel.valueForKey("userGroups");
		userGroups = (stored != null) ? new NSMutableArray(stored) : new NSMutableArray();
		localesForTranslationRequests = (NSArray) channel.valueForKey("translationLocales");
	}

	private static String stringValue(Object value) {
		return value == null ? null : value.toString();
	}

	public ContentChannel wrappedContentChannel() {
		return schemaOwner;
	}

	public boolean wrapsNewContentChannel() {
		return wrapsNewOwner();
	}

	public String contentChannelName() {
		return contentChannelName;
	}

	public void setContentChannelName(String value) {
		contentChannelName = value;
	}

	public boolean hasName() {
		return trimmed(contentChannelName) != null;
	}

	/** True when the name differs from the one the channel had when wrapped. */
	public boolean containsNameChange() {
		String name = trimmed(contentChannelName);
		return originalName == null ? name != null : !originalName.equals(name);
	}

	public String refKey() {
		return refKey;
	}

	public void setRefKey(String value) {
		refKey = value;
	}

	public boolean hasNoRefKey() {
		return trimmed(refKey) == null;
	}

	/** The prefix of the document numbers of the channel. */
	public String prefix() {
		return prefix;
	}

	public void setPrefix(String value) {
		prefix = value;
	}

	/** The next document number, as typed. */
	public String counter() {
		return counter;
	}

	public void setCounter(String value) {
		counter = value;
	}

	public String numberOfVersions() {
		return numberOfVersions;
	}

	public void setNumberOfVersions(String value) {
		numberOfVersions = value;
	}

	/** Days a document stays valid, as typed. */
	public String validTimeFrame() {
		return validTimeFrame;
	}

	public void setValidTimeFrame(String value) {
		validTimeFrame = value;
	}

	/** Days until a document is due for review, as typed. */
	public String reviewDate() {
		return reviewDate;
	}

	public void setReviewDate(String value) {
		reviewDate = value;
	}

	/** The title key of the page the schema list returns to. */
	public String pageTitle() {
		return pageTitle;
	}

	public void setPageTitle(String value) {
		pageTitle = value;
	}

	/** The categories documents of the channel may have; a mutable array the selector edits. */
	public NSArray tags() {
		return tags;
	}

	/** The categories every document of the channel must have. */
	public NSArray requiredTags() {
		return requiredTags;
	}

	public NSArray localesForTranslationRequests() {
		return localesForTranslationRequests;
	}

	public void setLocalesForTranslationRequests(NSArray value) {
		localesForTranslationRequests = value;
	}

	/** For a new channel: the roles (keys) and the privileges each is given (NSMutableArray values). */
	public void setRolePrivilegeDictionary(NSMutableDictionary value) {
		rolePrivilegeDictionary = value;
	}

	public SchemaAttributeWrapper rootAttributeWrapper() {
		return rootAttributeWrapper;
	}

	public void setRootAttributeWrapper(SchemaAttributeWrapper value) {
		rootAttributeWrapper = value;
	}

	/**
	 * The privileges a new channel will have, one for each privilege of the product; built once
	 * and inserted with the channel by doSave.
	 */
	public NSArray newContentChannelPrivileges(EOEditingContext ec) throws CVDatabaseException {
		if (newPrivileges == null) {
			try {
				NSArray all = AbstractEO.fetchWithQualifier(ec, Privilege.eoEntityName(), null);
				NSMutableArray created = new NSMutableArray();
				for (int i = 0; all != null && i < all.count(); i++) {
					ContentChannelPrivilege privilege = new ContentChannelPrivilege();
					privilege.takeValueForKey(all.objectAtIndex(i), "privilege");
					created.addObject(privilege);
				}
				newPrivileges = created;
			} catch (Throwable e) {
				CVDatabaseException exception = new CVDatabaseException(e);
				exception.appendLogInfo("ContentChannelWrapper.newContentChannelPrivileges() unable to fetch the privileges");
				throw exception;
			}
		}
		return newPrivileges;
	}

	/**
	 * Writes the channel into the editing context: a new channel is inserted into the site's
	 * repository with its privileges, each given to the roles chosen for it (without a choice,
	 * to the site's default administrator roles). The caller commits.
	 */
	public void doSave(EOEditingContext ec, Locale aLocale, Site site) throws CVDatabaseException {
		try {
			ContentChannel channel = schemaOwner;
			boolean creating = (channel == null);
			Integer counterValue = integerValue(counter);
			Integer versions = integerValue(numberOfVersions);
			Integer validDays = integerValue(validTimeFrame);
			Integer reviewDays = integerValue(reviewDate);
			if (creating) {
				channel = new ContentChannel();
				ec.insertObject(channel);
				Site repository = (site != null && site.rootParent() != null) ? site.rootParent() : site;
				channel.takeValueForKey(repository, "site");
				channel.takeValueForKey(usageContext(), "lookupCode");
				schemaOwner = channel;
				savePrivileges(ec, channel, repository);
			}
			channel.setDisplayName(aLocale, trimmed(contentChannelName));
			if (trimmed(refKey) != null) {
				channel.takeValueForKey(refKey.trim().toUpperCase(), "referenceKey");
			}
			channel.takeValueForKey(trimmed(prefix), "counterPrefix");
			channel.takeValueForKey(counterValue, "counter");
			channel.takeValueForKey(versions, "numberOfVersions");
			channel.takeValueForKey(validDays, "validTimeFrame");
			channel.takeValueForKey(reviewDays, "reviewDate");
			channel.takeValueForKey(workflow, "workflow");
			channel.takeValueForKey(rating, "rating");
			channel.takeValueForKey(yesNo(requiredCategories), "categoriesRequired");
			syncToMany(channel, "tags", tags);
			syncToMany(channel, "requiredCategories", requiredCategories ? requiredTags : NSArray.EmptyArray);
			syncToMany(channel, "userGroups", userGroups);
			syncToMany(channel, "translationLocales", localesForTranslationRequests);
			originalName = trimmed(contentChannelName);
			if (creating) {
				createResponseSchema(ec, aLocale);
			}
		} catch (Throwable e) {
			CVDatabaseException exception = new CVDatabaseException(e);
			exception.appendLogInfo("ContentChannelWrapper.doSave() unable to save channel " + contentChannelName);
			throw exception;
		}
	}

	/** The schema of the documents of a new channel, with its root element (named after the reference key). */
	private void createResponseSchema(EOEditingContext ec, Locale aLocale) throws CVDatabaseException {
		XMLSchemaWrapper schemaWrapper = new XMLSchemaWrapper();
		schemaWrapper.setSchemaOwnerWrapper(this);
		schemaWrapper.setSchemaType(LookupCode.lookupCodeForSystemValue(ec, "SCHEMA_TYPE", ContentWrapper.RESPONSE_SCHEMA_TYPE));
		schemaWrapper.useSchemaForAttributes(ec, aLocale, null);
		schemaWrapper.setSchemaName(trimmed(contentChannelName));
		schemaWrapper.doSave(ec, aLocale);
	}

	private static Integer integerValue(String value) {
		return trimmed(value) == null ? null : Integer.valueOf(value.trim());
	}

	private void savePrivileges(EOEditingContext ec, ContentChannel channel, Site repository) throws CVDatabaseException {
		NSArray privileges = newContentChannelPrivileges(ec);
		for (int i = 0; i < privileges.count(); i++) {
			ContentChannelPrivilege privilege = (ContentChannelPrivilege) privileges.objectAtIndex(i);
			if (privilege.editingContext() == null) {
				ec.insertObject(privilege);
			}
			privilege.addObjectToBothSidesOfRelationshipWithKey(channel, "contentChannel");
		}
		if (rolePrivilegeDictionary != null) {
			NSArray roles = rolePrivilegeDictionary.allKeys();
			for (int i = 0; i < roles.count(); i++) {
				SecurityRole role = (SecurityRole) roles.objectAtIndex(i);
				NSArray given = (NSArray) rolePrivilegeDictionary.objectForKey(role);
				for (int j = 0; given != null && j < given.count(); j++) {
					ContentChannelPrivilege privilege = (ContentChannelPrivilege) given.objectAtIndex(j);
					if (role.contentChannelPrivileges() == null || !role.contentChannelPrivileges().containsObject(privilege)) {
						role.addObjectToBothSidesOfRelationshipWithKey(privilege, "contentChannelPrivileges");
					}
				}
			}
		} else if (repository != null && repository.securityRoles() != null) {
			NSArray roles = repository.securityRoles();
			for (int i = 0; i < roles.count(); i++) {
				SecurityRole role = (SecurityRole) roles.objectAtIndex(i);
				if (role.isDefaultAdministratorRole()) {
					for (int j = 0; j < privileges.count(); j++) {
						role.addObjectToBothSidesOfRelationshipWithKey((ContentChannelPrivilege) privileges.objectAtIndex(j), "contentChannelPrivileges");
					}
				}
			}
		}
	}

	/**
	 * Writes the channel's labels in the locale with the given country code (the channel name and
	 * the names of its schema attributes, keyed by their element paths) as a properties file into
	 * the repository's resource folder of the file store, for the delivery pages.
	 */
	public void writeResources(EOEditingContext ec, String siteRefKey, String countryCode) throws CVIOException {
		ContentChannel channel = schemaOwner;
		if (channel == null || channel.referenceKey() == null) {
			return;
		}
		Locale resourceLocale;
		try {
			resourceLocale = Locale.localeForLocaleCode(ec, countryCode);
		} catch (CVDatabaseException e) {
			throw new CVIOException(e);
		}
		Properties labels = new Properties();
		String name = channel.name(resourceLocale);
		if (name != null) {
			labels.setProperty(channel.referenceKey(), name);
		}
		NSArray attributes = channel.allAttributesForChannel();
		for (int i = 0; attributes != null && i < attributes.count(); i++) {
			XMLSchemaAttribute attribute = (XMLSchemaAttribute) attributes.objectAtIndex(i);
			String label = attribute.name(resourceLocale);
			if (attribute.xpath() != null && label != null) {
				labels.setProperty(attribute.xpath(), label);
			}
		}
		File folder = new File(new File(Application.getRepositoryProperty("file.store.dir"), siteRefKey), "resources");
		File file = new File(folder, channel.referenceKey() + "_" + countryCode + ".properties");
		OutputStream out = null;
		try {
			folder.mkdirs();
			out = new FileOutputStream(file);
			labels.store(out, channel.referenceKey());
		} catch (IOException e) {
			throw new CVIOException(e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					logger.warn("ContentChannelWrapper.writeResources() closing " + file, e);
				}
			}
		}
	}

	/**
	 * Adds a metadata schema to the channel: an XML schema of the given type whose root attribute
	 * is named after the type, with the given name in the locale. The caller commits.
	 */
	public void createMetaDataSchemaForChannel(EOEditingContext ec, String schemaTypeCode, String name, Locale aLocale) throws CVDatabaseException {
		try {
			XMLSchema schema = new XMLSchema();
			ec.insertObject(schema);
			schema.addObjectToBothSidesOfRelationshipWithKey(schemaOwner, "ownerChannel");
			schema.takeValueForKey(LookupCode.lookupCodeForSystemValue(ec, "SCHEMA_TYPE", schemaTypeCode), "schemaType");
			schema.setDisplayName(aLocale, name);
			XMLSchemaAttribute root = new XMLSchemaAttribute();
			ec.insertObject(root);
			root.addObjectToBothSidesOfRelationshipWithKey(schema, "schema");
			root.setDisplayName(aLocale, name);
			root.takeValueForKey(schemaTypeCode, "systemValue");
			root.takeValueForKey(SchemaAttributeWrapper.COMPLEX_TYPE, "attributeType");
			root.takeValueForKey("//" + schemaTypeCode, "xpath");
			root.setSortOrder(Integer.valueOf(1));
		} catch (Throwable e) {
			CVDatabaseException exception = new CVDatabaseException(e);
			exception.appendLogInfo("ContentChannelWrapper.createMetaDataSchemaForChannel() channel " + schemaOwner);
			throw exception;
		}
	}

	/**
	 * The wrapper of the root attribute of the channel's metadata schema, with its tree; null
	 * (logged) when the schema cannot be read.
	 */
	public SchemaAttributeWrapper createRootMetaDataNode(EOEditingContext ec, Locale aLocale) {
		try {
			LookupCode metaType = LookupCode.lookupCodeForSystemValue(ec, "SCHEMA_TYPE", METADATA_SCHEMA_TYPE);
			XMLSchemaWrapper schemaWrapper = new XMLSchemaWrapper();
			schemaWrapper.setSchemaOwnerWrapper(this);
			schemaWrapper.setSchemaType(metaType);
			schemaWrapper.useSchemaForAttributes(ec, aLocale, XMLSchema.schemaWithTypeAndOwner(ec, metaType, schemaOwner));
			return schemaWrapper.rootSchemaWrapper();
		} catch (Throwable e) {
			logger.error("ContentChannelWrapper.createRootMetaDataNode() no metadata schema for channel " + schemaOwner, e);
			return null;
		}
	}
}
