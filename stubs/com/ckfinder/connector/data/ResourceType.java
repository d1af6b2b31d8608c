// Stand-in for CKFinder's connector ResourceType, written from this project's callers: the settings of one
// kind of file resource (name, URL, folder, size limit, allowed and denied extensions) kept in the HTTP session.
package com.ckfinder.connector.data;

public class ResourceType {
	private final String name;
	private final String url;
	private final String path;
	private final String maxSize;
	private final String allowedExtensions;
	private final String deniedExtensions;

	public ResourceType(String name, String url, String path, String maxSize, String allowedExtensions, String deniedExtensions) {
		this.name = name;
		this.url = url;
		this.path = path;
		this.maxSize = maxSize;
		this.allowedExtensions = allowedExtensions;
		this.deniedExtensions = deniedExtensions;
	}

}
