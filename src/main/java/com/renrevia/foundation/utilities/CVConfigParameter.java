package com.renrevia.foundation.utilities;

/**
 * One configuration parameter as a configuration holds it: its key, its (decrypted) value, whether
 * it is the sitewide default rather than a value of the configuration itself, whether sites may
 * change it, and whether it is stored encrypted.
 */
public class CVConfigParameter {

	private final String key;
	private final String value;
	private final boolean isDefault;
	private final boolean isEditable;
	private final boolean encrypted;
	private final CVConfiguration configuration;

	public CVConfigParameter(String key, String value, boolean isDefault, boolean isEditable, boolean encrypted,
			CVConfiguration configuration) {
		this.key = key;
		this.value = value;
		this.isDefault = isDefault;
		this.isEditable = isEditable;
		this.encrypted = encrypted;
		this.configuration = configuration;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	/** True when the value is the sitewide default, not a value set for the configuration itself. */
	public boolean getIsDefault() {
		return isDefault;
	}

	/** True when sites may set their own value. */
	public boolean getIsEditable() {
		return isEditable;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	/** Removes the parameter from its configuration; with store the configuration is saved at once. */
	public void removeProperty(boolean store) {
		if (configuration == null) {
			throw new IllegalStateException("The template parameter " + key + " belongs to no configuration");
		}
		configuration.removeAndStoreConfigParameter(key, store);
	}

	public String toString() {
		return key + "=" + (encrypted ? "********" : value) + (isDefault ? " (default)" : "");
	}
}
