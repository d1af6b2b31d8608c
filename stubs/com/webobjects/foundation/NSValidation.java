// Stand-in for WebObjects Foundation: validation of values before they are saved, written from this project's callers.
package com.webobjects.foundation;

public interface NSValidation {

	/** A failed validation; one exception may carry several (additionalExceptions). */
	public static class ValidationException extends RuntimeException {
		private final Object object;
		private final String key;
		private final NSArray additionalExceptions;

		public ValidationException(String message) {
			this(message, null, null, NSArray.EmptyArray);
		}

		public ValidationException(String message, Object object, String key) {
			this(message, object, key, NSArray.EmptyArray);
		}

		public ValidationException(String message, Object object, String key, NSArray additionalExceptions) {
			super(message);
			this.object = object;
			this.key = key;
			this.additionalExceptions = additionalExceptions == null ? NSArray.EmptyArray : additionalExceptions;
		}

		public Object object() {
			return object;
		}

		public String key() {
			return key;
		}

		public NSArray additionalExceptions() {
			return additionalExceptions;
		}

		/** One exception for several: the first, carrying all of them as additional exceptions. */
		public static ValidationException aggregateExceptionWithExceptions(NSArray exceptions) {
			if (exceptions.count() == 1) {
				return (ValidationException) exceptions.objectAtIndex(0);
			}
			ValidationException first = (ValidationException) exceptions.objectAtIndex(0);
			return new ValidationException(first.getMessage(), first.object(), first.key(), exceptions);
		}
	}
}
