// Stand-in for WebObjects appserver: counts of pages, direct actions and sessions served, written from this project's callers.
package com.webobjects.appserver;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * statistics(): "StartedAt", "Memory" (Total Memory, Free Memory), "Pages" and "DirectActions" (per
 * name: Served, Min/Avg/Max Resp. Time in seconds), "Sessions" (Total Sessions Created, Current Active
 * Sessions, Peak Active Sessions, Avg. Memory Per Session, Last Session's Statistics) and
 * "Transactions".
 */
public class WOStatisticsStore {

	private final NSTimestamp _startedAt = new NSTimestamp();
	private final Map<String, long[]> _pages = new TreeMap<String, long[]>();
	private final Map<String, long[]> _directActions = new TreeMap<String, long[]>();
	private int _sessionsCreated;
	private int _activeSessions;
	private int _peakSessions;
	private String _lastSessionStatistics;

	synchronized void _recordPage(String name, long millis) {
		_record(_pages, name, millis);
	}

	synchronized void _recordDirectAction(String name, long millis) {
		_record(_directActions, name, millis);
	}

	private static void _record(Map<String, long[]> map, String name, long millis) {
		long[] s = map.get(name);
		if (s == null) {
			map.put(name, new long[] { 1, millis, millis, millis });
		} else {
			s[0]++;
			s[1] = Math.min(s[1], millis);
			s[2] += millis;
			s[3] = Math.max(s[3], millis);
		}
	}

	synchronized void _sessionCreated() {
		_sessionsCreated++;
		_activeSessions++;
		_peakSessions = Math.max(_peakSessions, _activeSessions);
	}

	/** Called when a session ends; it becomes the last session, whose pages are listed. */
	public synchronized void _sessionTerminated(WOSession session) {
		_activeSessions = Math.max(0, _activeSessions - 1);
		StringBuilder sb = new StringBuilder("(");
		NSArray<String> pages = session.statistics();
		for (int i = 0; i < pages.count(); i++) {
			sb.append(i > 0 ? "," : "").append('"').append(pages.objectAtIndex(i)).append('"');
		}
		_lastSessionStatistics = sb.append(')').toString();
	}

	private static NSDictionary _timings(Map<String, long[]> map) {
		NSMutableDictionary d = new NSMutableDictionary();
		for (Map.Entry<String, long[]> e : map.entrySet()) {
			long[] s = e.getValue();
			NSMutableDictionary t = new NSMutableDictionary();
			t.setObjectForKey(Long.valueOf(s[0]), "Served");
			t.setObjectForKey(Double.valueOf(s[1] / 1000.0), "Min Resp. Time");
			t.setObjectForKey(Double.valueOf(s[2] / 1000.0 / s[0]), "Avg Resp. Time");
			t.setObjectForKey(Double.valueOf(s[3] / 1000.0), "Max Resp. Time");
			d.setObjectForKey(t, e.getKey());
		}
		return d;
	}

	public synchronized NSDictionary statistics() {
		Runtime rt = Runtime.getRuntime();
		NSMutableDictionary all = new NSMutableDictionary();
		all.setObjectForKey(_startedAt, "StartedAt");
		NSMutableDictionary memory = new NSMutableDictionary();
		memory.setObjectForKey(Long.valueOf(rt.totalMemory()), "Total Memory");
		memory.setObjectForKey(Long.valueOf(rt.freeMemory()), "Free Memory");
		all.setObjectForKey(memory, "Memory");
		all.setObjectForKey(_timings(_pages), "Pages");
		all.setObjectForKey(_timings(_directActions), "DirectActions");
		NSMutableDictionary sessions = new NSMutableDictionary();
		sessions.setObjectForKey(Integer.valueOf(_sessionsCreated), "Total Sessions Created");
		sessions.setObjectForKey(Integer.valueOf(_activeSessions), "Current Active Sessions");
		sessions.setObjectForKey(Integer.valueOf(_peakSessions), "Peak Active Sessions");
		HashMap perSession = new HashMap();
		int n = Math.max(1, _activeSessions);
		perSession.put("Total Memory", Long.valueOf(rt.totalMemory() / n));
		perSession.put("Free Memory", Long.valueOf(rt.freeMemory() / n));
		sessions.setObjectForKey(perSession, "Avg. Memory Per Session");
		if (_lastSessionStatistics != null) {
			sessions.setObjectForKey(_lastSessionStatistics, "Last Session's Statistics");
		}
		all.setObjectForKey(sessions, "Sessions");
		long served = 0;
		for (long[] s : _pages.values()) {
			served += s[0];
		}
		for (long[] s : _directActions.values()) {
			served += s[0];
		}
		// In this stub the Transactions entry holds only a count, the sum of the Served counters
		// of all pages and direct actions. WebObjects' own store also reports average and
		// moving-average transaction and idle times there.
		NSMutableDictionary transactions = new NSMutableDictionary();
		transactions.setObjectForKey(Long.valueOf(served), "Transactions");
		all.setObjectForKey(transactions, "Transactions");
		return all;
	}
}
