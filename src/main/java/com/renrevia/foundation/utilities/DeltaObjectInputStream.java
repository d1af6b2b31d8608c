package com.renrevia.foundation.utilities;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import com.renrevia.foundation.data.DeltaHolder;

/**
 * Reads the differences (DeltaHolder objects) of a merge file one by one. Only the classes a
 * merge file holds may be read.
 */
public class DeltaObjectInputStream extends ObjectInputStream {

	private boolean finished = false;

	public DeltaObjectInputStream(InputStream in) throws IOException {
		super(in);
	}

	protected Class<?> resolveClass(ObjectStreamClass description) throws IOException, ClassNotFoundException {
		String name = description.getName();
		if (!(name.startsWith("com.renrevia.foundation.data.") || name.equals("java.lang.String") || name.equals("java.util.ArrayList")
				|| name.equals("java.util.LinkedHashMap") || name.equals("java.util.HashMap"))) {
			throw new InvalidClassException(name, "Unexpected class in merge file");
		}
		return super.resolveClass(description);
	}

	/** The next difference, or null at the end of the file (isFinished() is then true). */
	public DeltaHolder readRecord() throws IOException, ClassNotFoundException {
		if (finished) {
			return null;
		}
		try {
			return (DeltaHolder) readObject();
		}
		catch (EOFException e) {
			finished = true;
			return null;
		}
	}

	public boolean isFinished() {
		return finished;
	}
}
