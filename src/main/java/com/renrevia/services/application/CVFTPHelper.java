package com.renrevia.services.application;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import com.renrevia.foundation.exceptions.CVFTPException;
import com.renrevia.foundation.interfaces.IFileManager;
import com.renrevia.foundation.utilities.CVServerConnectionInfo;
import com.renrevia.foundation.utilities.MIMETypeUtil;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.Content;
import com.renrevia.model.ContentText;
import com.renrevia.model.ContentTextPub;
import com.renrevia.model.DBForum;
import com.renrevia.model.DBMessage;
import com.renrevia.model.DBMessageFile;
import com.renrevia.model.DBTopic;
import com.renrevia.model.DBTopicFile;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.model.SurveyResults;
import com.renrevia.model.UserInformation;
import com.renrevia.services.discussion.MessageWrapper;
import com.renrevia.services.discussion.TopicWrapper;
import com.renrevia.services.wrappers.FileResourceUploader;
import com.renrevia.services.wrappers.SiteWrapper;
import com.renrevia.services.wrappers.SiteXMLWrapper;
import com.renrevia.services.wrappers.UserXMLWrapper;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;

/**
 * Moves the files of the product between this machine and the resource servers (staging and
 * published), in the directories CVResourcePathHelper names, and checks uploaded files.
 * Secured files of a content are kept in the subdirectory "secure" of its directory.
 */
public class CVFTPHelper {

	private static final Logger logger = Logger.getLogger(CVFTPHelper.class);

	public static final String SECURE_DIRECTORY = "secure";
	public static final String PROPERTIES_DIRECTORY = "properties";

	/** Characters a file name may not contain. */
	public static final String INVALID_FILE_NAME_CHARACTERS = "\\/:*?\"<>|%;&#";

	/**
	 * What is wrong with a file: its name does not match the allowed pattern, contains invalid
	 * characters, or its content does not match its type.
	 */
	public static class ContentFileValidationBean {
		public boolean fileNameError = false;
		public boolean invalidCharacterError = false;
		public boolean mimeTypeError = false;

		public boolean isValid() {
			return !fileNameError && !invalidCharacterError && !mimeTypeError;
		}
	}

	/*
	 * Checks
	 */

	/**
	 * Checks a file against the configuration: the parameter patternKey holds the regular
	 * expression file names must match, and the parameter mimeValidateKey ("true") asks for its
	 * content to be checked against its type.
	 */
	public static ContentFileValidationBean validateFile(CVConfigurationManager configuration, File file, String patternKey,
			String mimeValidateKey) {
		ContentFileValidationBean bean = new ContentFileValidationBean();
		String name = file.getName();
		String pattern = configuration.valueForKey(patternKey);
		if (pattern != null && pattern.trim().length() > 0) {
			try {
				bean.fileNameError = !Pattern.compile(pattern.trim()).matcher(name).matches();
			}
			catch (Exception e) {
				logger.error("Unusable file name pattern " + patternKey + "=" + pattern, e);
				bean.fileNameError = true;
			}
		}
		for (int i = 0; i < name.length() && !bean.invalidCharacterError; i++) {
			char c = name.charAt(i);
			bean.invalidCharacterError = c < ' ' || INVALID_FILE_NAME_CHARACTERS.indexOf(c) >= 0;
		}
		if (configuration.isValueTrue(mimeValidateKey) && file.exists()) {
			bean.mimeTypeError = !MIMETypeUtil.validate(file);
		}
		return bean;
	}

	/** Checks a file of a content (local path) against the repository's content file settings. */
	public static ContentFileValidationBean validateContentFile(CVSession session, String filePath) {
		return validateFile(session.configurationManager(), new File(filePath), "IMCONTENT_FILE_UPLOAD_FORMAT",
				"CONTENT_MIME_TYPE_VALIDATE");
	}

	/*
	 * Local files
	 */

	/** Removes everything inside directory (the directory stays). */
	public static void deleteFiles(File directory) {
		File[] files = directory == null ? null : directory.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			try {
				if (files[i].isDirectory()) {
					org.apache.commons.io.FileUtils.deleteDirectory(files[i]);
				}
				else if (!files[i].delete()) {
					logger.warn("Unable to delete " + files[i]);
				}
			}
			catch (IOException e) {
				logger.warn("Unable to delete " + files[i], e);
			}
		}
	}

	/** Removes the named file from directory. */
	public static void deleteFile(File directory, String fileName) {
		File file = new File(directory, new File(fileName).getName());
		if (file.exists() && !file.delete()) {
			logger.warn("Unable to delete " + file);
		}
	}

	/*
	 * Working with a resource server
	 */

	private static IFileManager open(CVServerConnectionInfo info, String directory) throws CVFTPException {
		return FileManagerFactory.getInstance(info, directory);
	}

	private static void close(IFileManager manager) {
		if (manager != null) {
			try {
				manager.disconnect();
			}
			catch (CVFTPException e) {
				logger.warn("Unable to close a file manager", e);
			}
		}
	}

	private static String withSecure(String directory, boolean secured) {
		return secured ? directory + SECURE_DIRECTORY + "/" : directory;
	}

	/** Copies the named file of the server directory into localDirectory; answers the copy. */
	private static File download(CVServerConnectionInfo info, String directory, String fileName, File localDirectory)
			throws CVFTPException {
		IFileManager manager = open(info, directory);
		try {
			File target = new File(localDirectory, new File(fileName).getName());
			InputStream in = manager.getFileAsInputStream(fileName);
			try {
				localDirectory.mkdirs();
				Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			finally {
				in.close();
			}
			return target;
		}
		catch (IOException e) {
			throw new CVFTPException("Unable to copy " + directory + fileName + " to " + localDirectory, e);
		}
		finally {
			close(manager);
		}
	}

	/** Stores the files (except those in exclude) in the server directory. */
	private static void upload(CVServerConnectionInfo info, String directory, Collection<File> files, Collection<File> exclude)
			throws CVFTPException {
		if (files == null || files.isEmpty()) {
			return;
		}
		IFileManager manager = open(info, directory);
		try {
			for (File file : files) {
				if (file.isFile() && (exclude == null || !exclude.contains(file))) {
					manager.putFile(file);
				}
			}
		}
		finally {
			close(manager);
		}
	}

	private static void putText(CVServerConnectionInfo info, String directory, String fileName, String text) throws CVFTPException {
		IFileManager manager = open(info, directory);
		try {
			manager.putFile(fileName, new ByteArrayInputStream((text == null ? "" : text).getBytes(StandardCharsets.UTF_8)));
		}
		finally {
			close(manager);
		}
	}

	/** Removes every file (and emptied subdirectory) in the manager's current directory. */
	private static void clearCurrentDirectory(IFileManager manager) throws CVFTPException {
		NSArray<String> names = manager.fileList();
		for (int i = 0; names != null && i < names.count(); i++) {
			String name = names.objectAtIndex(i);
			if (name.equals(".") || name.equals("..")) {
				continue;
			}
			if (manager.cd(name, false)) {
				clearCurrentDirectory(manager);
				manager.cd("..", false);
			}
			try {
				manager.deleteFile(name);
			}
			catch (CVFTPException e) {
				logger.warn("Unable to remove " + manager.printWorkingDirectory() + "/" + name, e);
			}
		}
	}

	/** Removes the contents of the server directory, when it exists. */
	private static void clearDirectory(CVServerConnectionInfo info, String directory) throws CVFTPException {
		IFileManager manager = open(info, null);
		try {
			String[] parts = directory.split("/");
			for (String part : parts) {
				if (part.length() > 0 && !manager.cd(part, false)) {
					return;
				}
			}
			clearCurrentDirectory(manager);
		}
		finally {
			close(manager);
		}
	}

	/** Copies the files of a server directory (with its secure subdirectory when asked) into a local directory. */
	private static void downloadDirectory(CVServerConnectionInfo info, String directory, File localDirectory, boolean withSecured)
			throws CVFTPException {
		IFileManager manager = open(info, directory);
		try {
			localDirectory.mkdirs();
			NSArray<String> names = manager.fileList();
			for (int i = 0; names != null && i < names.count(); i++) {
				String name = names.objectAtIndex(i);
				if (name.equals(".") || name.equals("..")) {
					continue;
				}
				if (manager.cd(name, false)) {
					manager.cd("..", false);
					if (withSecured && name.equals(SECURE_DIRECTORY)) {
						downloadDirectory(info, directory + SECURE_DIRECTORY + "/", new File(localDirectory, SECURE_DIRECTORY), false);
					}
					continue;
				}
				InputStream in = manager.getFileAsInputStream(name);
				try {
					Files.copy(in, new File(localDirectory, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				finally {
					in.close();
				}
			}
		}
		catch (IOException e) {
			throw new CVFTPException("Unable to copy " + directory + " to " + localDirectory, e);
		}
		finally {
			close(manager);
		}
	}

	private static List<File> filesOf(File directory) {
		File[] files = directory.listFiles();
		List<File> result = new java.util.ArrayList<File>();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isFile()) {
				result.add(files[i]);
			}
		}
		return result;
	}

	/*
	 * Content resources
	 */

	/** The session's temporary directory, for local copies. */
	private static File tempDirectory(CVSession session) throws CVFTPException {
		try {
			return session.sessionTempDirectory();
		}
		catch (IOException e) {
			throw new CVFTPException("No temporary directory for the session", e);
		}
	}

	private static String repositoryKey(CVSession session) {
		return session.activeSite().referenceKey();
	}

	/**
	 * Copies the staging file of a content version to this session's temporary directory.
	 * @return the path of the copy
	 */
	public static String getFileContentTextInStaging(CVSession session, ContentText contentText, String fileName, boolean isSecured)
			throws CVFTPException {
		String directory = withSecure(CVResourcePathHelper.stagingContentResourcePath(repositoryKey(session), contentText), isSecured);
		return download(session.stagingConnectionInfo(), directory, fileName, tempDirectory(session)).getAbsolutePath();
	}

	/**
	 * Copies a staging file of a content's metadata to this session's temporary directory.
	 * @return the path of the copy
	 */
	public static String getFileContentInMeta(CVSession session, Content content, String fileName, boolean isSecured)
			throws CVFTPException {
		String directory = withSecure(CVResourcePathHelper.stagingContentMetaResourcePath(repositoryKey(session), content), isSecured);
		return download(session.stagingConnectionInfo(), directory, fileName, tempDirectory(session)).getAbsolutePath();
	}

	/**
	 * Copies the staging files of a content version into a local directory.
	 * @param includeSecured also copy the secured files (into the subdirectory "secure")
	 */
	public static void copyContentResourceFilesToDirectory(CVServerConnectionInfo stagingConnectionInfo, String siteReferenceKey,
			ContentText contentText, File directory, boolean includeSecured) throws CVFTPException {
		downloadDirectory(stagingConnectionInfo, CVResourcePathHelper.stagingContentResourcePath(siteReferenceKey, contentText),
				directory, includeSecured);
	}

	/** Stores the files of a local directory (except excludeFiles) as the staging files of a content version. */
	public static void copyDirectoryToStagingContentResourceLocation(CVServerConnectionInfo stagingConnectionInfo,
			String siteReferenceKey, File directory, ContentText contentText, Collection<File> excludeFiles)
			throws CVFTPException {
		List<File> files = filesOf(directory);
		upload(stagingConnectionInfo, CVResourcePathHelper.stagingContentResourcePath(siteReferenceKey, contentText), files, excludeFiles);
		File secure = new File(directory, SECURE_DIRECTORY);
		if (secure.isDirectory()) {
			upload(stagingConnectionInfo, withSecure(CVResourcePathHelper.stagingContentResourcePath(siteReferenceKey, contentText), true),
					filesOf(secure), excludeFiles);
		}
	}

	/** As copyDirectoryToStagingContentResourceLocation, and also as the published files of the version's content and locale. */
	public static void copyDirectoryToLiveAndStagingContentResourceLocation(CVServerConnectionInfo stagingConnectionInfo,
			CVServerConnectionInfo liveConnectionInfo, String siteReferenceKey, File directory, ContentText contentText,
			Collection<File> excludeFiles) throws CVFTPException {
		copyDirectoryToStagingContentResourceLocation(stagingConnectionInfo, siteReferenceKey, directory, contentText, excludeFiles);
		String liveDirectory = CVResourcePathHelper.liveContentResourcePathInLocale(siteReferenceKey, contentText.content(),
				contentText.locale());
		upload(liveConnectionInfo, liveDirectory, filesOf(directory), excludeFiles);
		File secure = new File(directory, SECURE_DIRECTORY);
		if (secure.isDirectory()) {
			upload(liveConnectionInfo, withSecure(liveDirectory, true), filesOf(secure), excludeFiles);
		}
	}

	/**
	 * Removes the published files of a content in a locale, or in every locale of the repository
	 * when locale is null.
	 */
	public static void removeLiveContentResourceDirectory(CVSession session, Content content, Locale locale) throws CVFTPException {
		String siteReferenceKey = repositoryKey(session);
		NSArray locales = locale != null ? new NSArray(locale) : session.activeSite().availableLocales();
		for (int i = 0; locales != null && i < locales.count(); i++) {
			clearDirectory(session.liveConnectionInfo(),
					CVResourcePathHelper.liveContentResourcePathInLocale(siteReferenceKey, content, (Locale) locales.objectAtIndex(i)));
		}
	}

	/**
	 * Publishes the staging files of a content version as the published files of its content and
	 * locale, replacing those published before.
	 */
	public static void saveLiveContentResourceAsCopyFromAnotherVersion(CVSession session, ContentText contentText,
			ContentTextPub contentTextPub) throws CVFTPException {
		String siteReferenceKey = repositoryKey(session);
		File local = new File(tempDirectory(session), "publish-" + contentText.guid());
		try {
			copyContentResourceFilesToDirectory(session.stagingConnectionInfo(), siteReferenceKey, contentText, local, true);
			String liveDirectory = CVResourcePathHelper.liveContentResourcePathInLocale(siteReferenceKey, contentTextPub.content(),
					contentTextPub.locale());
			clearDirectory(session.liveConnectionInfo(), liveDirectory);
			upload(session.liveConnectionInfo(), liveDirectory, filesOf(local), null);
			File secure = new File(local, SECURE_DIRECTORY);
			if (secure.isDirectory()) {
				upload(session.liveConnectionInfo(), withSecure(liveDirectory, true), filesOf(secure), null);
			}
		}
		finally {
			try {
				org.apache.commons.io.FileUtils.deleteDirectory(local);
			}
			catch (IOException e) {
				logger.warn("Unable to remove " + local, e);
			}
		}
	}

	/**
	 * Stores the files uploaded with a content's metadata (the secured ones in "secure") as its
	 * staging and published metadata files.
	 */
	public static void saveContentMetaDataFiles(CVServerConnectionInfo stagingConnectionInfo, CVServerConnectionInfo liveConnectionInfo,
			String siteReferenceKey, Content content, List<File> files, List<File> securedFiles) throws CVFTPException {
		String staging = CVResourcePathHelper.stagingContentMetaResourcePath(siteReferenceKey, content);
		String live = CVResourcePathHelper.liveContentMetaResourcePath(siteReferenceKey, content);
		upload(stagingConnectionInfo, staging, files, null);
		upload(stagingConnectionInfo, withSecure(staging, true), securedFiles, null);
		upload(liveConnectionInfo, live, files, null);
		upload(liveConnectionInfo, withSecure(live, true), securedFiles, null);
	}

	/*
	 * Repository, view and user resources: the extended properties of each (one XML file per
	 * property schema, named after the schema's GUID) in the "properties" directory of its
	 * resources on the published resource server.
	 */

	/** The name of the file of a property: its schema's GUID (or its own) with ".xml". */
	private static String propertyFileName(EOEnterpriseObject property) {
		AbstractEO schema = (AbstractEO) property.valueForKey("schema");
		return (schema != null ? schema.guid() : ((AbstractEO) property).guid()) + ".xml";
	}

	private static void putProperties(CVSession session, String directory, NSArray properties) throws CVFTPException {
		for (int i = 0; properties != null && i < properties.count(); i++) {
			EOEnterpriseObject property = (EOEnterpriseObject) properties.objectAtIndex(i);
			putText(session.liveConnectionInfo(), directory + PROPERTIES_DIRECTORY + "/", propertyFileName(property), (String) property.valueForKey("xmlContent"));
		}
	}

	/**
	 * Stores the repository's properties in its resources. The files are written to the session's
	 * temporary directory first and then uploaded over one connection; IOException when the
	 * local files cannot be written, CVFTPException when the upload fails.
	 */
	public static void saveRepositoryResources(CVSession session, SiteWrapper siteWrapper) throws CVFTPException, IOException {
		Site site = siteWrapper.wrappedSchemaOwner();
		NSArray properties = (NSArray) site.valueForKey("siteProperties");
		if (properties == null || properties.count() == 0) {
			return;
		}
		File local = new File(session.sessionTempDirectory(), "repository-" + site.guid());
		try {
			local.mkdirs();
			List<File> files = new java.util.ArrayList<File>();
			for (int i = 0; i < properties.count(); i++) {
				EOEnterpriseObject property = (EOEnterpriseObject) properties.objectAtIndex(i);
				String text = (String) property.valueForKey("xmlContent");
				File file = new File(local, propertyFileName(property));
				Files.write(file.toPath(), (text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
				files.add(file);
			}
			upload(session.liveConnectionInfo(), CVResourcePathHelper.repositoryResourcePath(site.referenceKey()) + PROPERTIES_DIRECTORY + "/", files, null);
		}
		finally {
			try {
				org.apache.commons.io.FileUtils.deleteDirectory(local);
			}
			catch (IOException e) {
				logger.warn("Unable to remove " + local, e);
			}
		}
	}

	public static void saveViewResources(CVSession session, SiteXMLWrapper siteXMLWrapper) throws CVFTPException {
		Site view = siteXMLWrapper.site();
		if (view == null) {
			return;
		}
		Site root = view;
		while (root.parent() != null) {
			root = root.parent();
		}
		putProperties(session, CVResourcePathHelper.viewResourcePath(root.referenceKey(), view.guid()),
				(NSArray) view.valueForKey("siteProperties"));
	}

	public static void saveUserResources(CVSession session, UserXMLWrapper userXMLWrapper) throws CVFTPException {
		UserInformation user = userXMLWrapper.user();
		if (user == null) {
			return;
		}
		putProperties(session, CVResourcePathHelper.userResourcePath(repositoryKey(session), user),
				(NSArray) user.valueForKey("userProperties"));
	}

	/** Stores the uploaded avatar images of a user in the user's resources; the uploader forgets them. */
	public static void saveAvatarResources(CVSession session, FileResourceUploader uploader, UserInformation user) throws CVFTPException {
		if (uploader == null || user == null) {
			return;
		}
		NSArray files = uploader.uploadedFiles();
		java.util.List<File> list = new java.util.ArrayList<File>();
		for (int i = 0; files != null && i < files.count(); i++) {
			list.add((File) files.objectAtIndex(i));
		}
		upload(session.liveConnectionInfo(), CVResourcePathHelper.userResourcePath(repositoryKey(session), user), list, null);
		uploader.clearUploadedFiles();
	}

	/*
	 * Discussion attachments (published resource server)
	 */

	/** Stores the files uploaded with a topic and records them as its attachments. */
	public static void saveDBTopicAttachment(CVSession session, TopicWrapper wrapper) throws CVFTPException {
		DBTopic topic = wrapper.getTopic();
		if (topic == null || !wrapper.hasUploadedFiles()) {
			return;
		}
		List<File> files = new java.util.ArrayList<File>(wrapper.getUploadedFiles());
		upload(session.liveConnectionInfo(), CVResourcePathHelper.dbTopicResourcePath(repositoryKey(session), topic), files, null);
		EOEditingContext ec = topic.editingContext();
		for (File file : files) {
			if (!hasAttachmentNamed(topic.attachments(), file.getName())) {
				DBTopicFile attachment = new DBTopicFile();
				ec.insertObject(attachment);
				attachment.takeValueForKey(file.getName(), "filename");
				attachment.addObjectToBothSidesOfRelationshipWithKey(topic, "topic");
			}
		}
		ec.saveChanges();
	}

	/** Stores the files uploaded with a message and records them as its attachments. */
	public static void saveDBMessageAttachment(CVSession session, MessageWrapper wrapper) throws CVFTPException {
		DBMessage message = wrapper.getMessage();
		if (message == null || !wrapper.hasUploadedFiles()) {
			return;
		}
		List<File> files = new java.util.ArrayList<File>(wrapper.getUploadedFiles());
		upload(session.liveConnectionInfo(), CVResourcePathHelper.dbMessageResourcePath(repositoryKey(session), message), files, null);
		EOEditingContext ec = message.editingContext();
		for (File file : files) {
			if (!hasAttachmentNamed((NSArray) message.valueForKey("attachments"), file.getName())) {
				DBMessageFile attachment = new DBMessageFile();
				ec.insertObject(attachment);
				attachment.takeValueForKey(file.getName(), "filename");
				attachment.addObjectToBothSidesOfRelationshipWithKey(message, "message");
			}
		}
		ec.saveChanges();
	}

	private static boolean hasAttachmentNamed(NSArray attachments, String fileName) {
		for (int i = 0; attachments != null && i < attachments.count(); i++) {
			if (fileName.equals(((EOEnterpriseObject) attachments.objectAtIndex(i)).valueForKey("filename"))) {
				return true;
			}
		}
		return false;
	}

	/** A local copy (in the session's temporary directory) of an attachment of a topic. */
	public static File getFileDBTopic(CVSession session, DBTopic topic, String fileName) throws CVFTPException {
		return download(session.liveConnectionInfo(), CVResourcePathHelper.dbTopicResourcePath(repositoryKey(session), topic), fileName,
				tempDirectory(session));
	}

	/** A local copy (in the session's temporary directory) of an attachment of a message. */
	public static File getFileDBMessage(CVSession session, DBMessage message, String fileName) throws CVFTPException {
		return download(session.liveConnectionInfo(), CVResourcePathHelper.dbMessageResourcePath(repositoryKey(session), message),
				fileName, tempDirectory(session));
	}

	public static void removeDBTopicAttachments(CVSession session, DBTopic topic) throws CVFTPException {
		clearDirectory(session.liveConnectionInfo(), CVResourcePathHelper.dbTopicResourcePath(repositoryKey(session), topic));
	}

	public static void removeDBMessageAttachments(CVSession session, DBMessage message) throws CVFTPException {
		clearDirectory(session.liveConnectionInfo(), CVResourcePathHelper.dbMessageResourcePath(repositoryKey(session), message));
	}

	/** Moves the attachments of a topic to the directory of the forum it moves to. */
	public static void moveDBTopicAttachment(CVSession session, DBTopic topic, DBForum newForum) throws CVFTPException {
		String siteReferenceKey = repositoryKey(session);
		String from = CVResourcePathHelper.dbTopicResourcePath(siteReferenceKey, topic);
		String to = CVResourcePathHelper.dbTopicResourcePath(siteReferenceKey, newForum, topic);
		if (from.equals(to)) {
			return;
		}
		File local = new File(tempDirectory(session), "move-" + topic.guid());
		try {
			downloadDirectory(session.liveConnectionInfo(), from, local, false);
			upload(session.liveConnectionInfo(), to, filesOf(local), null);
			clearDirectory(session.liveConnectionInfo(), from);
		}
		finally {
			try {
				org.apache.commons.io.FileUtils.deleteDirectory(local);
			}
			catch (IOException e) {
				logger.warn("Unable to remove " + local, e);
			}
		}
	}

	/** Stores files answered in a form in its directory on the published resource server. */
	public static void saveSurveyResultsResources(CVSession session, SurveyResults results, List<File> files) throws CVFTPException {
		upload(session.liveConnectionInfo(), CVResourcePathHelper.dataFormResourcePath(repositoryKey(session), results), files, null);
	}

	/** Removes the files answered in a form (its directory on the published resource server). */
	public static void removeSurveyResultsResources(CVSession session, SurveyResults results) throws CVFTPException {
		clearDirectory(session.liveConnectionInfo(), CVResourcePathHelper.dataFormResourcePath(repositoryKey(session), results));
	}
}
