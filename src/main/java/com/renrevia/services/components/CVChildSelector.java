package com.renrevia.services.components;

/**
 * What a parent/child selector shows.
 */
public class CVChildSelector {

	/** NAVIGATE: the user walks the parents and their children; SEARCH: the user searches children by name. */
	public enum Mode {
		NAVIGATE, SEARCH
	}
}
