package com.renrevia.foundation.utilities;

import java.util.UUID;

import com.renrevia.foundation.exceptions.CVIOException;

/**
 * Makes primary keys the way the database layer does: 32 upper-case hexadecimal characters.
 */
public class DatabaseContextDelegate {

	private DatabaseContextDelegate() {
	}

	/**
	 * A new random key (also used for the tokens of e-mailed links); CVIOException when the
	 * system's random source cannot be read.
	 */
	public static String newPrimaryKey() throws CVIOException {
		try {
			return UUID.randomUUID().toString().replace("-", "").toUpperCase();
		}
		catch (RuntimeException e) {
			throw new CVIOException("Unable to read the random source for a new key", e);
		}
	}
}
