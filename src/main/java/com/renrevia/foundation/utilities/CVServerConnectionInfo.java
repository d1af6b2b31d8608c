package com.renrevia.foundation.utilities;

/**
 * Where and how files are published: the server (FTP host, or unused for the local file system),
 * the login, the root mount point (folder) and the transfer type (FTP or FILE).
 */
public class CVServerConnectionInfo {

	private final String host;
	private final String userName;
	private final String password;
	private final String rootMountPoint;
	private String fileTransferType = null;

	public CVServerConnectionInfo(String host, String userName, String password, String rootMountPoint) {
		this.host = host;
		this.userName = userName;
		this.password = password;
		this.rootMountPoint = rootMountPoint;
	}

	public String getHost() {
		return host;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getRootMountPoint() {
		return rootMountPoint;
	}

	public String getFileTransferType() {
		return fileTransferType;
	}

	public void setFileTransferType(String fileTransferType) {
		this.fileTransferType = fileTransferType;
	}

	public String toString() {
		return "CVServerConnectionInfo[" + fileTransferType + " " + host + " " + userName + " " + rootMountPoint + "]";
	}
}
