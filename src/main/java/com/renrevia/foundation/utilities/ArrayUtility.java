package com.renrevia.foundation.utilities;

import com.webobjects.foundation.NSArray;

public class ArrayUtility {

	private ArrayUtility() {
	}

	/** True for no array or an array without elements. */
	public static boolean isEmpty(NSArray array) {
		return array == null || array.count() == 0;
	}
}
