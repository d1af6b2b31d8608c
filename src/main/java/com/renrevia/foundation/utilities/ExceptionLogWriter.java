package com.renrevia.foundation.utilities;

import org.apache.log4j.Logger;

import com.renrevia.foundation.exceptions.CVException;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;

/**
 * Writes caught exceptions to the error log, with the information the catching code adds.
 */
public class ExceptionLogWriter {

	private static final Logger logger = Logger.getLogger(ExceptionLogWriter.class);

	private ExceptionLogWriter() {
	}

	/** Logs a message that describes an error. */
	public static void logException(String information) {
		logger.error(information);
	}

	/** Logs the exception with the information of the catching code. */
	public static void logException(Throwable exception, String information) {
		logger.error(describe(exception, information), exception);
	}

	/** Logs the exception with the unsaved changes of the editing context it happened in. */
	public static void logException(Throwable exception, String information, EOEditingContext ec) {
		StringBuffer buffer = new StringBuffer(describe(exception, information));
		if (ec != null) {
			buffer.append("\nEditing context: inserted=").append(ec.insertedObjects());
			buffer.append("\n updated=").append(ec.updatedObjects());
			buffer.append("\n deleted=").append(ec.deletedObjects());
		}
		logger.error(buffer.toString(), exception);
	}

	/** Logs an exception that no page handled, with the request it broke. */
	public static void logSeriousException(Exception exception, WOContext context) {
		StringBuffer buffer = new StringBuffer("Unhandled exception");
		if (context != null && context.request() != null) {
			buffer.append(" while handling ").append(context.request().method()).append(' ').append(context.request().uri());
		}
		logger.fatal(describe(exception, buffer.toString()), exception);
	}

	private static String describe(Throwable exception, String information) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(information);
		if (exception instanceof CVException) {
			buffer.append('\n').append(((CVException) exception).loggedInfo());
		}
		return buffer.toString();
	}
}
