/*
 * Holds the nine settings of one locale as fixed strings, given either one by one or read column
 * by column from an exported LOCALE row. The class is Serializable, so a holder can travel in an
 * object stream with the rest of an import.
 */
package com.renrevia.foundation.data;

import java.io.Serializable;

/**
 * The settings of a locale (a row of LOCALE): as the locale list offers them, or as an import
 * brings a locale this installation lacks.
 */
public class LocaleHolder implements Serializable {

	/**
	 * Kept fixed so that holders written before a change to the class can still be read back.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The RECORDID the locale has in the export, not one of this installation.
	 */
	private final String recordid;
	private final String localecode;
	private final String localedesc;
	private final String localevalue;
	private final String dateformat;
	private final String dateformatdisplay;
	private final String timeformat;
	private final String timeformatdisplay;
	private final String encoding;

	public LocaleHolder(String recordid, String localecode, String localedesc, String localevalue, String dateformat,
			String dateformatdisplay, String timeformat, String timeformatdisplay, String encoding) {
		this.recordid = recordid;
		this.localecode = localecode;
		this.localedesc = localedesc;
		this.localevalue = localevalue;
		this.dateformat = dateformat;
		this.dateformatdisplay = dateformatdisplay;
		this.timeformat = timeformat;
		this.timeformatdisplay = timeformatdisplay;
		this.encoding = encoding;
	}

	/** The locale of an exported LOCALE row. */
	public LocaleHolder(TableRecordBean record) {
		// The nine column names must match those of the exported LOCALE row; each value is taken
		// as getColumnValue returns it.
		this(record.getColumnValue("RECORDID"), record.getColumnValue("LOCALECODE"), record.getColumnValue("LOCALEDESC"),
				record.getColumnValue("LOCALEVALUE"), record.getColumnValue("DATEFORMAT"), record.getColumnValue("DATEFORMATDISPLAY"),
				record.getColumnValue("TIMEFORMAT"), record.getColumnValue("TIMEFORMATDISPLAY"), record.getColumnValue("ENCODING"));
	}

	public String getRecordid() {
		return recordid;
	}

	public String getLocalecode() {
		return localecode;
	}

	public String getLocaledesc() {
		return localedesc;
	}

	public String getLocalevalue() {
		return localevalue;
	}

	public String getDateformat() {
		return dateformat;
	}

	public String getDateformatdisplay() {
		return dateformatdisplay;
	}

	public String getTimeformat() {
		return timeformat;
	}

	public String getTimeformatdisplay() {
		return timeformatdisplay;
	}

	public String getEncoding() {
		return encoding;
	}

	public String toString() {
		// Code, one space, then description: the code "en_US" with the description "English" gives
		// "en_US English". A null field appears as "null", since that is how string concatenation
		// renders it.
		return localecode + " " + localedesc;
	}
}
