package com.renrevia.services.application;

import com.renrevia.foundation.exceptions.CVFTPException;
import com.renrevia.foundation.exceptions.CVXMLException;
import com.renrevia.foundation.utilities.CVServerConnectionInfo;
import com.renrevia.foundation.xml.DOMHelper;
import com.renrevia.model.Content;
import com.renrevia.model.UserInformation;
import com.renrevia.services.wrappers.ContentMetaDataWrapper;
import com.renrevia.services.wrappers.ContentWrapper;

/**
 * Stores what the content pages edit.
 */
public class ContentSaveHelper {

	/**
	 * Puts the edited metadata document into the content record (the caller saves the editing
	 * context) and stores the files uploaded with it on the staging and published resource
	 * servers.
	 * @param user the user who saves; the content must not be checked out by another user
	 */
	public static void saveMetaData(ContentWrapper contentWrapper, UserInformation user, CVServerConnectionInfo stagingConnectionInfo,
			CVServerConnectionInfo liveConnectionInfo) throws CVXMLException, CVFTPException {
		ContentMetaDataWrapper metaDataWrapper = contentWrapper.contentMetaDataWrapper();
		if (metaDataWrapper == null || metaDataWrapper.document() == null) {
			return;
		}
		Content content = metaDataWrapper.content();
		if (contentWrapper.contentText() != null && contentWrapper.contentText().isCheckedOutByOtherUser(user)) {
			throw new CVXMLException("The content " + content.documentID() + " is checked out by another user");
		}
		content.takeValueForKey(DOMHelper.printOmitXMLDeclaration(metaDataWrapper.document()), ContentMetaDataWrapper.METADATA_XML_KEY);
		CVFTPHelper.saveContentMetaDataFiles(stagingConnectionInfo, liveConnectionInfo, content.ownerSite().rootParent().referenceKey(),
				content, metaDataWrapper.getUploadedFiles(), metaDataWrapper.getSecuredUploadedFiles());
	}
}
