/*
 * Stand-in for KJFrame's StringUtils (org.kymjs.kjframe.utils.StringUtils): the one helper the app calls.
 */
package org.kymjs.kjframe.utils;

public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(CharSequence text) {
		return text == null || text.length() == 0;
	}
}
