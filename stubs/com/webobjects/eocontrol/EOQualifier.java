// Stand-in for WebObjects EOControl: a condition on enterprise objects, evaluated in memory or translated to SQL, written from this project's callers.
package com.webobjects.eocontrol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSSelector;

/**
 * This stub has only the operator selectors, format parsing, in-memory filtering and comparison;
 * WebObjects' EOQualifier offers further class methods that are not defined here.
 */
public abstract class EOQualifier {

	public static final NSSelector QualifierOperatorEqual = new NSSelector("isEqualTo", new Class[] { Object.class });
	public static final NSSelector QualifierOperatorNotEqual = new NSSelector("isNotEqualTo", new Class[] { Object.class });
	public static final NSSelector QualifierOperatorLessThan = new NSSelector("isLessThan", new Class[] { Object.class });
	public static final NSSelector QualifierOperatorGreaterThan = new NSSelector("isGreaterThan", new Class[] { Object.class });
	public static final NSSelector QualifierOperatorLessThanOrEqualTo = new NSSelector("isLessThanOrEqualTo", new Class[] { Object.class });
	public static final NSSelector QualifierOperatorGreaterThanOrEqualTo = new NSSelector("isGreaterThanOrEqualTo", new Class[] { Object.class });
	public static final NSSelector QualifierOperatorLike = new NSSelector("isLike", new Class[] { Object.class });
	public static final NSSelector QualifierOperatorCaseInsensitiveLike = new NSSelector("isCaseInsensitiveLike", new Class[] { Object.class });
	public static final NSSelector QualifierOperatorContains = new NSSelector("doesContain", new Class[] { Object.class });

	/** True when the object (an enterprise object, dictionary or any object with key-value coding) satisfies the qualifier. */
	public abstract boolean evaluateWithObject(Object object);

	/**
	 * A qualifier from a format such as "name = %@ and site = %@", "name caseInsensitiveLike %@",
	 * "parent = nil", "a.b.c = %@": comparisons (=, ==, !=, <>, <, >, <=, >=, like, caseInsensitiveLike,
	 * contains) of a key path with %@ (the next argument), a quoted string, a number, nil, true or false;
	 * joined with and, or, not and parentheses.
	 */
	public static EOQualifier qualifierWithQualifierFormat(String format, NSArray arguments) {
		return new EOQualifierParser(format, arguments).parse();
	}

	public static NSArray filteredArrayWithQualifier(NSArray array, EOQualifier qualifier) {
		NSMutableArray result = new NSMutableArray();
		if (array != null) {
			for (Object o : array) {
				if (qualifier == null || qualifier.evaluateWithObject(o)) {
					result.addObject(o);
				}
			}
		}
		return result.immutableClone();
	}

	public static void filterArrayWithQualifier(NSMutableArray array, EOQualifier qualifier) {
		NSArray kept = filteredArrayWithQualifier(array, qualifier);
		array.setArray(kept);
	}

	/** The operator for its text in a qualifier format, or null. */
	static NSSelector operatorSelectorForString(String op) {
		// WebObjects makes this lookup public, but here it is package-private, so only code in
		// this package can call it.
		String o = op.toLowerCase();
		if (o.equals("=") || o.equals("==")) {
			return QualifierOperatorEqual;
		}
		if (o.equals("!=") || o.equals("<>")) {
			return QualifierOperatorNotEqual;
		}
		if (o.equals("<")) {
			return QualifierOperatorLessThan;
		}
		if (o.equals(">")) {
			return QualifierOperatorGreaterThan;
		}
		if (o.equals("<=")) {
			return QualifierOperatorLessThanOrEqualTo;
		}
		if (o.equals(">=")) {
			return QualifierOperatorGreaterThanOrEqualTo;
		}
		if (o.equals("like")) {
			return QualifierOperatorLike;
		}
		if (o.equals("caseinsensitivelike")) {
			return QualifierOperatorCaseInsensitiveLike;
		}
		if (o.equals("contains")) {
			return QualifierOperatorContains;
		}
		return null;
	}

	/** Compares a value of an object with the qualifier's value; a list of values matches when one of them does. */
	static boolean compareValues(Object left, NSSelector op, Object right) {
		if (left instanceof Collection && op != QualifierOperatorContains) {
			for (Object o : (Collection) left) {
				if (compareValues(o, op, right)) {
					return true;
				}
			}
			return false;
		}
		if (left == NSKeyValueCoding.NullValue) {
			left = null;
		}
		if (right == NSKeyValueCoding.NullValue) {
			right = null;
		}
		if (op.equals(QualifierOperatorEqual)) {
			return isEqual(left, right);
		}
		if (op.equals(QualifierOperatorNotEqual)) {
			return !isEqual(left, right);
		}
		if (op.equals(QualifierOperatorContains)) {
			if (left instanceof Collection) {
				return ((Collection) left).contains(right);
			}
			return left != null && right != null && left.toString().contains(right.toString());
		}
		if (left == null || right == null) {
			return false;
		}
		if (op.equals(QualifierOperatorLike) || op.equals(QualifierOperatorCaseInsensitiveLike)) {
			int flags = op.equals(QualifierOperatorCaseInsensitiveLike) ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0;
			return Pattern.compile(likeToRegex(right.toString()), flags | Pattern.DOTALL).matcher(left.toString()).matches();
		}
		int c = compare(left, right);
		if (op.equals(QualifierOperatorLessThan)) {
			return c < 0;
		}
		if (op.equals(QualifierOperatorGreaterThan)) {
			return c > 0;
		}
		if (op.equals(QualifierOperatorLessThanOrEqualTo)) {
			return c <= 0;
		}
		if (op.equals(QualifierOperatorGreaterThanOrEqualTo)) {
			return c >= 0;
		}
		// Unlike WebObjects, which can evaluate other selectors through its comparison support,
		// this stub accepts only the nine operator selectors above and throws for any other.
		throw new IllegalArgumentException("EOQualifier: unknown operator " + op.name());
	}

	private static boolean isEqual(Object left, Object right) {
		if (left == null || right == null) {
			return left == right;
		}
		if (left instanceof Number && right instanceof Number) {
			return compare(left, right) == 0;
		}
		if (left instanceof Date && right instanceof Date) {
			return ((Date) left).getTime() == ((Date) right).getTime();
		}
		return left.equals(right);
	}

	static int compare(Object left, Object right) {
		if (left instanceof Number && right instanceof Number) {
			return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
		}
		if (left instanceof Date && right instanceof Date) {
			return Long.compare(((Date) left).getTime(), ((Date) right).getTime());
		}
		return ((Comparable) left).compareTo(right);
	}

	/** A like pattern ('*' any text, '?' one character) as a regular expression. */
	private static String likeToRegex(String pattern) {
		StringBuilder b = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			if (c == '*') {
				b.append(".*");
			} else if (c == '?') {
				b.append('.');
			} else {
				b.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return b.toString();
	}

	static String operatorString(NSSelector op) {
		String[][] names = { { "isEqualTo", "=" }, { "isNotEqualTo", "<>" }, { "isLessThan", "<" }, { "isGreaterThan", ">" },
				{ "isLessThanOrEqualTo", "<=" }, { "isGreaterThanOrEqualTo", ">=" }, { "isLike", "like" },
				{ "isCaseInsensitiveLike", "caseInsensitiveLike" }, { "doesContain", "contains" } };
		for (String[] n : names) {
			if (n[0].equals(op.name())) {
				return n[1];
			}
		}
		return op.name();
	}

	/** Qualifiers of a list, for the and/or qualifiers. */
	static List<EOQualifier> qualifierList(Collection qualifiers) {
		List<EOQualifier> list = new ArrayList<EOQualifier>();
		if (qualifiers != null) {
			for (Object q : qualifiers) {
				list.add((EOQualifier) q);
			}
		}
		return list;
	}
}
