/*
 * Wraps one commons-net FTP connection to a single server. The constructor connects, logs in,
 * switches to passive mode and binary transfers, and records the starting directory as the root.
 * Every later call uses that same client and its current working directory, so cd and
 * changeToRootDirectory decide where the relative names given to fileList, putFile,
 * getFileAsInputStream and deleteFile are resolved. Each failure reaches the caller as a
 * CVFTPException: an IOException is wrapped, and a command that returns false gets the server's
 * last reply text. disconnect ends the session.
 */
package com.renrevia.foundation.utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;

import com.renrevia.foundation.exceptions.CVFTPException;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * A file manager on an FTP server (commons-net). The server is "host" or "host:port"; the root
 * directory is the directory the login starts in.
 */
public class FileManager extends CVAbstractFileManager {

	private static final Logger logger = Logger.getLogger(FileManager.class);

	private final FTPClient ftp = new FTPClient();
	private final String rootDirectory;

	/** Connects and logs in; CVFTPException when either fails. */
	public FileManager(String server, String user, String password) throws CVFTPException {
		if (server == null || server.trim().length() == 0) {
			throw new CVFTPException("No FTP server given");
		}
		String host = server.trim();
		int port = FTP.DEFAULT_PORT;
		// A port is split off at the last colon, so "ftp.host:2121" gives host "ftp.host" and port
		// 2121. A colon at index 0 is not a port separator. The port is parsed outside the try, so
		// a non-numeric port throws NumberFormatException, not CVFTPException.
		int colon = host.lastIndexOf(':');
		if (colon > 0) {
			port = Integer.parseInt(host.substring(colon + 1));
			host = host.substring(0, colon);
		}
		try {
			ftp.connect(host, port);
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
				throw new CVFTPException("FTP server " + server + " refused the connection: " + ftp.getReplyString());
			}
			// A null user logs in as "anonymous", and a null password is sent as an empty one.
			if (!ftp.login(user == null ? "anonymous" : user, password == null ? "" : password)) {
				throw new CVFTPException("FTP login to " + server + " failed: " + ftp.getReplyString());
			}
			// Passive mode and binary type are set once, before any transfer, so uploaded and
			// downloaded bytes are not converted as text.
			ftp.enterLocalPassiveMode();
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			rootDirectory = ftp.printWorkingDirectory();
		}
		catch (IOException e) {
			// On any failure the socket is closed before rethrowing, so a half-made connection is
			// not left open. An IOException is wrapped, while a CVFTPException is rethrown as it
			// is.
			closeQuietly();
			throw new CVFTPException(e);
		}
		catch (CVFTPException e) {
			closeQuietly();
			throw e;
		}
	}

	private void closeQuietly() {
		try {
			if (ftp.isConnected()) {
				ftp.disconnect();
			}
		}
		catch (IOException e) {
			logger.warn("Unable to close FTP connection", e);
		}
	}

	/**
	 * Reads the reply of the most recent command, so it must be called right after the command
	 * that failed.
	 */
	private CVFTPException failure(String action) {
		return new CVFTPException(action + " failed: " + ftp.getReplyString());
	}

	public void changeToRootDirectory() throws CVFTPException {
		try {
			if (!ftp.changeWorkingDirectory(rootDirectory)) {
				throw failure("Change to " + rootDirectory);
			}
		}
		catch (IOException e) {
			throw new CVFTPException(e);
		}
	}

	public boolean cd(String directory, boolean create) throws CVFTPException {
		try {
			if (ftp.changeWorkingDirectory(directory)) {
				return true;
			}
			// A directory is made only when create is true and the first change failed. The result
			// is false if making the directory or the second change fails.
			return create && ftp.makeDirectory(directory) && ftp.changeWorkingDirectory(directory);
		}
		catch (IOException e) {
			throw new CVFTPException(e);
		}
	}

	public String printWorkingDirectory() throws CVFTPException {
		try {
			return ftp.printWorkingDirectory();
		}
		catch (IOException e) {
			throw new CVFTPException(e);
		}
	}

	public NSArray<String> fileList() throws CVFTPException {
		try {
			NSMutableArray<String> names = new NSMutableArray<String>();
			String[] list = ftp.listNames();
			// A null listing is returned as an empty array.
			if (list != null) {
				for (String name : list) {
					names.addObject(name);
				}
			}
			return names;
		}
		catch (IOException e) {
			throw new CVFTPException(e);
		}
	}

	public void putFile(String fileName, InputStream content) throws CVFTPException {
		try {
			if (!ftp.storeFile(fileName, content)) {
				throw failure("Upload of " + fileName);
			}
		}
		catch (IOException e) {
			throw new CVFTPException(e);
		}
	}

	public InputStream getFileAsInputStream(String fileName) throws CVFTPException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The whole file is held in memory, so the returned stream no longer depends on the
			// connection, and memory use grows with the file size.
			if (!ftp.retrieveFile(fileName, out)) {
				throw failure("Download of " + fileName);
			}
			return new ByteArrayInputStream(out.toByteArray());
		}
		catch (IOException e) {
			throw new CVFTPException(e);
		}
	}

	public void deleteFile(String fileName) throws CVFTPException {
		try {
			if (!ftp.deleteFile(fileName)) {
				throw failure("Delete of " + fileName);
			}
		}
		catch (IOException e) {
			throw new CVFTPException(e);
		}
	}

	public void disconnect() throws CVFTPException {
		try {
			if (ftp.isConnected()) {
				try {
					ftp.logout();
				}
				finally {
					// Disconnect runs in a finally block, so the socket is closed even when logout
					// throws.
					ftp.disconnect();
				}
			}
		}
		catch (IOException e) {
			throw new CVFTPException(e);
		}
	}
}
