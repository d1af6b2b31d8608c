package com.renrevia.foundation.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import com.webobjects.foundation.NSMutableArray;

/**
 * The locales the program offers when a locale is added, from the resource locales.txt
 * ("code|description|value|date format|date format shown|time format|time format shown|encoding").
 */
public class LocaleFactory {

	public static final String LOCALES_RESOURCE = "locales.txt";

	private LocaleFactory() {
	}

	/** The offered locales (a new array each time); the RECORDID of each is its code. */
	public static NSMutableArray<LocaleHolder> getLocales() {
		NSMutableArray<LocaleHolder> locales = new NSMutableArray<LocaleHolder>();
		InputStream in = LocaleFactory.class.getClassLoader().getResourceAsStream(LOCALES_RESOURCE);
		if (in == null) {
			throw new IllegalStateException("The resource " + LOCALES_RESOURCE + " is missing");
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			try {
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					if (line.trim().length() == 0 || line.startsWith("#")) {
						continue;
					}
					String[] f = line.split("\\|", -1);
					if (f.length == 8) {
						locales.addObject(new LocaleHolder(f[0], f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7]));
					}
				}
			}
			finally {
				reader.close();
			}
		}
		catch (IOException e) {
			throw new IllegalStateException("Unable to read " + LOCALES_RESOURCE, e);
		}
		return locales;
	}
}
