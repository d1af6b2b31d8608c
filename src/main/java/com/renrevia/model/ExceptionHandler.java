package com.renrevia.model;

import org.apache.log4j.Logger;

import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.services.application.CVLocalizedResourceManager;
import com.webobjects.eocontrol.EOEditingContext;

/**
 * Logs a CVException and gives the texts that tell the user about it.
 */
public class ExceptionHandler
{
	private static final Logger logger = Logger.getLogger(ExceptionHandler.class);

	/** UI texts ERROR_<n> hold the user message of error number n. */
	public static final String ERROR_MESSAGE_KEY_PREFIX = "ERROR_";

	/** The text shown when the exception carries no message of its own. */
	public static final String GENERAL_ERROR_MESSAGE_KEY = "GENERAL_ERROR_MESSAGE";

	private final CVException exception;

	public ExceptionHandler(CVException exception)
	{
		this.exception = exception;
	}

	/** Logs the exception with the information its handlers appended. */
	public static void logException(CVException exception)
	{
		ExceptionLogWriter.logException(exception, exception.loggedInfo());
	}

	public void logException()
	{
		logException(exception);
	}

	/**
	 * Logs the exception together with what the editing context still held unsaved when it
	 * happened.
	 */
	public void logException(EOEditingContext ec)
	{
		if (ec != null)
		{
			exception.appendLogInfo("Unsaved changes: " + ec.insertedObjects().count() + " inserted, "
					+ ec.updatedObjects().count() + " updated, " + ec.deletedObjects().count() + " deleted.");
		}
		logException(exception);
	}

	/** The UI text for the key in the given locale. */
	public String resourceForKey(String key, Locale locale)
	{
		return CVLocalizedResourceManager.resourceForKeyAndLocale(key, locale);
	}

	/**
	 * The message for the user in the locale: the UI text ERROR_<error number> when the
	 * exception carries a number that has one; else the exception's own message, unless it has
	 * none or only repeats the technical condition it wraps; else a general message.
	 */
	public String userMessage(Locale locale)
	{
		if (exception.errorNumber() != 0)
		{
			String key = ERROR_MESSAGE_KEY_PREFIX + exception.errorNumber();
			String text = resourceForKey(key, locale);
			if (text != null && !text.equals(key))
				return text;
		}
		String message = exception.getMessage();
		Throwable condition = exception.originalThrownCondition();
		if (message == null || message.trim().length() == 0 || (condition != null && (message.equals(condition.toString()) || message.equals(condition.getMessage()))))
			message = resourceForKey(GENERAL_ERROR_MESSAGE_KEY, locale);
		if (logger.isDebugEnabled())
			logger.debug("User message for error " + exception.errorNumber() + ": " + message);
		return message;
	}
}
