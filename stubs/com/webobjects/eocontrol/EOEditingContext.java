// Stand-in for WebObjects EOControl: a graph of enterprise objects fetched, changed and saved together, written from this project's callers.
package com.webobjects.eocontrol;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

import com.webobjects.eoaccess.EOAttribute;
import com.webobjects.eoaccess.EODatabaseContext;
import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eoaccess.EOModel;
import com.webobjects.eoaccess.EORelationship;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSForwardException;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSValidation;

/**
 * Keeps one object per row (uniquing), tracks inserted, updated and deleted objects, and writes
 * them in one JDBC transaction on saveChanges. Changes saved by other editing contexts reach the
 * unchanged objects of this one (they are read again on next use).
 */
public class EOEditingContext {

	private static final Logger logger = Logger.getLogger(EOEditingContext.class);

	private final ReentrantLock lock = new ReentrantLock();
	private final EOObjectStoreCoordinator coordinator;
	private final HashMap<EOGlobalID, EOCustomObject> objects = new HashMap<EOGlobalID, EOCustomObject>();
	private final LinkedHashSet<EOCustomObject> inserted = new LinkedHashSet<EOCustomObject>();
	private final LinkedHashSet<EOCustomObject> deleted = new LinkedHashSet<EOCustomObject>();
	/** Changes saved by other editing contexts, applied by the thread that uses this one. */
	private final ConcurrentLinkedQueue<Set<EOGlobalID>[]> changesFromOthers = new ConcurrentLinkedQueue<Set<EOGlobalID>[]>();

	public EOEditingContext() {
		coordinator = EOObjectStoreCoordinator.defaultCoordinator();
		coordinator._registerEditingContext(this);
	}

	public void lock() {
		lock.lock();
	}

	public void unlock() {
		lock.unlock();
	}

	// registration

	private static EOGlobalID globalID(EOEntity entity, Object key) {
		return new EOGlobalID(entity.name(), entity.rootEntity().name(), key);
	}

	private static EOCustomObject eo(Object object) {
		if (!(object instanceof EOCustomObject)) {
			throw new IllegalArgumentException("Not an enterprise object: " + object);
		}
		return (EOCustomObject) object;
	}

	/** The global ID of an object of this editing context, or null. */
	public EOGlobalID globalIDForObject(EOEnterpriseObject object) {
		EOCustomObject o = eo(object);
		if (o.editingContext$ != this || o.primaryKey$() == null) {
			return null;
		}
		return globalID(o.entity(), o.primaryKey$());
	}

	/** The object of the given editing context for the global ID (fetched when not there yet), or null when no such row exists. */
	public EOEnterpriseObject faultForGlobalID(EOGlobalID globalID, EOEditingContext ec) {
		return ec._objectForPrimaryKey(EOModel.entityNamed(globalID.entityName()), globalID.keyValue());
	}

	/** A new 32-character upper-case hexadecimal GUID. */
	private static String newPrimaryKey() {
		return UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}

	/** Registers a new object; it gets a RECORDID when it has none, then awakeFromInsertion. */
	public void insertObject(EOEnterpriseObject object) {
		EOCustomObject o = eo(object);
		if (o.editingContext$ == this) {
			deleted.remove(o);
			return;
		}
		if (o.editingContext$ != null) {
			throw new IllegalStateException("insertObject: " + o + " already belongs to another editing context");
		}
		EOEntity entity = o.entity();
		if (entity == null) {
			throw new IllegalArgumentException("insertObject: " + o.getClass().getName() + " is the class of no entity of the model");
		}
		entity.attributes();
		if (o.primaryKey$() == null) {
			o.values$.put(EOEntity.PrimaryKeyColumn, newPrimaryKey());
		}
		o.editingContext$ = this;
		o.snapshot$ = null;
		o.fault$ = false;
		objects.put(globalID(entity, o.primaryKey$()), o);
		inserted.add(o);
		o.awakeFromInsertion(this);
	}

	/** An inserted object got another RECORDID (before its first save): it is registered under the new one. */
	void _primaryKeyChanged(EOCustomObject o, Object oldKey, Object newKey) {
		if (!inserted.contains(o) || newKey == null) {
			throw new IllegalStateException("The RECORDID of " + o + " can only be set before it is first saved");
		}
		objects.remove(globalID(o.entity(), oldKey));
		objects.put(globalID(o.entity(), newKey), o);
	}

	/** Marks the object for deletion on the next saveChanges (an object inserted since the last save is just forgotten). */
	public void deleteObject(EOEnterpriseObject object) {
		EOCustomObject o = eo(object);
		if (o.editingContext$ != this) {
			throw new IllegalStateException("deleteObject: " + o + " does not belong to this editing context");
		}
		if (inserted.remove(o)) {
			forget(o);
		} else {
			deleted.add(o);
		}
	}

	private void forget(EOCustomObject o) {
		objects.remove(globalID(o.entity(), o.primaryKey$()));
		o.editingContext$ = null;
		for (EOCustomObject other : objects.values()) {
			for (Object value : other.relationships$.values()) {
				if (value instanceof NSMutableArray) {
					((NSMutableArray) value).removeIdenticalObject(o);
				}
			}
			// a to-one that pointed at it is resolved again from its foreign key
			other.relationships$.values().removeIf(v -> v == o);
		}
	}

	public NSArray insertedObjects() {
		return new NSArray(new ArrayList<Object>(inserted));
	}

	public NSArray deletedObjects() {
		return new NSArray(new ArrayList<Object>(deleted));
	}

	public NSArray updatedObjects() {
		_processChangesFromOtherContexts();
		NSMutableArray result = new NSMutableArray();
		for (EOCustomObject o : objects.values()) {
			if (!inserted.contains(o) && !deleted.contains(o) && isChanged(o)) {
				result.addObject(o);
			}
		}
		return result.immutableClone();
	}

	public boolean hasChanges() {
		return !inserted.isEmpty() || !deleted.isEmpty() || updatedObjects().count() > 0;
	}

	// fetching

	public NSArray objectsWithFetchSpecification(EOFetchSpecification spec) {
		_processChangesFromOtherContexts();
		EOEntity entity = EOModel.entityNamed(spec.entityName());
		List<Map<String, Object>> rows = EODatabaseContext.defaultContext().fetchRows(entity, spec.qualifier(), spec.sortOrderings(),
				spec.fetchLimit(), spec.usesDistinct());
		NSMutableArray result = new NSMutableArray(rows.size());
		for (Map<String, Object> row : rows) {
			EOCustomObject o = objectForRow(entity, row);
			if (!deleted.contains(o)) {
				result.addObject(o);
			}
		}
		return result.immutableClone();
	}

	/** The object for a fetched row: the registered one (read again when it has no changes), or a new one. */
	EOCustomObject objectForRow(EOEntity entity, Map<String, Object> row) {
		Object key = row.get(EOEntity.PrimaryKeyColumn);
		EOEntity actual = entity;
		if (entity.usesEntityNameColumn()) {
			Object name = row.get(EOEntity.EntityNameColumn);
			if (name != null && EOModel.hasEntityNamed(name.toString())) {
				actual = EOModel.entityNamed(name.toString());
			}
		}
		EOGlobalID gid = globalID(actual, key);
		EOCustomObject o = objects.get(gid);
		if (o != null) {
			if (o.fault$ || (!inserted.contains(o) && !deleted.contains(o) && !row.equals(o.snapshot$) && !isChanged(o))) {
				loadRow(o, row);
			}
			return o;
		}
		try {
			Constructor<?> c = actual.objectClass().getDeclaredConstructor();
			c.setAccessible(true);
			o = (EOCustomObject) c.newInstance();
		} catch (Exception e) {
			throw new NSForwardException(e, "Cannot create an object of entity " + actual.name() + " (class " + actual.objectClass().getName() + ")");
		}
		o.entityName$ = actual.name();
		loadRow(o, row);
		o.editingContext$ = this;
		objects.put(gid, o);
		return o;
	}

	private static void loadRow(EOCustomObject o, Map<String, Object> row) {
		o.values$.clear();
		o.values$.putAll(row);
		o.snapshot$ = new HashMap<String, Object>(row);
		o.relationships$.clear();
		o.toManySnapshot$.clear();
		o.fault$ = false;
	}

	/** The registered object for the key, or the row fetched by its key, or null when there is no such row. */
	EOCustomObject _objectForPrimaryKey(EOEntity entity, Object key) {
		EOCustomObject o = objects.get(globalID(entity, key));
		if (o != null) {
			return o;
		}
		Map<String, Object> row = EODatabaseContext.defaultContext().fetchRow(entity, key);
		return row == null ? null : objectForRow(entity, row);
	}

	/** Reads a fault's row again. */
	void _fireFault(EOCustomObject o) {
		o.fault$ = false;
		Map<String, Object> row = EODatabaseContext.defaultContext().fetchRow(o.entity(), o.primaryKey$());
		if (row == null) {
			logger.warn("The row of " + o + " no longer exists; it keeps its last values");
			return;
		}
		loadRow(o, row);
	}

	/** The destination objects of a to-many relationship: the rows of the database, corrected by the changes not saved yet. */
	NSArray _fetchToMany(EOCustomObject owner, EORelationship r) {
		EOEntity destination = r.destinationEntity();
		List<Map<String, Object>> rows = EODatabaseContext.defaultContext().fetchToManyRows(r, owner.primaryKey$());
		List<EOCustomObject> result = new ArrayList<EOCustomObject>();
		for (Map<String, Object> row : rows) {
			EOCustomObject o = objectForRow(destination, row);
			if (!deleted.contains(o) && !result.contains(o)) {
				result.add(o);
			}
		}
		if (!r.isManyToMany()) {
			EORelationship inverse = destination.relationshipNamed(r.inverseName());
			if (inverse != null) {
				Object key = owner.primaryKey$();
				result.removeIf(o -> !key.equals(o.foreignKey$(inverse)));
				for (EOCustomObject o : objects.values()) {
					if (!o.fault$ && !deleted.contains(o) && o.entity().isKindOfEntity(destination) && !result.contains(o)
							&& key.equals(o.foreignKey$(inverse))) {
						result.add(o);
					}
				}
			}
		}
		return new NSArray<EOCustomObject>(result);
	}

	// changes

	/** The row an object would be stored as now: its columns, foreign keys from its to-one objects, ENTITYNAME. */
	private static Map<String, Object> currentRow(EOCustomObject o) {
		EOEntity entity = o.entity();
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		for (EOAttribute a : entity.attributes().values()) {
			String column = a.columnName();
			EORelationship r = entity.relationshipForForeignKey(column);
			row.put(column, r != null ? o.foreignKey$(r) : o.values$.get(column));
		}
		if (entity.usesEntityNameColumn()) {
			row.put(EOEntity.EntityNameColumn, entity.name());
		}
		return row;
	}

	private static boolean same(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	private static Map<String, Object> changedColumns(EOCustomObject o) {
		Map<String, Object> changes = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> e : currentRow(o).entrySet()) {
			if (!same(e.getValue(), o.snapshot$.get(e.getKey()))) {
				changes.put(e.getKey(), e.getValue());
			}
		}
		return changes;
	}

	private static boolean toManyChanged(EOCustomObject o) {
		for (Map.Entry<String, List<Object>> e : o.toManySnapshot$.entrySet()) {
			NSMutableArray current = (NSMutableArray) o.relationships$.get(e.getKey());
			if (current != null && !sameMembers(current, e.getValue())) {
				return true;
			}
		}
		return false;
	}

	private static boolean sameMembers(List<?> a, List<?> b) {
		if (a.size() != b.size()) {
			return false;
		}
		Set<Object> set = java.util.Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
		set.addAll(a);
		for (Object o : b) {
			if (!set.contains(o)) {
				return false;
			}
		}
		return true;
	}

	/** True when a stored object differs from its snapshot (columns or fetched to-many arrays). */
	private boolean isChanged(EOCustomObject o) {
		if (o.fault$ || o.snapshot$ == null) {
			return false;
		}
		return toManyChanged(o) || !changedColumns(o).isEmpty();
	}

	/**
	 * Validates the inserted and updated objects, then writes inserts, updates, deletes and the join
	 * rows of many-to-many relationships in one transaction. On failure nothing is written and the
	 * objects keep their changes.
	 */
	public void saveChanges() {
		_processChangesFromOtherContexts();
		propagateToManyChanges();
		List<NSValidation.ValidationException> errors = new ArrayList<NSValidation.ValidationException>();
		for (EOCustomObject o : changedObjects()) {
			try {
				o.validateForSave();
			} catch (NSValidation.ValidationException e) {
				errors.add(e);
			}
		}
		if (!errors.isEmpty()) {
			throw NSValidation.ValidationException.aggregateExceptionWithExceptions(new NSArray<NSValidation.ValidationException>(errors));
		}
		propagateToManyChanges();
		List<EOCustomObject> updated = new ArrayList<EOCustomObject>();
		for (EOCustomObject o : objects.values()) {
			if (!inserted.contains(o) && !deleted.contains(o) && isChanged(o)) {
				updated.add(o);
			}
		}
		EODatabaseContext db = EODatabaseContext.defaultContext();
		List<EODatabaseContext.Statement> statements = new ArrayList<EODatabaseContext.Statement>();
		Map<String, EODatabaseContext.Statement> joinInserts = new LinkedHashMap<String, EODatabaseContext.Statement>();
		Map<String, EODatabaseContext.Statement> joinDeletes = new LinkedHashMap<String, EODatabaseContext.Statement>();
		joinTableChanges(db, joinInserts, joinDeletes);
		for (EOCustomObject o : deleted) {
			for (EODatabaseContext.Statement s : db.joinRowDeletesForDeletedObject(o.entity(), o.primaryKey$())) {
				joinDeletes.put(s.toString(), s);
			}
		}
		statements.addAll(joinDeletes.values());
		Set<EOCustomObject> withDefaults = new HashSet<EOCustomObject>();
		for (EOCustomObject o : dependencyOrder(inserted)) {
			Map<String, Object> row = currentRow(o);
			if (row.values().removeIf(v -> v == null)) {
				withDefaults.add(o);
			}
			statements.add(db.insertStatement(o.entity(), row));
		}
		for (EOCustomObject o : updated) {
			Map<String, Object> changes = changedColumns(o);
			if (!changes.isEmpty()) {
				statements.add(db.updateStatement(o.entity(), o.primaryKey$(), changes));
			}
		}
		statements.addAll(joinInserts.values());
		List<EOCustomObject> deleteOrder = dependencyOrder(deleted);
		java.util.Collections.reverse(deleteOrder);
		for (EOCustomObject o : deleteOrder) {
			statements.add(db.deleteStatement(o.entity(), o.primaryKey$()));
		}
		if (statements.isEmpty() && inserted.isEmpty() && deleted.isEmpty() && updated.isEmpty()) {
			return;
		}
		Set<EOGlobalID> changedIDs = new HashSet<EOGlobalID>();
		Set<EOGlobalID> deletedIDs = new HashSet<EOGlobalID>();
		for (EOCustomObject o : inserted) {
			addRelatedIDs(o, changedIDs);
		}
		for (EOCustomObject o : updated) {
			changedIDs.add(globalIDForObject(o));
			addRelatedIDs(o, changedIDs);
		}
		for (EOCustomObject o : deleted) {
			deletedIDs.add(globalIDForObject(o));
			addRelatedIDs(o, changedIDs);
		}
		db.executeInTransaction(statements);
		// written: the current state becomes the snapshot
		for (EOCustomObject o : deleted) {
			forget(o);
		}
		for (EOCustomObject o : objects.values()) {
			if (inserted.contains(o) || updated.contains(o)) {
				o.snapshot$ = new HashMap<String, Object>(currentRow(o));
				o.values$.clear();
				o.values$.putAll(o.snapshot$);
			}
			for (Map.Entry<String, Object> e : o.relationships$.entrySet()) {
				if (e.getValue() instanceof NSMutableArray) {
					o.toManySnapshot$.put(e.getKey(), new ArrayList<Object>((NSMutableArray) e.getValue()));
				}
			}
		}
		for (EOCustomObject o : withDefaults) {
			// columns left out of the INSERT may have got default values: read the row again on next use
			o.fault$ = true;
			o.relationships$.clear();
			o.toManySnapshot$.clear();
		}
		inserted.clear();
		deleted.clear();
		coordinator._objectsChangedInEditingContext(this, changedIDs, deletedIDs);
	}

	private List<EOCustomObject> changedObjects() {
		List<EOCustomObject> changed = new ArrayList<EOCustomObject>(inserted);
		for (EOCustomObject o : new ArrayList<EOCustomObject>(objects.values())) {
			if (!inserted.contains(o) && !deleted.contains(o) && isChanged(o)) {
				changed.add(o);
			}
		}
		return changed;
	}

	/** Objects added to (removed from) a one-to-many array on one side only get (lose) the foreign key to its owner. */
	private void propagateToManyChanges() {
		for (EOCustomObject owner : new ArrayList<EOCustomObject>(objects.values())) {
			if (owner.fault$ || deleted.contains(owner)) {
				continue;
			}
			for (Map.Entry<String, Object> e : new ArrayList<Map.Entry<String, Object>>(owner.relationships$.entrySet())) {
				if (!(e.getValue() instanceof NSMutableArray)) {
					continue;
				}
				EORelationship r = owner.entity().relationshipNamed(e.getKey());
				if (r == null || r.isManyToMany()) {
					continue;
				}
				EORelationship inverse = r.destinationEntity().relationshipNamed(r.inverseName());
				List<Object> before = owner.toManySnapshot$.get(e.getKey());
				NSMutableArray now = (NSMutableArray) e.getValue();
				for (Object member : now) {
					EOCustomObject m = (EOCustomObject) member;
					if (inverse != null && !same(m.foreignKey$(inverse), owner.primaryKey$())) {
						m.relationships$.put(inverse.name(), owner);
						m.values$.put(inverse.foreignKeyColumn(), owner.primaryKey$());
					}
				}
				if (before != null) {
					for (Object member : before) {
						EOCustomObject m = (EOCustomObject) member;
						if (now.indexOfIdenticalObject(m) < 0 && !deleted.contains(m) && inverse != null
								&& same(m.foreignKey$(inverse), owner.primaryKey$())) {
							m.relationships$.put(inverse.name(), null);
							m.values$.put(inverse.foreignKeyColumn(), null);
						}
					}
				}
			}
		}
	}

	/** Join rows to add and remove, from the changes of the fetched many-to-many arrays (each row once). */
	private void joinTableChanges(EODatabaseContext db, Map<String, EODatabaseContext.Statement> joinInserts,
			Map<String, EODatabaseContext.Statement> joinDeletes) {
		for (EOCustomObject o : objects.values()) {
			if (o.fault$ || deleted.contains(o)) {
				continue;
			}
			for (Map.Entry<String, Object> e : o.relationships$.entrySet()) {
				EORelationship r = e.getValue() instanceof NSMutableArray ? o.entity().relationshipNamed(e.getKey()) : null;
				if (r == null || !r.isManyToMany()) {
					continue;
				}
				List<Object> now = (NSMutableArray) e.getValue();
				List<Object> before = o.toManySnapshot$.containsKey(e.getKey()) ? o.toManySnapshot$.get(e.getKey()) : new ArrayList<Object>();
				for (Object member : now) {
					EOCustomObject m = (EOCustomObject) member;
					if (!containsIdentical(before, m) && !deleted.contains(m)) {
						joinInserts.put(joinKey(r, o, m), db.joinInsertStatement(r.joinTable(), r.sourceColumn(), o.primaryKey$(),
								r.destinationColumn(), m.primaryKey$()));
					}
				}
				for (Object member : before) {
					EOCustomObject m = (EOCustomObject) member;
					if (!containsIdentical(now, m) && !deleted.contains(m)) {
						joinDeletes.put(joinKey(r, o, m), db.joinDeleteStatement(r.joinTable(), r.sourceColumn(), o.primaryKey$(),
								r.destinationColumn(), m.primaryKey$()));
					}
				}
			}
		}
	}

	private static boolean containsIdentical(List<Object> list, Object o) {
		for (Object x : list) {
			if (x == o) {
				return true;
			}
		}
		return false;
	}

	/** The same join row seen from either side gives the same key. */
	private static String joinKey(EORelationship r, EOCustomObject source, EOCustomObject destination) {
		String a = r.sourceColumn() + "=" + source.primaryKey$();
		String b = r.destinationColumn() + "=" + destination.primaryKey$();
		return r.joinTable() + "|" + (a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a);
	}

	/** The objects ordered so that an object comes after the objects of the set its to-one relationships point to. */
	private static List<EOCustomObject> dependencyOrder(Set<EOCustomObject> set) {
		Map<Object, EOCustomObject> byKey = new HashMap<Object, EOCustomObject>();
		for (EOCustomObject o : set) {
			byKey.put(o.primaryKey$(), o);
		}
		List<EOCustomObject> ordered = new ArrayList<EOCustomObject>();
		Set<EOCustomObject> visiting = new HashSet<EOCustomObject>();
		for (EOCustomObject o : set) {
			visit(o, byKey, visiting, ordered);
		}
		return ordered;
	}

	private static void visit(EOCustomObject o, Map<Object, EOCustomObject> byKey, Set<EOCustomObject> visiting, List<EOCustomObject> ordered) {
		if (ordered.contains(o) || !visiting.add(o)) {
			return;
		}
		for (EORelationship r : o.entity().relationships()) {
			if (!r.isToMany()) {
				Object key = o.foreignKey$(r);
				EOCustomObject target = key == null ? null : byKey.get(key);
				if (target != null && target != o) {
					visit(target, byKey, visiting, ordered);
				}
			}
		}
		ordered.add(o);
	}

	/** The objects the to-one relationships of a changed object point to, before and after: their to-many arrays change. */
	private void addRelatedIDs(EOCustomObject o, Set<EOGlobalID> ids) {
		for (EORelationship r : o.entity().relationships()) {
			if (!r.isToMany()) {
				EOEntity destination = r.destinationEntity();
				Object now = o.foreignKey$(r);
				Object before = o.snapshot$ == null ? null : o.snapshot$.get(r.foreignKeyColumn());
				if (now != null) {
					ids.add(globalID(destination, now));
				}
				if (before != null) {
					ids.add(globalID(destination, before));
				}
			}
		}
	}

	/** Forgets all changes: inserted objects are dropped, deleted ones kept, changed ones get their stored values back. */
	public void revert() {
		_processChangesFromOtherContexts();
		for (EOCustomObject o : new ArrayList<EOCustomObject>(inserted)) {
			inserted.remove(o);
			forget(o);
		}
		deleted.clear();
		for (EOCustomObject o : objects.values()) {
			if (isChanged(o)) {
				o.values$.clear();
				o.values$.putAll(o.snapshot$);
				o.relationships$.clear();
				o.toManySnapshot$.clear();
			}
		}
	}

	// refaulting

	private void refault(EOCustomObject o) {
		if (!inserted.contains(o)) {
			o.fault$ = true;
			o.relationships$.clear();
			o.toManySnapshot$.clear();
			deleted.remove(o);
		}
	}

	/** Every object is read again from the database on next use; changes not saved are lost. */
	public void invalidateAllObjects() {
		for (EOCustomObject o : new ArrayList<EOCustomObject>(objects.values())) {
			refault(o);
		}
	}

	public void invalidateObjectsWithGlobalIDs(NSArray globalIDs) {
		for (Object gid : globalIDs) {
			EOCustomObject o = objects.get(gid);
			if (o != null) {
				refault(o);
			}
		}
	}

	/** The objects without changes are read again from the database on next use. */
	public void refaultAllObjects() {
		for (EOCustomObject o : new ArrayList<EOCustomObject>(objects.values())) {
			if (!deleted.contains(o) && !isChanged(o)) {
				refault(o);
			}
		}
	}

	/** The object is read again from the database on next use; its changes are lost. */
	public void refaultObject(EOEnterpriseObject object) {
		EOCustomObject o = eo(object);
		if (o.editingContext$ == this) {
			refault(o);
		}
	}

	public void refreshObject(EOEnterpriseObject object) {
		refaultObject(object);
	}

	// changes saved elsewhere

	void _changesFromOtherContext(Set<EOGlobalID> changed, Set<EOGlobalID> deletedIDs) {
		changesFromOthers.add(new Set[] { changed, deletedIDs });
	}

	void _invalidateFromCoordinator() {
		changesFromOthers.add(new Set[] { null, null });
	}

	/** Applies the changes other editing contexts saved: unchanged objects are read again, deleted ones forgotten. */
	void _processChangesFromOtherContexts() {
		Set<EOGlobalID>[] change;
		while ((change = changesFromOthers.poll()) != null) {
			if (change[0] == null) {
				invalidateAllObjects();
				continue;
			}
			for (EOGlobalID gid : change[1]) {
				EOCustomObject o = objects.get(gid);
				if (o != null && !inserted.contains(o)) {
					deleted.remove(o);
					forget(o);
				}
			}
			for (EOGlobalID gid : change[0]) {
				EOCustomObject o = objects.get(gid);
				if (o != null && !o.fault$ && !inserted.contains(o) && !deleted.contains(o) && !isChanged(o)) {
					refault(o);
				}
			}
		}
	}
}
