/*
 * Reads the model text resource through the class loader when the page is created and builds one
 * dictionary per entity, in file order, with its name, its parent (empty when none) and its
 * relationship lines. An include line parses another resource into the same list. Any failure is
 * logged and put into errorText instead of being thrown, so the entities read before the failure
 * stay in the list.
 */
package com.renrevia.services.components;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

/**
 * Shows the model of the data: each entity with the entity it extends and its relationships, as
 * described in the model resource (eomodel.txt and the files it includes).
 */
public class ModelInfo extends BasePage {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(ModelInfo.class);

	public static final String MODEL_RESOURCE = "eomodel.txt";

	/** One NSDictionary per entity: "name", "parent", "relationships" (NSMutableArray of Strings). */
	public NSMutableArray entities = new NSMutableArray();
	public NSMutableDictionary entity = null;
	public String relationship = null;
	public String errorText = null;

	public ModelInfo(WOContext context) {
		super(context);
		try {
			readModel(MODEL_RESOURCE);
		}
		catch (Exception e) {
			logger.error("Unable to read the model", e);
			errorText = e.toString();
		}
	}

	private void readModel(String resource) throws Exception {
		InputStream in = ModelInfo.class.getClassLoader().getResourceAsStream(resource);
		if (in == null) {
			throw new IllegalStateException("The model resource " + resource + " is missing");
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		try {
			String line;
			NSMutableDictionary current = null;
			while ((line = reader.readLine()) != null) {
				// Everything from '#' on is dropped; a line left blank splits into one empty word
				// and is skipped by the check below.
				int comment = line.indexOf('#');
				if (comment >= 0) {
					line = line.substring(0, comment);
				}
				String[] words = line.trim().split("\\s+");
				if (words.length == 0 || words[0].length() == 0) {
					continue;
				}
				if (words[0].equals("include") && words.length > 1) {
					// The included resource's entities go into the same list; current is reset, so
					// relationship lines after an include are ignored until the next entity line.
					readModel(words[1]);
					current = null;
				}
				else if (words[0].equals("entity") && words.length > 1) {
					// Later lines starting with "one" or "many" are added, trimmed and without
					// comment, to this entity's relationships; such lines before any entity are
					// ignored.
					current = new NSMutableDictionary();
					current.setObjectForKey(words[1], "name");
					// "entity Person extends Party" gives parent "Party"; "entity Person" or any
					// other third word gives an empty parent.
					current.setObjectForKey(words.length > 3 && words[2].equals("extends") ? words[3] : "", "parent");
					current.setObjectForKey(new NSMutableArray(), "relationships");
					entities.addObject(current);
				}
				else if ((words[0].equals("one") || words[0].equals("many")) && current != null) {
					((NSMutableArray) current.objectForKey("relationships")).addObject(line.trim());
				}
			}
		}
		finally {
			// Closing the reader also closes the resource stream, on both normal end and failure.
			reader.close();
		}
	}
}
