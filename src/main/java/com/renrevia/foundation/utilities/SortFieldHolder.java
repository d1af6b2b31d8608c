package com.renrevia.foundation.utilities;

/**
 * A choice of a sort list: the text shown and the id the page sorts by.
 */
public class SortFieldHolder {

	private final String name;
	private final int id;

	public SortFieldHolder(String name, int id) {
		this.name = name;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}

	public String toString() {
		return name;
	}
}
