/*
 * Builds, once when the page is created, a flat list of label and value rows for an administrator:
 * version, the instance number when an application instance exists, heap figures in KB, processor
 * count, then every leaf value of the application's statistics store. addRow turns each value into
 * a string, so the template only reads "label" and "value" of the current row.
 */
package com.renrevia.services.components;

import java.util.Enumeration;

import com.renrevia.foundation.utilities.Version;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

/**
 * Shows the running state of the application to an administrator: version, instance, memory and
 * the request statistics of the application.
 */
public class CASAdminStats extends BasePage {

	private static final long serialVersionUID = 1L;

	/** The rows shown: NSDictionary with "label" and "value". */
	public NSMutableArray rows = new NSMutableArray();
	public NSMutableDictionary row = null;

	public CASAdminStats(WOContext context) {
		super(context);
		Runtime runtime = Runtime.getRuntime();
		addRow("Version", Version.versionNumber());
		com.renrevia.foundation.utilities.Application app = com.renrevia.foundation.utilities.Application.appInstance();
		if (app != null) {
			addRow("Instance", app.getInstanceNumber());
		}
		// Used heap is total minus free, integer-divided by 1024: 3,000,000 - 1,000,000 bytes
		// gives 1953 KB.
		addRow("Memory used (KB)", (runtime.totalMemory() - runtime.freeMemory()) / 1024);
		addRow("Memory total (KB)", runtime.totalMemory() / 1024);
		addRow("Memory max (KB)", runtime.maxMemory() / 1024);
		addRow("Processors", runtime.availableProcessors());
		NSDictionary statistics = application().statisticsStore().statistics();
		addStatistics("", statistics);
	}

	private void addRow(String label, Object value) {
		NSMutableDictionary entry = new NSMutableDictionary();
		entry.setObjectForKey(label, "label");
		// A null value becomes an empty string, so every row has a string value.
		entry.setObjectForKey(value == null ? "" : value.toString(), "value");
		rows.addObject(entry);
	}

	private void addStatistics(String prefix, NSDictionary statistics) {
		if (statistics == null) {
			return;
		}
		// Nested dictionaries are flattened with dotted labels: a "Transactions" dictionary
		// holding "Count" yields the row "Transactions.Count", and the empty prefix at the top
		// adds nothing; rows follow the order of the key enumeration.
		for (Enumeration keys = statistics.keyEnumerator(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			Object value = statistics.objectForKey(key);
			if (value instanceof NSDictionary) {
				addStatistics(prefix + key + ".", (NSDictionary) value);
			}
			else {
				addRow(prefix + key, value);
			}
		}
	}
}
