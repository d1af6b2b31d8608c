// Stand-in for WebObjects EOAccess: the entity descriptions, read from the resource eomodel.txt, written from this project's callers.
package com.webobjects.eoaccess;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.webobjects.foundation.NSForwardException;

/**
 * Reads the model resource (eomodel.txt), one declaration a line, # comments:
 * <pre>
 * entity Site                    entity ContentTask extends Task
 *   one ownerSite Site           one owner UserInformation OWNERID
 *   many children Site parent    many roles SecurityRole via USERROLE USERID ROLEID
 *   table USERINFO               (a table name other than the entity name in capitals)
 * include eomodel-b.txt
 * </pre>
 * Relationship lines belong to the last entity line.
 */
public class EOModel {

	private static String resourceName = "eomodel.txt";
	private static Map<String, EOEntity> entities;
	private static Map<Class<?>, EOEntity> entitiesByClass;

	/** Reads the model from another resource (tests); the next use reads it. */
	public static synchronized void setResourceName(String name) {
		resourceName = name;
		entities = null;
		entitiesByClass = null;
	}

	static ClassLoader classLoader() {
		ClassLoader l = Thread.currentThread().getContextClassLoader();
		return l != null ? l : EOModel.class.getClassLoader();
	}

	private static synchronized Map<String, EOEntity> entities() {
		if (entities == null) {
			Map<String, EOEntity> read = new LinkedHashMap<String, EOEntity>();
			read(resourceName, read);
			for (EOEntity e : read.values()) {
				String parent = e.parentName();
				if (parent != null) {
					if (!read.containsKey(parent)) {
						throw new IllegalStateException("eomodel: entity " + e.name() + " extends unknown entity " + parent);
					}
					read.get(parent).addSubEntity(e);
				}
			}
			entities = read;
			entitiesByClass = new LinkedHashMap<Class<?>, EOEntity>();
		}
		return entities;
	}

	private static void read(String resource, Map<String, EOEntity> into) {
		InputStream in = classLoader().getResourceAsStream(resource);
		if (in == null) {
			in = EOModel.class.getClassLoader().getResourceAsStream(resource);
		}
		if (in == null) {
			throw new IllegalStateException("eomodel: resource " + resource + " not found on the class path");
		}
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			EOEntity current = null;
			String line;
			int number = 0;
			while ((line = r.readLine()) != null) {
				number++;
				int hash = line.indexOf('#');
				if (hash >= 0) {
					line = line.substring(0, hash);
				}
				String[] w = line.trim().split("\\s+");
				if (w.length == 0 || w[0].length() == 0) {
					continue;
				}
				String where = resource + ":" + number + ": ";
				if (w[0].equals("include") && w.length == 2) {
					read(w[1], into);
					current = null;
				} else if (w[0].equals("entity") && (w.length == 2 || (w.length == 4 && w[2].equals("extends")))) {
					current = new EOEntity(w[1], w.length == 4 ? w[3] : null);
					into.put(w[1], current);
				} else if (w[0].equals("entity") && w.length == 4 && w[2].equals("table")) {
					current = new EOEntity(w[1], null);
					current.setExternalName(w[3]);
					into.put(w[1], current);
				} else if (current != null && w[0].equals("table") && w.length == 2) {
					current.setExternalName(w[1].toUpperCase());
				} else if (current != null && w[0].equals("one") && (w.length == 3 || w.length == 4)) {
					String fk = w.length == 4 ? w[3].toUpperCase() : w[1].toUpperCase() + "ID";
					current.addRelationship(new EORelationship(current, w[1], w[2], false, fk, null, null, null, null));
				} else if (current != null && w[0].equals("many") && w.length == 4) {
					current.addRelationship(new EORelationship(current, w[1], w[2], true, null, w[3], null, null, null));
				} else if (current != null && w[0].equals("many") && w.length == 7 && w[3].equals("via")) {
					current.addRelationship(new EORelationship(current, w[1], w[2], true, null, null, w[4].toUpperCase(), w[5].toUpperCase(),
							w[6].toUpperCase()));
				} else {
					throw new IllegalStateException("eomodel: " + where + "cannot read \"" + line.trim() + "\"");
				}
			}
		} catch (IOException e) {
			throw new NSForwardException(e, "eomodel: cannot read " + resource);
		}
	}

	/** The entity with this name; IllegalArgumentException when the model has none. */
	public static EOEntity entityNamed(String name) {
		EOEntity e = entities().get(name);
		if (e == null) {
			throw new IllegalArgumentException("eomodel: no entity named " + name);
		}
		return e;
	}

	public static boolean hasEntityNamed(String name) {
		return entities().containsKey(name);
	}

	public static java.util.Collection<EOEntity> allEntities() {
		return entities().values();
	}

	/** The entity whose objects are of this class (com.renrevia.model.<EntityName>), or null. */
	public static synchronized EOEntity entityForClass(Class<?> c) {
		Map<String, EOEntity> all = entities();
		if (entitiesByClass.containsKey(c)) {
			return entitiesByClass.get(c);
		}
		EOEntity found = null;
		if (c.getName().startsWith("com.renrevia.model.")) {
			EOEntity e = all.get(c.getSimpleName());
			if (e != null && e.objectClass() == c) {
				found = e;
			}
		}
		entitiesByClass.put(c, found);
		return found;
	}

	/** Forgets the columns read from the database (after the connection changes). */
	static synchronized void resetAttributes() {
		if (entities != null) {
			for (EOEntity e : entities.values()) {
				e.resetAttributes();
			}
		}
	}
}
