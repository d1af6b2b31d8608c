package com.renrevia.admin.management;

// This interface defines the guaranteed common features of any parent container
// dealing with file objects.

public interface IFile {

	public String getName();
	
	public String getFileSize();
	
	public String getLastModified();
}
