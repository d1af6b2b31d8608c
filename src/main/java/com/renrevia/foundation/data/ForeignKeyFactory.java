package com.renrevia.foundation.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * The references between the tables, read from the model description (resource eomodel.txt and
 * the files it includes): each to-one relationship is a column <RELATIONSHIP>ID (or the column
 * named on its line) holding the RECORDID of the destination; each many-to-many relationship is
 * a join table whose two columns hold the RECORDIDs of both sides.
 */
public class ForeignKeyFactory {

	public static final String MODEL_RESOURCE = "eomodel.txt";

	/** Tables whose rows a merge never deletes because of a deleted object they refer to. */
	private static final Set<String> KEPT_TABLES = new HashSet<String>(Arrays.asList("SITE", "USERINFORMATION", "LOCALE",
			"LOOKUPCODE", "LOOKUPCATEGORY", "SECURITYROLE", "WORKTEAM"));

	private static List<ForeignKey> keys = null;

	public ForeignKeyFactory() {
		synchronized (ForeignKeyFactory.class) {
			if (keys == null) {
				keys = readModel();
			}
		}
	}

	private static List<ForeignKey> readModel() {
		Map<String, String> tables = new HashMap<String, String>();
		Map<String, String> parents = new HashMap<String, String>();
		List<String[]> references = new ArrayList<String[]>();
		readModelFile(MODEL_RESOURCE, tables, parents, references);
		List<ForeignKey> result = new ArrayList<ForeignKey>();
		for (String[] reference : references) {
			String source = tableOf(reference[0], tables, parents);
			if (reference.length == 3) {
				result.add(new ForeignKey(source, reference[2], tableOf(reference[1], tables, parents), "RECORDID"));
			}
			else {
				result.add(new ForeignKey(reference[2], reference[3], source, "RECORDID"));
				result.add(new ForeignKey(reference[2], reference[4], tableOf(reference[1], tables, parents), "RECORDID"));
			}
		}
		return result;
	}

	private static String tableOf(String entity, Map<String, String> tables, Map<String, String> parents) {
		String current = entity;
		while (parents.containsKey(current)) {
			current = parents.get(current);
		}
		String table = tables.get(current);
		return table != null ? table : current.toUpperCase();
	}

	/** Reads one model file: entities with their tables, and their to-one and join references. */
	private static void readModelFile(String resource, Map<String, String> tables, Map<String, String> parents,
			List<String[]> references) {
		InputStream in = ForeignKeyFactory.class.getClassLoader().getResourceAsStream(resource);
		if (in == null) {
			throw new IllegalStateException("The resource " + resource + " is missing");
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			try {
				String entity = null;
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					int comment = line.indexOf('#');
					String[] words = (comment >= 0 ? line.substring(0, comment) : line).trim().split("\\s+");
					if (words.length < 2) {
						continue;
					}
					if (words[0].equals("include")) {
						readModelFile(words[1], tables, parents, references);
					}
					else if (words[0].equals("entity")) {
						entity = words[1];
						for (int i = 2; i + 1 < words.length; i += 2) {
							if (words[i].equals("extends")) {
								parents.put(entity, words[i + 1]);
							}
							else if (words[i].equals("table")) {
								tables.put(entity, words[i + 1].toUpperCase());
							}
						}
					}
					else if (words[0].equals("one") && entity != null && words.length >= 3) {
						String column = words.length >= 4 ? words[3].toUpperCase() : words[1].toUpperCase() + "ID";
						references.add(new String[] { entity, words[2], column });
					}
					else if (words[0].equals("many") && entity != null && words.length >= 7 && words[3].equals("via")) {
						references.add(new String[] { entity, words[2], words[4].toUpperCase(), words[5].toUpperCase(),
								words[6].toUpperCase() });
					}
				}
			}
			finally {
				reader.close();
			}
		}
		catch (IOException e) {
			throw new IllegalStateException("Unable to read " + resource, e);
		}
	}

	/** The reference of that name (SRCTABLE_SRCFIELD, any case), or null. */
	public ForeignKey keyForName(String name) {
		for (ForeignKey key : keys) {
			if (key.getName().equalsIgnoreCase(name.trim())) {
				return key;
			}
		}
		return null;
	}

	/** The references to the given column of the table. */
	public NSArray<ForeignKey> foreignKeysForDestTableAndField(String destTable, String destField) {
		NSMutableArray<ForeignKey> result = new NSMutableArray<ForeignKey>();
		Set<String> seen = new HashSet<String>();
		for (ForeignKey key : keys) {
			if (key.getDestable().equalsIgnoreCase(destTable) && key.getDestfield().equalsIgnoreCase(destField)
					&& seen.add(key.getName())) {
				result.addObject(key);
			}
		}
		return result;
	}

	/** The column of the source table that refers to the given column of the destination table, or null. */
	public String sourceFieldForSourceTableDestTableAndDestField(String srcTable, String destTable, String destField) {
		for (ForeignKey key : keys) {
			if (key.getSrctable().equalsIgnoreCase(srcTable) && key.getDestable().equalsIgnoreCase(destTable)
					&& key.getDestfield().equalsIgnoreCase(destField)) {
				return key.getSrcfield();
			}
		}
		return null;
	}

	/**
	 * True for references whose rows a merge must not delete with the object they refer to: rows
	 * of users, sites, locales, lookup codes, roles and work teams, and a table's references to
	 * its own rows (the parent of a tree).
	 */
	public boolean ignoreKeyDuringMerge(ForeignKey key) {
		return KEPT_TABLES.contains(key.getSrctable().toUpperCase()) || key.getSrctable().equalsIgnoreCase(key.getDestable());
	}
}
