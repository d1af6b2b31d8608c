package com.renrevia.services.application;

import java.io.File;

import com.renrevia.foundation.exceptions.CVFTPException;
import com.renrevia.foundation.interfaces.IFileManager;
import com.renrevia.foundation.utilities.Application;
import com.renrevia.foundation.utilities.CVLocalSystemFileManager;
import com.renrevia.foundation.utilities.CVServerConnectionInfo;
import com.renrevia.foundation.utilities.FileManager;

/**
 * Opens the file manager of a resource server: an FTP connection (file transfer type "FTP") or a
 * folder of the local file system (type "FILE"), positioned in the server's root mount point.
 */
public class FileManagerFactory {

	public static final String FTP = "FTP";
	public static final String FILE = "FILE";

	/**
	 * The file manager of the server, with the transfer type the connection info names.
	 * @param initialDirectory a directory below the root mount point to change to (made when
	 *            missing), or null
	 */
	public static IFileManager getInstance(CVServerConnectionInfo info, String initialDirectory) throws CVFTPException {
		return getInstance(info, info.getFileTransferType(), initialDirectory);
	}

	/**
	 * The file manager of the server with the given transfer type ("FTP" or "FILE"; null: the
	 * type the connection info names, else "FILE").
	 */
	public static IFileManager getInstance(CVServerConnectionInfo info, String fileTransferType, String initialDirectory)
			throws CVFTPException {
		String type = fileTransferType != null ? fileTransferType : info.getFileTransferType();
		String root = info.getRootMountPoint() == null ? "" : info.getRootMountPoint().trim();
		IFileManager manager;
		if (type != null && type.trim().equalsIgnoreCase(FTP)) {
			manager = new FileManager(info.getHost(), info.getUserName(), info.getPassword());
			if (root.length() > 0) {
				manager.cdPath(root);
			}
		}
		else {
			if (root.length() == 0) {
				root = localResourcesDirectory();
			}
			manager = new CVLocalSystemFileManager(root);
		}
		if (initialDirectory != null && initialDirectory.trim().length() > 0) {
			manager.cdPath(initialDirectory.trim());
		}
		return manager;
	}

	/** Where the resources are kept on this machine when no mount point is configured. */
	public static String localResourcesDirectory() {
		String home = Application.getProperty("IM_HOME");
		return new File(home != null ? home : System.getProperty("user.dir"), "resources").getPath();
	}
}
