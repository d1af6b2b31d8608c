// Stand-in for WebObjects EOAccess: an entity of the model (its class, table, columns and relationships), written from this project's callers.
package com.webobjects.eoaccess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.webobjects.eocontrol.EOGenericRecord;

/**
 * An entity as declared in eomodel.txt. Its table is its name in capitals, or for a sub-entity its
 * root entity's table, whose ENTITYNAME column holds the concrete entity name. Columns come from the
 * database metadata the first time the entity is used.
 */
public class EOEntity {

	public static final String PrimaryKeyColumn = "RECORDID";
	public static final String PrimaryKeyAttribute = "recordID";
	public static final String EntityNameColumn = "ENTITYNAME";

	private final String name;
	private final String parentName;
	private final Map<String, EORelationship> ownRelationships = new LinkedHashMap<String, EORelationship>();
	private final List<EOEntity> subEntities = new ArrayList<EOEntity>();
	private volatile Map<String, EOAttribute> attributes;
	private volatile List<EORelationship> allRelationships;
	private volatile Map<String, EORelationship> relationshipsByForeignKey;
	private Class<?> objectClass;

	EOEntity(String name, String parentName) {
		this.name = name;
		this.parentName = parentName;
	}

	public String name() {
		return name;
	}

	String parentName() {
		return parentName;
	}

	public EOEntity parentEntity() {
		return parentName == null ? null : EOModel.entityNamed(parentName);
	}

	public EOEntity rootEntity() {
		EOEntity e = this;
		while (e.parentEntity() != null) {
			e = e.parentEntity();
		}
		return e;
	}

	public List<EOEntity> subEntities() {
		return subEntities;
	}

	void addSubEntity(EOEntity sub) {
		subEntities.add(sub);
	}

	/** True when this is the other entity or one of its sub-entities. */
	public boolean isKindOfEntity(EOEntity other) {
		for (EOEntity e = this; e != null; e = e.parentEntity()) {
			if (e == other) {
				return true;
			}
		}
		return false;
	}

	/** This entity and all entities below it. */
	public List<String> entityNamesWithSubEntities() {
		List<String> names = new ArrayList<String>();
		names.add(name);
		for (EOEntity sub : subEntities) {
			names.addAll(sub.entityNamesWithSubEntities());
		}
		return names;
	}

	/** True when the table holds rows of several entities, told apart by ENTITYNAME. */
	public boolean usesEntityNameColumn() {
		EOEntity root = rootEntity();
		return !root.subEntities.isEmpty();
	}

	public String externalName() {
		EOEntity root = rootEntity();
		return root.tableName != null ? root.tableName : root.name.toUpperCase();
	}

	/** The table, when eomodel.txt names one that differs from the entity name ("entity X table T"). */
	private String tableName;

	void setExternalName(String table) {
		this.tableName = table.toUpperCase();
	}

	/** com.renrevia.model.<Name>, or EOGenericRecord when there is no such class. */
	public synchronized Class<?> objectClass() {
		if (objectClass == null) {
			try {
				objectClass = Class.forName("com.renrevia.model." + name, true, EOModel.classLoader());
			} catch (ClassNotFoundException e) {
				objectClass = EOGenericRecord.class;
			}
		}
		return objectClass;
	}

	void addRelationship(EORelationship r) {
		ownRelationships.put(r.name(), r);
	}

	/** The relationship with this name, declared here or inherited from the parent entity. */
	public EORelationship relationshipNamed(String key) {
		EORelationship r = ownRelationships.get(key);
		if (r == null && parentName != null) {
			return parentEntity().relationshipNamed(key);
		}
		return r;
	}

	/** The relationships declared here and inherited from the parent entity. */
	public List<EORelationship> relationships() {
		List<EORelationship> all = allRelationships;
		if (all == null) {
			all = new ArrayList<EORelationship>();
			if (parentName != null) {
				all.addAll(parentEntity().relationships());
			}
			all.addAll(ownRelationships.values());
			allRelationships = all;
		}
		return all;
	}

	/** The to-one relationship stored in the column, or null. */
	public EORelationship relationshipForForeignKey(String column) {
		Map<String, EORelationship> byColumn = relationshipsByForeignKey;
		if (byColumn == null) {
			byColumn = new HashMap<String, EORelationship>();
			for (EORelationship r : relationships()) {
				if (!r.isToMany() && !byColumn.containsKey(r.foreignKeyColumn())) {
					byColumn.put(r.foreignKeyColumn(), r);
				}
			}
			relationshipsByForeignKey = byColumn;
		}
		return byColumn.get(column.toUpperCase());
	}

	/** The table's columns, by upper-case name; null until they are read from the database. */
	public Map<String, EOAttribute> attributesIfLoaded() {
		return rootEntity().attributes;
	}

	/** The table's columns, by upper-case name, read from the database on first use. */
	public Map<String, EOAttribute> attributes() {
		EOEntity root = rootEntity();
		if (root.attributes == null) {
			root.attributes = EODatabaseContext.defaultContext().columnsOfTable(externalName());
		}
		return root.attributes;
	}

	/** The attribute whose column matches the key case-insensitively, or null. */
	public EOAttribute attributeNamed(String key) {
		return attributes().get(key.toUpperCase());
	}

	/** Forgets the columns read from the database (after a new connection). */
	void resetAttributes() {
		attributes = null;
	}

	public String toString() {
		return "EOEntity(" + name + ")";
	}
}
