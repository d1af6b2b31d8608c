package com.renrevia.foundation.data;

/**
 * A reference between tables: the column srcfield of srctable holds the destfield (RECORDID) of
 * a row of destable. Its name is SRCTABLE_SRCFIELD.
 */
public class ForeignKey {

	private final String srctable;
	private final String srcfield;
	private final String destable;
	private final String destfield;

	public ForeignKey(String srctable, String srcfield, String destable, String destfield) {
		this.srctable = srctable;
		this.srcfield = srcfield;
		this.destable = destable;
		this.destfield = destfield;
	}

	public String getName() {
		return srctable + "_" + srcfield;
	}

	public String getSrctable() {
		return srctable;
	}

	public String getSrcfield() {
		return srcfield;
	}

	public String getDestable() {
		return destable;
	}

	public String getDestfield() {
		return destfield;
	}

	public String toString() {
		return srctable + "." + srcfield + " -> " + destable + "." + destfield;
	}
}
