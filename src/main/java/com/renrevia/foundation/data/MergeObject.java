package com.renrevia.foundation.data;

/**
 * One line of the merge page: a kind of object (or the content of one channel) with how many
 * would be added, changed and deleted, and the user's choice of which of them to merge.
 */
public class MergeObject {

	private final String objName;
	private int inew = 0;
	private int imod = 0;
	private int idel = 0;
	/** Merge the new objects. */
	public boolean newch = false;
	/** Merge the changed objects. */
	public boolean modch = false;
	/** Merge the deletions. */
	public boolean delch = false;
	private String filename;

	public MergeObject(String objName) {
		this.objName = objName;
	}

	public String getObjName() {
		return objName;
	}

	public int getInew() {
		return inew;
	}

	public void setInew(int value) {
		inew = value;
	}

	public int getImod() {
		return imod;
	}

	public void setImod(int value) {
		imod = value;
	}

	public int getIdel() {
		return idel;
	}

	public void setIdel(int value) {
		idel = value;
	}

	public boolean isNewch() {
		return newch;
	}

	public void setNewch(boolean value) {
		newch = value;
	}

	public boolean isModch() {
		return modch;
	}

	public void setModch(boolean value) {
		modch = value;
	}

	public boolean isDelch() {
		return delch;
	}

	public void setDelch(boolean value) {
		delch = value;
	}

	/** The merge directory the line was merged from (set when the merge has run). */
	public String getFilename() {
		return filename;
	}

	public void setFilename(String value) {
		filename = value;
	}

	public String toString() {
		return objName + " new=" + inew + " changed=" + imod + " deleted=" + idel;
	}
}
