package com.renrevia.services.application;

import java.util.HashMap;
import java.util.Map;

import com.renrevia.foundation.utilities.CVConfigParameter;
import com.renrevia.foundation.utilities.CVConfiguration;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * The configuration parameters of one repository as the pages read and change them: the
 * repository's own values over the defaults of the system configuration (the shipped template).
 * Changes are staged with setValueToBeSaved and written by saveChanges.
 */
public class CVConfigurationManager {

	private static final Map<String, CVConfigurationManager> managers = new HashMap<String, CVConfigurationManager>();

	private final String repositoryReferenceKey;

	private CVConfigurationManager(String repositoryReferenceKey) {
		this.repositoryReferenceKey = repositoryReferenceKey;
	}

	/** The manager of the repository with the given reference key (one shared instance each). */
	public static synchronized CVConfigurationManager cachedInstanceForRepository(String repositoryReferenceKey) {
		String key = repositoryReferenceKey == null ? CVConfiguration.SYSTEM : repositoryReferenceKey.trim().toUpperCase();
		CVConfigurationManager manager = managers.get(key);
		if (manager == null) {
			manager = new CVConfigurationManager(key);
			managers.put(key, manager);
		}
		return manager;
	}

	/** The repository's own configuration. */
	public CVConfiguration getSiteConfiguration() {
		return CVConfiguration.configurationForRepository(repositoryReferenceKey);
	}

	/** The configuration every repository inherits from (the system one). */
	public CVConfiguration getDefaultConfiguration() {
		return CVConfiguration.getDefaultConfig();
	}

	/** The parameter for key, with the default value when the repository sets none; null if unknown. */
	public CVConfigParameter parameterForKey(String key) {
		return getSiteConfiguration().getParameterForKey(key);
	}

	public String valueForKey(String key) {
		return getSiteConfiguration().valueForKey(key);
	}

	/** True when the value for key is "true" (in any case). */
	public boolean isValueTrue(String key) {
		String value = valueForKey(key);
		return value != null && value.trim().equalsIgnoreCase("true");
	}

	/**
	 * Every parameter of the repository.
	 * @param editableOnly true for only the parameters a repository may set itself
	 */
	public NSArray getAllConfigurationParameters(boolean editableOnly) {
		NSArray parameters = getSiteConfiguration().allParameters();
		if (!editableOnly) {
			return parameters;
		}
		NSMutableArray result = new NSMutableArray();
		for (int i = 0; i < parameters.count(); i++) {
			CVConfigParameter parameter = (CVConfigParameter) parameters.objectAtIndex(i);
			if (parameter.getIsEditable()) {
				result.addObject(parameter);
			}
		}
		return result;
	}

	private static void stage(CVConfiguration configuration, String key, String value, boolean encrypted) {
		CVConfigParameter current = configuration.getParameterForKey(key);
		boolean editable = current == null || current.getIsEditable();
		configuration.setParameter(key, value, encrypted || (current != null && current.isEncrypted()), editable);
	}

	/** Sets the repository's value for key; written by saveChanges. */
	public void setValueToBeSaved(String value, String key) {
		stage(getSiteConfiguration(), key, value, false);
	}

	/** Sets the repository's value for key, to be stored encrypted; written by saveChanges. */
	public void setValueToBeSavedAndEncrypted(String value, String key) {
		stage(getSiteConfiguration(), key, value, true);
	}

	/** Writes the repository's configuration. */
	public void saveChanges() {
		getSiteConfiguration().saveProperties();
	}

	/** Reads the repository's configuration again from where it is stored. */
	public void reloadConfigurationForSite() {
		getSiteConfiguration().load();
	}

	/**
	 * Sets and writes one parameter.
	 * @param saveAsDefault true to set it in the default (system) configuration, false for this repository
	 * @param editedParameter the parameter that was edited (null for a new one); when its key
	 *            differs from key, the old key is removed
	 */
	public void saveProperty(String key, String value, boolean saveAsDefault, boolean encrypted, boolean editableBySite,
			CVConfigParameter editedParameter) {
		CVConfiguration configuration = saveAsDefault ? getDefaultConfiguration() : getSiteConfiguration();
		if (editedParameter != null && editedParameter.getKey() != null && !editedParameter.getKey().equals(key)
				&& configuration.hasOwnParameter(editedParameter.getKey())) {
			configuration.removeAndStoreConfigParameter(editedParameter.getKey(), false);
		}
		// A repository's own value stays editable by that repository; the flag matters for defaults.
		configuration.setParameter(key, value, encrypted, editableBySite || !saveAsDefault);
		configuration.saveProperties();
	}
}
