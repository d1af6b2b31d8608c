package com.renrevia.foundation.data;

import java.io.Serializable;
import java.util.ArrayList;

import com.webobjects.foundation.NSArray;

/**
 * One difference a merge found: a new, changed or deleted object (identified by the RECORDID of
 * its main row) with the rows that make it up (its own row, its localized names, join rows ...),
 * and for content the name of the channel it belongs to.
 */
public class DeltaHolder implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int NEW = 1;
	public static final int CHANGED = 2;
	public static final int DELETED = 3;

	private final int kind;
	private final String primaryGuid;
	private final ArrayList<TableRecordBean> records = new ArrayList<TableRecordBean>();
	private String contentChannelName;
	private boolean ignoreThis = false;

	public DeltaHolder(int kind, String primaryGuid) {
		this.kind = kind;
		this.primaryGuid = primaryGuid;
	}

	public boolean isNewDelta() {
		return kind == NEW;
	}

	public boolean isChangedDelta() {
		return kind == CHANGED;
	}

	public boolean isDeletedDelta() {
		return kind == DELETED;
	}

	/** The RECORDID of the object's main row. */
	public String getPrimaryGuid() {
		return primaryGuid;
	}

	public NSArray<TableRecordBean> getRecords() {
		return new NSArray<TableRecordBean>(records.toArray(new TableRecordBean[records.size()]));
	}

	public void addRecord(TableRecordBean record) {
		records.add(record);
	}

	/** The reference key of the channel of a content object (null for other objects). */
	public String getContentChannelName() {
		return contentChannelName;
	}

	public void setContentChannelName(String value) {
		contentChannelName = value;
	}

	/** True when the difference needs no action (every row of it is identical). */
	public boolean isIgnoreThis() {
		return ignoreThis;
	}

	public void setIgnoreThis(boolean value) {
		ignoreThis = value;
	}

	public String toString() {
		return (kind == NEW ? "NEW " : kind == CHANGED ? "CHANGED " : "DELETED ") + primaryGuid + " " + contentChannelName + " "
				+ records.size() + " rows";
	}
}
