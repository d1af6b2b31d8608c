package com.renrevia.im.exceptions;

import com.renrevia.foundation.exceptions.CVException;

/**
 * Thrown after a save when the effectivity dates of the saved version leave a gap to, or overlap
 * with, a neighbouring version. Each getter names the neighbouring version (null when there is
 * no such problem at that end).
 */
public class IMEffectivityDateWarning extends CVException {

	private static final long serialVersionUID = 1L;

	private final String startDateGapVersion;
	private final String startDateOverlapVersion;
	private final String endDateGapVersion;
	private final String endDateOverlapVersion;

	public IMEffectivityDateWarning(String startDateGapVersion, String startDateOverlapVersion, String endDateGapVersion,
			String endDateOverlapVersion) {
		super("Effectivity dates leave a gap or overlap with another version");
		this.startDateGapVersion = startDateGapVersion;
		this.startDateOverlapVersion = startDateOverlapVersion;
		this.endDateGapVersion = endDateGapVersion;
		this.endDateOverlapVersion = endDateOverlapVersion;
	}

	public String getStartDateGapVersion() {
		return startDateGapVersion;
	}

	public String getStartDateOverlapVersion() {
		return startDateOverlapVersion;
	}

	public String getEndDateGapVersion() {
		return endDateGapVersion;
	}

	public String getEndDateOverlapVersion() {
		return endDateOverlapVersion;
	}

	public String toString() {
		return super.toString() + " startGap=" + startDateGapVersion + " startOverlap=" + startDateOverlapVersion
				+ " endGap=" + endDateGapVersion + " endOverlap=" + endDateOverlapVersion;
	}
}
