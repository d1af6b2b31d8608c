// Stand-in for WebObjects EOControl: the database connection settings shared by all editing contexts, written from this project's callers.
package com.webobjects.eocontrol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import com.webobjects.foundation.NSDictionary;

/** Holds the connection dictionary (keys "URL", "username", "password", "driver") and passes saved changes between editing contexts. */
public class EOObjectStoreCoordinator {

	private static final EOObjectStoreCoordinator defaultCoordinator = new EOObjectStoreCoordinator();

	private NSDictionary connectionDictionary = NSDictionary.EmptyDictionary;
	private final Map<EOEditingContext, Boolean> editingContexts = Collections.synchronizedMap(new WeakHashMap<EOEditingContext, Boolean>());

	public static EOObjectStoreCoordinator defaultCoordinator() {
		return defaultCoordinator;
	}

	public synchronized NSDictionary connectionDictionary() {
		return connectionDictionary;
	}

	public synchronized void setConnectionDictionary(NSDictionary dictionary) {
		connectionDictionary = dictionary == null ? NSDictionary.EmptyDictionary : dictionary.immutableClone();
	}

	/** Every object of every editing context is read again from the database on its next use. */
	public void invalidateAllObjects() {
		for (EOEditingContext ec : editingContexts()) {
			ec._invalidateFromCoordinator();
		}
	}

	void _registerEditingContext(EOEditingContext ec) {
		editingContexts.put(ec, Boolean.TRUE);
	}

	private List<EOEditingContext> editingContexts() {
		synchronized (editingContexts) {
			return new ArrayList<EOEditingContext>(editingContexts.keySet());
		}
	}

	void _objectsChangedInEditingContext(EOEditingContext source, Set<EOGlobalID> changed, Set<EOGlobalID> deleted) {
		for (EOEditingContext ec : editingContexts()) {
			if (ec != source) {
				ec._changesFromOtherContext(changed, deleted);
			}
		}
	}
}
