package com.renrevia.services.search;

import com.renrevia.foundation.exceptions.CVSystemException;
import com.renrevia.foundation.utilities.Application;

import java.io.File;

/**
 * Creates the search engines of the repositories' full text indexes (kept in the folder named by
 * the setting lucene.index.dir).
 */
public class SearchEngineFactory {

	private final File indexFolder;

	private SearchEngineFactory(File indexFolder) {
		this.indexFolder = indexFolder;
	}

	/** A factory for the configured index folder; fails when no folder is configured. */
	public static SearchEngineFactory newInstance() throws CVSystemException {
		String folder = Application.getProperty("lucene.index.dir");
		if (folder == null || folder.trim().length() == 0) {
			String home = Application.getProperty("IM_HOME");
			if (home == null || home.trim().length() == 0) {
				throw new CVSystemException("Neither lucene.index.dir nor IM_HOME is set: no folder for the search indexes");
			}
			folder = new File(home, "index").getPath();
		}
		return new SearchEngineFactory(new File(folder));
	}

	/** A search engine for the documents of a repository. */
	public SearchEngine newSearchEngine() throws CVSystemException {
		return new LuceneSearchEngine(indexFolder, false);
	}

	/** A search engine for the submitted results of a data form. */
	public SearchEngine newDataFormSearchEngine() throws CVSystemException {
		return new LuceneSearchEngine(indexFolder, true);
	}
}
