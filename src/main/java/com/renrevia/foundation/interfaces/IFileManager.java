package com.renrevia.foundation.interfaces;

import java.io.File;
import java.io.InputStream;

import com.renrevia.foundation.exceptions.CVFTPException;
import com.webobjects.foundation.NSArray;

/**
 * A place files are published to: a folder tree on an FTP server or on the local file system,
 * with a current directory.
 */
public interface IFileManager {

	/** Changes to the root directory of the file manager. */
	void changeToRootDirectory() throws CVFTPException;

	/** Changes to the subdirectory; with create it is made when missing. False when it could not. */
	boolean cd(String directory, boolean create) throws CVFTPException;

	/** Changes along a relative path, making missing directories. */
	void cdPath(String path) throws CVFTPException;

	String printWorkingDirectory() throws CVFTPException;

	/** The names of the files in the current directory. */
	NSArray<String> fileList() throws CVFTPException;

	/** Stores the file under its own name in the current directory. */
	void putFile(File file) throws CVFTPException;

	/** Stores the stream's content as the named file in the current directory. */
	void putFile(String fileName, InputStream content) throws CVFTPException;

	/** A local copy of the named file of the current directory. */
	File getFile(String fileName) throws CVFTPException;

	InputStream getFileAsInputStream(String fileName) throws CVFTPException;

	void deleteFile(String fileName) throws CVFTPException;

	void disconnect() throws CVFTPException;
}
