// Stand-in for WebObjects EOAccess: a to-one, to-many or many-to-many relationship of an entity, written from this project's callers.
package com.webobjects.eoaccess;

/**
 * to-one: foreign key column on the source table (default <NAME>ID);
 * to-many: the destination rows whose to-one (inverse) points at the source;
 * many-to-many: rows of a join table (source column, destination column).
 */
public class EORelationship {

	private final EOEntity entity;
	private final String name;
	private final String destinationName;
	private final boolean toMany;
	private final String foreignKeyColumn;
	private final String inverseName;
	private final String joinTable;
	private final String sourceColumn;
	private final String destinationColumn;

	EORelationship(EOEntity entity, String name, String destinationName, boolean toMany, String foreignKeyColumn, String inverseName,
			String joinTable, String sourceColumn, String destinationColumn) {
		this.entity = entity;
		this.name = name;
		this.destinationName = destinationName;
		this.toMany = toMany;
		this.foreignKeyColumn = foreignKeyColumn;
		this.inverseName = inverseName;
		this.joinTable = joinTable;
		this.sourceColumn = sourceColumn;
		this.destinationColumn = destinationColumn;
	}

	public String name() {
		return name;
	}

	/** The entity that declares the relationship. */
	public EOEntity entity() {
		return entity;
	}

	public EOEntity destinationEntity() {
		return EOModel.entityNamed(destinationName);
	}

	public boolean isToMany() {
		return toMany;
	}

	public boolean isManyToMany() {
		return joinTable != null;
	}

	/** to-one: the source table's column holding the destination's RECORDID. */
	public String foreignKeyColumn() {
		return foreignKeyColumn;
	}

	/** to-many (not many-to-many): the destination's to-one relationship that points back at the source. */
	public String inverseName() {
		return inverseName;
	}

	/** to-many (not many-to-many): the destination table's column holding the source's RECORDID. */
	public String inverseForeignKeyColumn() {
		EORelationship inverse = destinationEntity().relationshipNamed(inverseName);
		return inverse != null ? inverse.foreignKeyColumn() : inverseName.toUpperCase() + "ID";
	}

	public String joinTable() {
		return joinTable;
	}

	public String sourceColumn() {
		return sourceColumn;
	}

	public String destinationColumn() {
		return destinationColumn;
	}

	/**
	 * The relationship on the destination that is the other side of this one: for a to-one, the
	 * destination's to-many whose inverse is this; for a to-many, the destination's to-one it names;
	 * for a many-to-many, the destination's many-to-many through the same join table, columns swapped.
	 */
	public EORelationship inverseRelationship() {
		EOEntity destination = destinationEntity();
		if (isManyToMany()) {
			for (EORelationship r : destination.relationships()) {
				if (r.isManyToMany() && r.joinTable.equalsIgnoreCase(joinTable) && r.sourceColumn.equalsIgnoreCase(destinationColumn)
						&& r.destinationColumn.equalsIgnoreCase(sourceColumn)) {
					return r;
				}
			}
			return null;
		}
		if (toMany) {
			EORelationship r = destination.relationshipNamed(inverseName);
			return r != null && !r.isToMany() ? r : null;
		}
		for (EORelationship r : destination.relationships()) {
			if (r.isToMany() && !r.isManyToMany() && r.inverseName.equals(name) && entity.isKindOfEntity(r.destinationEntity())) {
				return r;
			}
		}
		return null;
	}

	public String toString() {
		return entity.name() + "." + name + (toMany ? " ->> " : " -> ") + destinationName;
	}
}
