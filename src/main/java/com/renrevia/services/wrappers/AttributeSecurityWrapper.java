package com.renrevia.services.wrappers;

import java.io.Serializable;

import com.renrevia.model.Tag;

/**
 * One user group that may see a secured schema attribute, and whether the group is given to new
 * content by default.
 */
public class AttributeSecurityWrapper implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Tag userGroup;
	private boolean isDefault = false;

	public AttributeSecurityWrapper(Tag userGroup) {
		this.userGroup = userGroup;
	}

	public AttributeSecurityWrapper(Tag userGroup, boolean isDefault) {
		this.userGroup = userGroup;
		this.isDefault = isDefault;
	}

	public Tag userGroup() {
		return userGroup;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean value) {
		isDefault = value;
	}
}
