// Stand-in for WebObjects Foundation: comparators for sorting NSArrays, written from this project's callers.
package com.webobjects.foundation;

public abstract class NSComparator {

	public static final int OrderedAscending = -1;
	public static final int OrderedSame = 0;
	public static final int OrderedDescending = 1;

	/**
	 * This is the only comparator constant in this stub, while WebObjects' NSComparator also
	 * defines others, such as AscendingStringComparator, DescendingCaseInsensitiveStringComparator
	 * and AscendingNumberComparator.
	 */
	public static final NSComparator AscendingCaseInsensitiveStringComparator = new StringComparator(true, true);

	public abstract int compare(Object first, Object second) throws ComparisonException;

	/** Raised by a comparator that cannot order two objects. */
	public static class ComparisonException extends Exception {
		public ComparisonException(String message) {
			super(message);
		}
	}

	/** Adapts a comparator to java.util.Comparator, carrying its ComparisonException out unchecked. */
	static java.util.Comparator asJavaComparator(final NSComparator comparator) {
		return new java.util.Comparator() {
			public int compare(Object a, Object b) {
				try {
					return comparator.compare(a, b);
				} catch (ComparisonException e) {
					throw new WrappedComparisonException(e);
				}
			}
		};
	}

	static class WrappedComparisonException extends RuntimeException {
		WrappedComparisonException(ComparisonException e) {
			super(e);
		}
	}

	private static class StringComparator extends NSComparator {
		private final boolean ascending;
		private final boolean caseInsensitive;

		StringComparator(boolean ascending, boolean caseInsensitive) {
			this.ascending = ascending;
			this.caseInsensitive = caseInsensitive;
		}

		public int compare(Object first, Object second) throws ComparisonException {
			if (first == null || second == null) {
				if (first == second) {
					return OrderedSame;
				}
				int r = first == null ? OrderedAscending : OrderedDescending;
				return ascending ? r : -r;
			}
			if (!(first instanceof String) || !(second instanceof String)) {
				throw new ComparisonException("Cannot compare " + first.getClass().getName() + " and " + second.getClass().getName() + " as strings");
			}
			int r = caseInsensitive ? ((String) first).compareToIgnoreCase((String) second) : ((String) first).compareTo((String) second);
			r = r < 0 ? OrderedAscending : (r > 0 ? OrderedDescending : OrderedSame);
			return ascending ? r : -r;
		}
	}

}
