package com.renrevia.services.application;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import com.renrevia.foundation.exceptions.CVSystemException;
import com.renrevia.model.EOFactory;
import com.renrevia.model.Locale;
import com.webobjects.eocontrol.EOEditingContext;

/**
 * Gives access to the application's UI texts (one CVLocalizedProperties for the application).
 */
public class CVLocalizedResourceManager {

	private static final Logger logger = Logger.getLogger(CVLocalizedResourceManager.class);

	private static CVLocalizedProperties instance = null;

	/** Locale codes of the locale records already looked up, by their GUID. */
	private static final Map<String, String> localeCodesByGuid = new HashMap<String, String>();

	/**
	 * Reads the UI texts and makes them the application's texts.
	 * @param initialLocaleCapacity the number of locales expected to be used at once
	 */
	public static synchronized CVLocalizedProperties createInstance(int initialLocaleCapacity) throws CVSystemException {
		instance = new CVLocalizedProperties(initialLocaleCapacity);
		return instance;
	}

	/**
	 * The application's UI texts, read on first use.
	 */
	public static synchronized CVLocalizedProperties getInstance() {
		if (instance == null) {
			try {
				instance = new CVLocalizedProperties(1);
			}
			catch (CVSystemException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
		return instance;
	}

	/**
	 * The text for key in the locale with the given locale code (e.g. "en_US").
	 */
	public static String getLocalizedResource(String key, String localeCode) {
		return getInstance().resourceForKeyAndLocaleCode(key, localeCode);
	}

	/**
	 * The text for key in the given locale (null: English).
	 */
	public static String resourceForKeyAndLocale(String key, Locale locale) {
		return getInstance().resourceForKeyAndLocaleCode(key, locale == null ? null : locale.localeCode());
	}

	/**
	 * The text for key in the locale whose record has the given GUID.
	 */
	public static String resourceForKeyAndLocale(String key, String localeGuid) {
		return getInstance().resourceForKeyAndLocaleCode(key, localeCodeForGuid(localeGuid));
	}

	private static String localeCodeForGuid(String localeGuid) {
		if (localeGuid == null) {
			return null;
		}
		synchronized (localeCodesByGuid) {
			if (localeCodesByGuid.containsKey(localeGuid)) {
				return localeCodesByGuid.get(localeGuid);
			}
		}
		String code = null;
		EOEditingContext ec = EOFactory.actionEditingContext();
		EOFactory.lock(ec);
		try {
			Locale locale = Locale.forGUID(ec, localeGuid);
			if (locale != null) {
				code = locale.localeCode();
			}
		}
		catch (Exception e) {
			logger.error("Unable to find the locale " + localeGuid, e);
			return null;
		}
		finally {
			EOFactory.unlock(ec);
		}
		synchronized (localeCodesByGuid) {
			localeCodesByGuid.put(localeGuid, code);
		}
		return code;
	}
}
