package com.renrevia.services.wrappers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVFTPException;
import com.renrevia.foundation.utilities.CVServerConnectionInfo;
import com.renrevia.foundation.xml.DOMHelper;
import com.renrevia.im.exceptions.IMEffectivityDateWarning;
import com.renrevia.im.exceptions.IMNotUpdateableException;
import com.renrevia.im.exceptions.IMObjectNotFoundException;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.Content;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentHistory;
import com.renrevia.model.ContentLocaleRequest;
import com.renrevia.model.ContentRecommendation;
import com.renrevia.model.ContentText;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.Site;
import com.renrevia.model.Task;
import com.renrevia.model.TranslationTask;
import com.renrevia.model.UserInformation;
import com.renrevia.model.Workflow;
import com.renrevia.model.WorkflowStep;
import com.renrevia.model.WorkflowTask;
import com.renrevia.model.XMLSchemaAttribute;
import com.renrevia.services.search.LuceneIndexerConsumer;
import com.renrevia.model.utilities.logs.security.SecurityAuditLog;
import com.renrevia.services.application.CVFTPHelper;
import com.renrevia.services.application.CVMailInfo;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.tasks.events.CreateContentChangedTask;
import com.renrevia.services.tasks.events.CreateTranslationTask;
import com.renrevia.services.tasks.events.CreateWorkflowTask;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

/**
 * Writes documents: new versions from a ContentWrapper (also translations and reverts), moves them
 * through their channel's workflow, publishes them, and keeps their history.
 *
 * Versions: every save is a new ContentText of the document in its locale, the latest one flagged
 * as such. A published save is the next major version (n.0), any other save the next minor
 * version (n.m+1); the first version is 1.0 when published, 0.1 otherwise.
 */
public class ContentHelper {

	private static final Logger logger = Logger.getLogger(ContentHelper.class);

	/** Lookup category of the entries of a document's history. */
	public static final String HISTORY_CATEGORY = "CONTENT_HISTORY";
	public static final String HISTORY_CREATED = "CREATED";
	public static final String HISTORY_MODIFIED = "MODIFIED";
	public static final String HISTORY_PUBLISHED = "PUBLISHED";
	public static final String HISTORY_PENDING = "PENDING";
	public static final String HISTORY_UNPUBLISHED = "UNPUBLISHED";
	public static final String HISTORY_APPROVED = "APPROVED";
	public static final String HISTORY_REJECTED = "REJECTED";
	public static final String HISTORY_COMMENT = "COMMENT";
	public static final String HISTORY_REVERTED = "REVERTED";
	public static final String HISTORY_TRANSLATED = "TRANSLATED";
	public static final String HISTORY_OWNER_CHANGED = "OWNER_CHANGED";

	// ------------------------------------------------------------------ saving

	/** Saves the wrapper's document as a new version, as the session's user, and commits. */
	public static ContentText writeContent(CVSession session, EOEditingContext ec, ContentWrapper wrapper, boolean publish, Locale locale)
			throws IMEffectivityDateWarning, IMNotUpdateableException, CVDatabaseException {
		return writeContent(ec, wrapper, publish, null, locale, false, null, session.mailInfo(), session.stagingConnectionInfo(),
				session.liveConnectionInfo(), session.activeUser(), session.activeSite(), session.activeLocale(), wrapper.comments(),
				true, wrapper.checkOutContent(), false, false);
	}

	/**
	 * Saves the wrapper's document as a new version of its document in the locale and commits;
	 * the wrapper then wraps the new version.
	 *
	 * @param publish publish the version now (otherwise it goes to its workflow step, if any)
	 * @param step the workflow step for the version, or null for the usual one
	 * @param keepOtherVersionsPublished whether other published versions of the locale stay published
	 * @param publishDate the publish date to record, or null for now
	 * @param writeHistory whether the save is entered in the document's history
	 * @param checkIn whether the document is checked in by this save
	 * @param suppressNotificationToOwner do not tell the owner about the change
	 * @param suppressTranslation do not request translations of the change
	 */
	public static ContentText writeContent(EOEditingContext ec, ContentWrapper wrapper, boolean publish, WorkflowStep step, Locale locale,
			boolean keepOtherVersionsPublished, NSTimestamp publishDate, CVMailInfo mailInfo, CVServerConnectionInfo stagingInfo,
			CVServerConnectionInfo liveInfo, UserInformation user, Site site, Locale activeLocale, String comments, boolean writeHistory,
			boolean checkIn, boolean suppressNotificationToOwner, boolean suppressTranslation)
			throws IMEffectivityDateWarning, IMNotUpdateableException, CVDatabaseException {
		// a wrapper out of edit mode (save as new) saves its document as a new document
		ContentText previous = wrapper.editMode() ? wrapper.contentText() : null;
		if (previous != null && user != null && previous.isCheckedOutByOtherUser(user)) {
			throw new IMNotUpdateableException("ContentHelper.writeContent() " + previous + " is checked out by another user");
		}
		ContentText saved;
		NSArray requested = NSArray.EmptyArray;
		try {
			Locale versionLocale = local(ec, (locale != null) ? locale : (wrapper.locale() != null ? wrapper.locale() : activeLocale));
			saved = newVersion(ec, wrapper, versionLocale, publish, local(ec, user), local(ec, site));
			placeInWorkflow(saved, wrapper, previous, publish, step);
			if (previous != null && saved.workflowStep() != null && saved.workflowStep().equals(previous.workflowStep())) {
				// saved again in the same step: the step's open task follows the new version
				NSArray open = WorkflowTask.openTaskForRecord(local(ec, previous));
				for (int i = 0; i < open.count(); i++) {
					((Task) open.objectAtIndex(i)).addObjectToBothSidesOfRelationshipWithKey(saved, "contentText");
				}
			}
			if (previous != null && saved.workflowStep() != null && !saved.workflowStep().equals(previous.workflowStep())) {
				// moved into another step: the previous step's open tasks are done
				closeWorkflowTasks(local(ec, previous), local(ec, user), HISTORY_MODIFIED);
			}
			if (publish) {
				saved.publishRecord(true, keepOtherVersionsPublished);
				if (publishDate != null) {
					saved.setPublishDate(publishDate);
				}
			}
			if (checkIn && saved.content() != null) {
				saved.content().takeValueForKey(AbstractEO.no(), "checkedOut");
				saved.content().takeValueForKey(null, "checkedOutById");
				if (previous != null) {
					local(ec, previous).checkInContent();
				}
			}
			if (writeHistory) {
				writeHistory(ec, saved, user, comments, previous == null ? HISTORY_CREATED : HISTORY_MODIFIED);
				if (publish) {
					writeHistory(ec, saved, user, null, HISTORY_PUBLISHED);
				}
			}
			if (!suppressTranslation && saved.isBaseLocale()) {
				requested = requestTranslations(saved);
			}
			if (wrapper.contentRecommendation()) {
				completeRecommendation(ec, wrapper.getRecommendationWrapper(), saved, local(ec, user), comments);
			}
			storeFiles(saved, previous, wrapper, publish, stagingInfo, liveInfo);
			storeMetaData(saved.content(), wrapper, stagingInfo, liveInfo);
			ec.saveChanges();
			LuceneIndexerConsumer.indexContentTextRecord(saved);
			wrapper.setContentText(saved);
			wrapper.setYesClickForPublish(false);
		} catch (Throwable e) {
			CVDatabaseException exception = new CVDatabaseException(e);
			exception.appendLogInfo("ContentHelper.writeContent() unable to save " + (previous != null ? previous.documentID() : "a new document"));
			throw exception;
		}
		if (!suppressNotificationToOwner && saved.owner() != null && !saved.owner().equals(local(ec, user))) {
			CreateContentChangedTask.postEvent(saved, mailInfo, site);
		}
		// the translations this save requested get their tasks, as those requested on the review page do
		for (int i = 0; i < requested.count(); i++) {
			ContentLocaleRequest request = (ContentLocaleRequest) requested.objectAtIndex(i);
			CreateTranslationTask.postEvent(new NSArray(request), saved, request.locale().localeDesc(), mailInfo, site, null);
		}
		// a version that enters a workflow step gets the step's task
		WorkflowStep previousStep = (previous != null) ? previous.workflowStep() : null;
		if (!publish && saved.workflowStep() != null && !saved.workflowStep().equals(previousStep)) {
			if (!createWorkFlowTask(ec, saved, site, user, mailInfo)) {
				CreateWorkflowTask.postEvent(saved, null, null, mailInfo, "NEW", site, saved.locale(), user);
			}
		}
		if (publish) {
			checkForGapsAndOverlaps(saved);
		}
		return saved;
	}

	/** Closes the open workflow tasks of the version, as done by the user. */
	private static void closeWorkflowTasks(ContentText version, UserInformation user, String comments) {
		NSArray open = WorkflowTask.openTaskForRecord(version);
		for (int i = 0; i < open.count(); i++) {
			((Task) open.objectAtIndex(i)).closeTask(user, comments);
		}
	}

	/** The object as an object of the editing context (the session's objects may live in another one). */
	private static <T extends EOEnterpriseObject> T local(EOEditingContext ec, T eo) {
		if (eo == null || eo.editingContext() == ec || eo.editingContext() == null) {
			return eo;
		}
		return (T) EOUtilities.localInstanceOfObject(ec, eo);
	}

	/** Closes the recommendation the document was written for, and the task it was opened from (or else its own open task). */
	private static void completeRecommendation(EOEditingContext ec, ContentRecommendationWrapper recommendationWrapper, ContentText saved,
			UserInformation user, String comments) {
		if (recommendationWrapper == null || recommendationWrapper.getRecommendation() == null) {
			return;
		}
		ContentRecommendation recommendation = local(ec, recommendationWrapper.getRecommendation());
		recommendation.takeValueForKey(Integer.valueOf(ContentRecommendation.STATUS_COMPLETED), "status");
		recommendation.takeValueForKey(user != null ? user.guid() : null, "completedUserID");
		recommendation.takeValueForKey(user != null ? user.login() : null, "completedUserName");
		recommendation.takeValueForKey(saved.content(), "content");
		recommendation.takeValueForKey(saved.documentID(), "documentID");
		if (recommendationWrapper.attachedTask() != null) {
			local(ec, recommendationWrapper.attachedTask()).closeTask(user, comments);
		} else if (recommendation.task() != null && recommendation.task().status().intValue() < Task.STATUS_IGNORED) {
			recommendation.task().closeTask(user, comments);
		}
	}

	/**
	 * Stores the files of a new version in the staging server (and, when it is published, the
	 * live server): the files of the version it is made from, and the files uploaded with it
	 * (secured ones in the "secure" folder). Nothing happens without a staging server or files.
	 */
	private static void storeFiles(ContentText version, ContentText filesFrom, AbstractContentWrapper uploads, boolean publish,
			CVServerConnectionInfo stagingInfo, CVServerConnectionInfo liveInfo) throws CVFTPException, IOException {
		boolean hasUploads = uploads != null && (!uploads.getUploadedFiles().isEmpty() || !uploads.getSecuredUploadedFiles().isEmpty());
		boolean hasOldFiles = ContentWrapper.hasAttachments(filesFrom);
		if (stagingInfo == null || (!hasUploads && !hasOldFiles)) {
			return;
		}
		Site site = version.content().ownerSite();
		String repositoryKey = (site.rootParent() != null ? site.rootParent() : site).referenceKey();
		File local = Files.createTempDirectory("content-" + version.guid()).toFile();
		try {
			if (hasOldFiles) {
				CVFTPHelper.copyContentResourceFilesToDirectory(stagingInfo, repositoryKey, filesFrom, local, true);
			}
			if (hasUploads) {
				for (File file : uploads.getUploadedFiles()) {
					Files.copy(file.toPath(), new File(local, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				File secure = new File(local, CVFTPHelper.SECURE_DIRECTORY);
				for (File file : uploads.getSecuredUploadedFiles()) {
					secure.mkdirs();
					Files.copy(file.toPath(), new File(secure, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			if (publish && liveInfo != null) {
				CVFTPHelper.copyDirectoryToLiveAndStagingContentResourceLocation(stagingInfo, liveInfo, repositoryKey, local, version, null);
			} else {
				CVFTPHelper.copyDirectoryToStagingContentResourceLocation(stagingInfo, repositoryKey, local, version, null);
			}
		} finally {
			FileUtils.deleteDirectory(local);
		}
	}

	/**
	 * Puts the metadata document edited with the version (the edit form shows it with the
	 * document) into the content record, and stores the files uploaded into it.
	 */
	private static void storeMetaData(Content content, ContentWrapper wrapper, CVServerConnectionInfo stagingInfo, CVServerConnectionInfo liveInfo)
			throws CVFTPException {
		ContentMetaDataWrapper meta = wrapper.contentMetaDataWrapper();
		if (content == null || meta == null || meta.document() == null || !wrapper.channelHasMetaData()) {
			return;
		}
		content.takeValueForKey(DOMHelper.printOmitXMLDeclaration(meta.document()), ContentMetaDataWrapper.METADATA_XML_KEY);
		if (stagingInfo != null && (!meta.getUploadedFiles().isEmpty() || !meta.getSecuredUploadedFiles().isEmpty())) {
			Site site = content.ownerSite();
			CVFTPHelper.saveContentMetaDataFiles(stagingInfo, liveInfo, (site.rootParent() != null ? site.rootParent() : site).referenceKey(), content,
					meta.getUploadedFiles(), meta.getSecuredUploadedFiles());
		}
	}

	/** A new version (inserted) of the wrapper's document, with the wrapper's values. */
	private static ContentText newVersion(EOEditingContext ec, ContentWrapper wrapper, Locale locale, boolean publish, UserInformation user, Site site)
			throws Exception {
		ContentChannel channel = wrapper.schemaOwner();
		Content content = wrapper.editMode() ? wrapper.content() : null;
		boolean newDocument = content == null;
		if (newDocument) {
			content = newContent(ec, channel, locale, user, site, wrapper.parentContentText());
		}
		ContentText latest = content.latestContentTextForLocale(locale);
		ContentText version = new ContentText();
		ec.insertObject(version);
		version.addObjectToBothSidesOfRelationshipWithKey(content, "content");
		version.takeValueForKey(channel != null ? channel : content.contentChannel(), "contentChannel");
		version.takeValueForKey(locale, "locale");
		version.takeValueForKey(locale != null ? locale.guid() : null, "localeID");
		version.takeValueForKey(content.documentID(), "documentID");
		version.takeValueForKey(content.guid(), "contentID");
		version.takeValueForKey(content.ownerSite(), "site");
		UserInformation owner = (latest != null && latest.owner() != null) ? latest.owner() : user;
		version.takeValueForKey(owner, "owner");
		version.takeValueForKey(owner != null ? owner.fullName() : null, "ownerName");
		version.takeValueForKey(user, "userInformation");
		version.takeValueForKey(user != null ? user.fullName() : null, "userName");
		version.takeValueForKey(new NSTimestamp(), "createDate");
		if (latest == null) {
			version.setMajorVersion(Integer.valueOf(publish ? 1 : 0));
			version.setMinorVersion(Integer.valueOf(publish ? 0 : 1));
		} else {
			int major = latest.majorVersion() == null ? 0 : latest.majorVersion().intValue();
			int minor = latest.minorVersion() == null ? 0 : latest.minorVersion().intValue();
			version.setMajorVersion(Integer.valueOf(publish ? major + 1 : major));
			version.setMinorVersion(Integer.valueOf(publish ? 0 : minor + 1));
			latest.takeValueForKey(AbstractEO.no(), "latestVersion");
			version.setBasedLocaleID(latest.basedLocaleID());
			version.setBasedMajorVersion(latest.basedMajorVersion());
			version.setBasedMinorVersion(latest.basedMinorVersion());
		}
		version.takeValueForKey(AbstractEO.yes(), "latestVersion");
		version.takeValueForKey(AbstractEO.no(), "published");
		version.takeValueForKey(AbstractEO.no(), "pending");
		XMLSchemaAttribute root = XMLSchemaAttribute.rootAttributeForSchemaTypeAndOwner(ec, "RESPONSE", version.contentChannel());
		if (root != null && wrapper.document() != null) {
			// the schema's counter attributes are numbered where empty; a new document (also one saved as new) takes new numbers
			if (newDocument) {
				XMLSchemaAttribute.setCounterAttributesValueToBlank(root.schema(), wrapper.document());
			}
			XMLSchemaAttribute.createCounterAttributesForDocument(root.schema(), wrapper.document());
		}
		version.setXml(wrapper.document() != null ? DOMHelper.printOmitXMLDeclaration(wrapper.document()) : null);
		NSMutableArray masters = new NSMutableArray();
		for (int i = 0; root != null && i < root.schema().schemaAttributes().count(); i++) {
			if (root.schema().schemaAttributes().objectAtIndex(i).isMasterIdentifier()) {
				masters.addObject(root.schema().schemaAttributes().objectAtIndex(i));
			}
		}
		version.setIndexMasterIdentifiers(Content.masterIdentifiers(version.xml(), masters));
		EOBaseWrapper.syncToMany(version, "views", wrapper.sites());
		EOBaseWrapper.syncToMany(version, "categories", wrapper.selectedCategoryTags());
		EOBaseWrapper.syncToMany(version, "userGroups", wrapper.selectedSecurityTags());
		version.setDisplayStartDate(wrapper.displayStartDate());
		version.setDisplayEndDate(wrapper.displayEndDate());
		version.takeValueForKey(wrapper.displayReviewDate(), "reviewDate");
		version.takeValueForKey(wrapper.eventStartDate(), "eventStartDate");
		version.takeValueForKey(wrapper.eventEndDate(), "eventEndDate");
		version.takeValueForKey(wrapper.priorityLevel(), "priorityLevel");
		return version;
	}

	/** A new document (inserted) of the channel, numbered from the channel's counter. */
	private static Content newContent(EOEditingContext ec, ContentChannel channel, Locale locale, UserInformation user, Site site, ContentText parent) {
		Content content = new Content();
		ec.insertObject(content);
		content.takeValueForKey(channel, "contentChannel");
		content.takeValueForKey(locale, "locale");
		content.takeValueForKey(site, "ownerSite");
		content.takeValueForKey(user != null ? user.guid() : null, "ownerID");
		content.takeValueForKey(user != null ? user.fullName() : null, "ownerName");
		if (parent != null && parent.content() != null) {
			content.addObjectToBothSidesOfRelationshipWithKey(parent.content(), "parent");
		}
		if (channel != null) {
			long number = Math.max(1, channel.fetchCurrentCounter());
			String prefix = (channel.counterPrefix() != null) ? channel.counterPrefix() : "";
			content.takeValueForKey(prefix + number, "documentID");
			channel.takeValueForKey(Long.valueOf(number + 1), "counter");
		}
		return content;
	}

	/**
	 * Puts a version that is not published into its workflow step: the given one; else the step of
	 * the previous version, unless the changes send it back to the start; else the first step.
	 */
	private static void placeInWorkflow(ContentText version, ContentWrapper wrapper, ContentText previous, boolean publish, WorkflowStep step) {
		Workflow workflow = wrapper.getWorkflow();
		if (publish || workflow == null) {
			version.setWorkflowStep(null);
			return;
		}
		WorkflowStep target = step;
		if (target == null && previous != null && previous.workflowStep() != null && !wrapper.contentHasChangesThatAffectWorklow()) {
			target = previous.workflowStep();
		}
		if (target == null) {
			target = WorkflowStep.firstWorkflowStepForWorkflow(workflow);
		}
		version.setWorkflowStep(target);
	}

	/**
	 * Requests translations of a new version of the base locale into the channel's translation
	 * locales (an open request of a locale takes the new version); returns the new requests.
	 */
	private static NSArray requestTranslations(ContentText version) {
		NSMutableArray created = new NSMutableArray();
		ContentChannel channel = version.contentChannel();
		NSArray locales = (channel != null) ? (NSArray) channel.valueForKey("translationLocales") : null;
		for (int i = 0; locales != null && i < locales.count(); i++) {
			Locale target = (Locale) locales.objectAtIndex(i);
			if (target.equals(version.locale())) {
				continue;
			}
			ContentLocaleRequest request = openLocaleRequest(version.content(), target);
			if (request == null) {
				created.addObject(version.content().createContentLocaleRequest(version, target));
			} else {
				request.takeValueForKey(version.majorVersion(), "requestMajorVersion");
				request.takeValueForKey(version.minorVersion(), "requestMinorVersion");
			}
		}
		return created;
	}

	private static ContentLocaleRequest openLocaleRequest(Content content, Locale locale) {
		NSArray requests = content.activeLocalizedRequests();
		for (int i = 0; i < requests.count(); i++) {
			ContentLocaleRequest request = (ContentLocaleRequest) requests.objectAtIndex(i);
			if (locale.equals(request.locale())) {
				return request;
			}
		}
		return null;
	}

	/**
	 * Saves the localized wrapper's document as a new version of the source document in the
	 * localized wrapper's locale, based on the source version, as the session's user, and commits.
	 */
	public static ContentText writeLocalizedContentText(EOEditingContext ec, CVSession session, ContentWrapper source, ContentWrapper localized,
			boolean isContent, boolean publish, boolean copiedFromSource) throws CVDatabaseException, CVFTPException {
		return writeLocalizedContentText(ec, session.activeSite(), session.activeUser(), null, session.stagingConnectionInfo(),
				session.liveConnectionInfo(), session.mailInfo(), source, localized, localized.comments(), isContent, publish, copiedFromSource);
	}

	/**
	 * Saves a translation: the localized wrapper's document as a new version of the source's
	 * document in the localized locale, recording the source version it is based on; the request
	 * for that translation is fulfilled. A first translation, or one copied from the source
	 * (copiedFromSource), takes the source's views, categories, user groups and display dates. A
	 * given owner becomes the owner of the translation. Commits.
	 */
	public static ContentText writeLocalizedContentText(EOEditingContext ec, Site site, UserInformation user, UserInformation owner,
			CVServerConnectionInfo stagingInfo, CVServerConnectionInfo liveInfo, CVMailInfo mailInfo, ContentWrapper source,
			ContentWrapper localized, String comments, boolean isContent, boolean publish, boolean copiedFromSource)
			throws CVDatabaseException, CVFTPException {
		ContentText sourceVersion = source.contentText();
		if (sourceVersion == null) {
			throw new CVDatabaseException("ContentHelper.writeLocalizedContentText(): the source has no version");
		}
		try {
			localized.setSchemaOwner(source.schemaOwner());
			if (localized.content() == null && localized.contentText() == null) {
				localized.setContent(sourceVersion.content());
			}
			// a translation is a version of the source's document, also when opened from its task
			localized.setEditMode(true);
			if (copiedFromSource || localized.contentText() == null) {
				localized.setSites(source.sites());
				localized.setSelectedCategoryTags(source.selectedCategoryTags());
				localized.setSelectedSecurityTags(source.selectedSecurityTags());
				localized.setDisplayStartDate(source.displayStartDate());
				localized.setDisplayEndDate(source.displayEndDate());
			}
			Locale locale = local(ec, localized.locale());
			ContentText version = newVersion(ec, localized, locale, publish, local(ec, user), local(ec, site));
			version.setBasedLocaleID(sourceVersion.locale() != null ? sourceVersion.locale().guid() : null);
			version.setBasedMajorVersion(sourceVersion.majorVersion());
			version.setBasedMinorVersion(sourceVersion.minorVersion());
			if (owner != null) {
				version.takeValueForKey(owner, "owner");
				version.takeValueForKey(owner.fullName(), "ownerName");
			}
			placeInWorkflow(version, localized, localized.contentText(), publish, null);
			if (publish) {
				version.publishRecord(true, false);
			}
			ContentLocaleRequest request = openLocaleRequest(version.content(), locale);
			if (request != null) {
				// the request is fulfilled: its translation tasks are done
				TranslationTask.clearTasksForContentLocaleRequest(request, local(ec, user));
				version.content().removeObjectFromBothSidesOfRelationshipWithKey(request, "contentLocaleRequests");
				ec.deleteObject(request);
			}
			storeFiles(version, copiedFromSource ? sourceVersion : null, localized, publish, stagingInfo, liveInfo);
			writeHistory(ec, version, user, comments, HISTORY_TRANSLATED);
			if (publish) {
				writeHistory(ec, version, user, null, HISTORY_PUBLISHED);
			}
			ec.saveChanges();
			localized.setContentText(version);
			return version;
		} catch (Throwable e) {
			CVDatabaseException exception = new CVDatabaseException(e);
			exception.appendLogInfo("ContentHelper.writeLocalizedContentText() unable to save the translation of " + sourceVersion.documentID());
			throw exception;
		}
	}

	/**
	 * Saves the wrapped (earlier) version again as the newest version of its locale and returns a
	 * wrapper of the new version. Commits.
	 */
	public static ContentWrapper writeRevertedContentText(EOEditingContext ec, CVSession session, ContentWrapper wrapper)
			throws CVDatabaseException, CVFTPException {
		ContentText old = wrapper.contentText();
		try {
			ContentWrapper copy = new ContentWrapper();
			copy.setContentText(old);
			ContentText version = newVersion(ec, copy, old.locale(), false, session.activeUser(), session.activeSite());
			placeInWorkflow(version, copy, null, false, null);
			storeFiles(version, old, null, false, session.stagingConnectionInfo(), session.liveConnectionInfo());
			writeHistory(ec, version, session.activeUser(), "REVERTED FROM " + old.version(), HISTORY_REVERTED);
			ec.saveChanges();
			ContentWrapper result = new ContentWrapper();
			result.setContentText(version);
			result.setPreviousPage(wrapper.previousPage());
			return result;
		} catch (Throwable e) {
			CVDatabaseException exception = new CVDatabaseException(e);
			exception.appendLogInfo("ContentHelper.writeRevertedContentText() unable to revert to " + old);
			throw exception;
		}
	}

	/**
	 * Warns when the display dates of the published version leave a gap to, or overlap with, the
	 * other published versions of the document in its locale (the version before it and after it).
	 */
	public static void checkForGapsAndOverlaps(ContentText version) throws IMEffectivityDateWarning {
		if (version == null || version.content() == null) {
			return;
		}
		ContentText before = null;
		ContentText after = null;
		NSArray versions = version.content().contentTextList();
		for (int i = 0; versions != null && i < versions.count(); i++) {
			ContentText other = (ContentText) versions.objectAtIndex(i);
			if (other == version || !other.isPublished() || other.locale() == null || !other.locale().equals(version.locale())) {
				continue;
			}
			if (compareVersions(other, version) < 0) {
				if (before == null || compareVersions(other, before) > 0) {
					before = other;
				}
			} else if (after == null || compareVersions(other, after) < 0) {
				after = other;
			}
		}
		String startGap = null, startOverlap = null, endGap = null, endOverlap = null;
		if (before != null && before.displayEndDate() != null && version.displayStartDate() != null) {
			if (before.displayEndDate().before(version.displayStartDate())) {
				startGap = before.version();
			} else if (before.displayEndDate().after(version.displayStartDate())) {
				startOverlap = before.version();
			}
		}
		if (after != null && after.displayStartDate() != null && version.displayEndDate() != null) {
			if (version.displayEndDate().before(after.displayStartDate())) {
				endGap = after.version();
			} else if (version.displayEndDate().after(after.displayStartDate())) {
				endOverlap = after.version();
			}
		}
		if (startGap != null || startOverlap != null || endGap != null || endOverlap != null) {
			throw new IMEffectivityDateWarning(startGap, startOverlap, endGap, endOverlap);
		}
	}

	private static int compareVersions(ContentText a, ContentText b) {
		int c = Integer.compare(intValue(a.majorVersion()), intValue(b.majorVersion()));
		return c != 0 ? c : Integer.compare(intValue(a.minorVersion()), intValue(b.minorVersion()));
	}

	private static int intValue(Integer value) {
		return value == null ? 0 : value.intValue();
	}

	/** Gives the document and its other locales' latest versions the display dates of the master version. */
	public static void synchronizeDisplayStartAndEndDateWithMasterContent(EOEditingContext ec, Site site, Content content, ContentText master)
			throws CVDatabaseException {
		if (content == null || master == null) {
			return;
		}
		content.setDisplayStartDate(master.displayStartDate());
		content.setDisplayEndDate(master.displayEndDate());
		NSArray versions = content.contentTextList();
		for (int i = 0; versions != null && i < versions.count(); i++) {
			ContentText other = (ContentText) versions.objectAtIndex(i);
			if (other != master && other.isLatestVersion() && other.locale() != null && !other.locale().equals(master.locale())) {
				other.setDisplayStartDate(master.displayStartDate());
				other.setDisplayEndDate(master.displayEndDate());
			}
		}
	}

	/** Deletes the minor (draft) versions of the locale that are older than the published version. */
	public static void removeMinorVersions(EOEditingContext ec, Site site, CVServerConnectionInfo stagingInfo, ContentText published)
			throws CVDatabaseException {
		if (published == null || published.content() == null) {
			return;
		}
		NSArray versions = new NSArray(published.content().contentTextList());
		for (int i = 0; i < versions.count(); i++) {
			ContentText other = (ContentText) versions.objectAtIndex(i);
			if (other != published && intValue(other.minorVersion()) != 0 && !other.isPublished() && other.locale() != null
					&& other.locale().equals(published.locale()) && compareVersions(other, published) < 0) {
				other.prepareForDeletion();
				published.content().removeObjectFromBothSidesOfRelationshipWithKey(other, "contentTextList");
				ec.deleteObject(other);
			}
		}
	}

	// ------------------------------------------------------------------ history

	/** A history entry of the version with the lookup code of the given system value. */
	private static ContentHistory writeHistory(EOEditingContext ec, ContentText version, UserInformation user, String comments, String code)
			throws CVDatabaseException {
		ContentHistory entry = ContentHistory.createdAndInitializeHistoryRecord(ec, version, user, null);
		entry.takeValueForKey(LookupCode.lookupCodeForSystemValue(ec, HISTORY_CATEGORY, code), "descLookupCode");
		entry.takeValueForKey(comments, "comments");
		return entry;
	}

	public static void writeHistoryForPublish(EOEditingContext ec, ContentText version, UserInformation user, String comments, NSTimestamp publishDate)
			throws CVDatabaseException {
		writeHistory(ec, version, user, comments, HISTORY_PUBLISHED);
		if (publishDate != null) {
			version.setPublishDate(publishDate);
		}
	}

	public static void writeHistoryForPendingPublish(EOEditingContext ec, ContentText version, UserInformation user, String comments, NSTimestamp publishDate)
			throws CVDatabaseException {
		writeHistory(ec, version, user, comments, HISTORY_PENDING);
		if (publishDate != null) {
			version.setPublishDate(publishDate);
		}
	}

	public static void writeHistoryForUnPublish(EOEditingContext ec, ContentText version, UserInformation user, String comments)
			throws CVDatabaseException {
		writeHistory(ec, version, user, comments, HISTORY_UNPUBLISHED);
	}

	/** Records a workflow comment on the version (committed). */
	public static void writeHistoryForWorkflowComment(EOEditingContext ec, ContentText version, UserInformation user, String comments)
			throws CVDatabaseException {
		writeHistory(ec, version, user, comments, HISTORY_COMMENT);
		ec.saveChanges();
	}

	/** The user of the latest history entry of the document made in the workflow step, or null. */
	public static UserInformation getLastUserToActOnStep(EOEditingContext ec, ContentText version, WorkflowStep step) {
		if (version == null || step == null || version.content() == null) {
			return null;
		}
		ContentHistory latest = null;
		NSArray versions = version.content().contentTextList();
		for (int i = 0; versions != null && i < versions.count(); i++) {
			NSArray entries = (NSArray) ((ContentText) versions.objectAtIndex(i)).valueForKey("contentHistories");
			for (int j = 0; entries != null && j < entries.count(); j++) {
				ContentHistory entry = (ContentHistory) entries.objectAtIndex(j);
				if (step.guid().equals(entry.workflowStepID()) && entry.valueForKey("user") != null
						&& (latest == null || entry.dateAdded().after(latest.dateAdded()))) {
					latest = entry;
				}
			}
		}
		return latest == null ? null : (UserInformation) latest.valueForKey("user");
	}

	// ------------------------------------------------------------------ workflow

	/** Approves the version's current step: it moves to the next step, or is published at the end. */
	public static void advanceWorkflow(EOEditingContext ec, ContentWrapper wrapper, CVSession session, String comments)
			throws IMEffectivityDateWarning, IMNotUpdateableException, CVDatabaseException {
		ContentText version = wrapper.contentText();
		if (version == null || version.workflowStep() == null) {
			throw new IMNotUpdateableException("ContentHelper.advanceWorkflow() the version is in no workflow step: " + version);
		}
		advanceWorkflowToStep(ec, wrapper, session, comments, version.workflowStep());
	}

	/**
	 * Approves the version's steps up to and including the given one (the fast approval approves
	 * through the user's last step) and moves it to the step after that; past the last step the
	 * workflow ends, and the version is published unless its workflow says not to. Commits.
	 */
	public static void advanceWorkflowToStep(EOEditingContext ec, ContentWrapper wrapper, CVSession session, String comments, WorkflowStep step)
			throws IMEffectivityDateWarning, IMNotUpdateableException, CVDatabaseException {
		ContentText version = wrapper.contentText();
		if (version == null) {
			throw new IMNotUpdateableException("ContentHelper.advanceWorkflowToStep() no version to advance");
		}
		Workflow workflow = (version.workflowStep() != null) ? version.workflowStep().workflow() : wrapper.getWorkflow();
		boolean publish = false;
		try {
			writeHistory(ec, version, session.activeUser(), comments, HISTORY_APPROVED);
			step = (step != null) ? step.nextWorkflowStep() : null;
			version.setWorkflowStep(step);
			if (step == null && (workflow == null || !workflow.doNotPublishAtEnd())) {
				// published as the next major version, as newVersion numbers a published save
				version.setMajorVersion(Integer.valueOf(version.latestVersionContentText().majorVersion().intValue() + 1));
				version.setMinorVersion(Integer.valueOf(0));
				version.publishRecord(true, false);
				writeHistory(ec, version, session.activeUser(), null, HISTORY_PUBLISHED);
				publish = true;
			}
			ec.saveChanges();
		} catch (Throwable e) {
			CVDatabaseException exception = new CVDatabaseException(e);
			exception.appendLogInfo("ContentHelper.advanceWorkflowToStep() unable to advance " + version);
			throw exception;
		}
		if (publish) {
			checkForGapsAndOverlaps(version);
		}
	}

	/** Rejects the version's current step: it goes back to the given step, or to the workflow's first. Commits. */
	public static void rejectWorkflow(EOEditingContext ec, ContentWrapper wrapper, CVSession session, String comments, WorkflowStep step)
			throws CVDatabaseException {
		ContentText version = wrapper.contentText();
		try {
			writeHistory(ec, version, session.activeUser(), comments, HISTORY_REJECTED);
			WorkflowStep target = step;
			if (target == null) {
				Workflow workflow = (version.workflowStep() != null) ? version.workflowStep().workflow() : wrapper.getWorkflow();
				target = (workflow != null) ? WorkflowStep.firstWorkflowStepForWorkflow(workflow) : null;
			}
			version.setWorkflowStep(target);
			ec.saveChanges();
		} catch (Throwable e) {
			CVDatabaseException exception = new CVDatabaseException(e);
			exception.appendLogInfo("ContentHelper.rejectWorkflow() unable to reject " + version);
			throw exception;
		}
	}

	/**
	 * The task for the version's new workflow step after an approval or rejection (action
	 * APPROVED / REJECTED). With the repository's auto-assignment for the action, the task goes to
	 * the user who last acted on the step, if that user may still perform it.
	 */
	public static void generateWorkFlowTask(ContentWrapper wrapper, String comments, String action, Site site, CVMailInfo mailInfo,
			UserInformation user, Locale locale, EOEditingContext ec) throws IMObjectNotFoundException {
		ContentText version = wrapper.contentText();
		if (version == null) {
			throw new IMObjectNotFoundException("ContentHelper.generateWorkFlowTask() no version in the wrapper");
		}
		WorkflowStep step = version.workflowStep();
		if (step == null) {
			// the workflow has ended: its last task is done
			closeWorkflowTasks(version, user, action);
			ec.saveChanges();
			return;
		}
		Site repository = (site != null && site.rootParent() != null) ? site.rootParent() : site;
		String autoAssign = (repository == null) ? null
				: (HISTORY_REJECTED.equals(action) ? repository.autoAssignOnReject() : repository.autoAssignOnApprove());
		UserInformation assignee = null;
		if (AbstractEO.yes().equalsIgnoreCase(autoAssign)) {
			UserInformation last = getLastUserToActOnStep(ec, version, step);
			if (last != null && step.userCanPerformStep(last)) {
				assignee = last;
			}
		}
		CreateWorkflowTask.postEvent(version, assignee, comments, mailInfo, action, site, (locale != null ? locale : version.locale()), user);
	}

	/**
	 * For a version that entered its workflow's first step: when the repository assigns new tasks
	 * to their creator and the user may perform the step, creates the task assigned to the user.
	 * Returns whether it did (so that no unassigned task is needed).
	 */
	public static boolean createWorkFlowTask(EOEditingContext ec, ContentText version, Site site, UserInformation user, CVMailInfo mailInfo) {
		WorkflowStep step = (version != null) ? version.workflowStep() : null;
		Site repository = (site != null && site.rootParent() != null) ? site.rootParent() : site;
		if (step == null || repository == null || user == null || !AbstractEO.yes().equalsIgnoreCase(repository.autoAssignOnInit())
				|| !step.userCanPerformStep(user)) {
			return false;
		}
		CreateWorkflowTask.postEvent(version, user, null, mailInfo, "NEW", site, version.locale(), user);
		return true;
	}

	// ------------------------------------------------------------------ owner and deletion

	/** Makes the user the owner of the document and of its versions, and commits. */
	public static void changeOwnerInformation(EOEditingContext ec, ContentText version, UserInformation owner) {
		Content content = version.content();
		NSArray versions = (content != null) ? content.contentTextList() : new NSArray(version);
		for (int i = 0; versions != null && i < versions.count(); i++) {
			ContentText each = (ContentText) versions.objectAtIndex(i);
			each.takeValueForKey(owner, "owner");
			each.takeValueForKey(owner.fullName(), "ownerName");
		}
		if (content != null) {
			content.takeValueForKey(owner.guid(), "ownerID");
			content.takeValueForKey(owner.fullName(), "ownerName");
		}
		ec.saveChanges();
	}

	/** Deletes the document with its versions and replies (the caller commits). */
	public static void deleteContentAction(EOEditingContext ec, Content content) throws CVDatabaseException, CVFTPException {
		try {
			content.traverseChildrenForDeletion(true);
			ec.deleteObject(content);
		} catch (Throwable e) {
			CVDatabaseException exception = new CVDatabaseException(e);
			exception.appendLogInfo("ContentHelper.deleteContentAction() unable to delete " + content);
			throw exception;
		}
	}

	// ------------------------------------------------------------------ security patterns

	/** True when the value matches the attribute's security pattern (or it has none). */
	public static boolean schemaAttributeRegexPatternMatcher(XMLSchemaAttribute attribute, String value) {
		String regex = (attribute == null) ? null : (String) attribute.valueForKey("securityRegex");
		if (regex == null || regex.trim().length() == 0 || value == null) {
			return true;
		}
		return Pattern.compile(regex, Pattern.DOTALL).matcher(value).matches();
	}

	/** Writes a security audit entry for a value that failed the attribute's security pattern. */
	public static void schemaAttributeESAPISecurityLog(XMLSchemaAttribute attribute, String elementPath, String value, String documentID,
			String ipAddress, UserInformation user, Locale locale, Site site) {
		StringBuilder comments = new StringBuilder("VALUE FAILED SECURITY PATTERN OF ATTRIBUTE ");
		comments.append(attribute != null ? attribute.systemValue() : "");
		if (elementPath != null) {
			comments.append(" AT ").append(elementPath);
		}
		comments.append(" IN DOCUMENT ").append(documentID).append(": ").append(value);
		SecurityAuditLog.info(SecurityAuditLog.SecurityAction.SECURITY_ESAPI_LOG, locale, site, user, comments.toString(), ipAddress);
	}

	/**
	 * Checks every value of the translated document against its attribute's security pattern
	 * (attributes found by their paths); failures are written to the security audit log. True
	 * when all values pass.
	 */
	public static boolean validateContentAttributesAgainstSecurityRegexForContentTranslation(ContentWrapper source, ContentWrapper translation,
			String ipAddress, UserInformation user) throws XPathExpressionException {
		Document doc = translation.document();
		ContentChannel channel = (source.schemaOwner() != null) ? source.schemaOwner() : translation.schemaOwner();
		if (doc == null || channel == null) {
			return true;
		}
		boolean valid = true;
		XPath xpath = XPathFactory.newInstance().newXPath();
		NSArray attributes = channel.allAttributesForChannel();
		String documentID = (source.content() != null) ? source.content().documentID() : null;
		Site site = (source.content() != null) ? source.content().ownerSite() : null;
		for (int i = 0; i < attributes.count(); i++) {
			XMLSchemaAttribute attribute = (XMLSchemaAttribute) attributes.objectAtIndex(i);
			if (attribute.xpath() == null || (attribute.children() != null && attribute.children().count() > 0)) {
				continue;
			}
			NodeList nodes = (NodeList) xpath.evaluate(attribute.xpath(), doc, XPathConstants.NODESET);
			for (int j = 0; j < nodes.getLength(); j++) {
				String value = nodes.item(j).getTextContent();
				if (!schemaAttributeRegexPatternMatcher(attribute, value)) {
					valid = false;
					schemaAttributeESAPISecurityLog(attribute, attribute.xpath(), value, documentID, ipAddress, user, translation.locale(), site);
				}
			}
		}
		return valid;
	}
}
