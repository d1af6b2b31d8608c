package com.renrevia.foundation.data;

import java.io.Serializable;

/**
 * How many objects of one kind a merge would add, change and delete.
 */
public class CountHolder implements Serializable {

	private static final long serialVersionUID = 1L;

	private int neww = 0;
	private int changed = 0;
	private int deleted = 0;

	public int getNeww() {
		return neww;
	}

	public int getChanged() {
		return changed;
	}

	public int getDeleted() {
		return deleted;
	}

	public void incNew() {
		neww++;
	}

	public void incChanged() {
		changed++;
	}

	public void incDeleted() {
		deleted++;
	}

	/** True when there is anything to merge. */
	public boolean hasAny() {
		return neww + changed + deleted > 0;
	}

	public String toString() {
		return "new=" + neww + " changed=" + changed + " deleted=" + deleted;
	}
}
