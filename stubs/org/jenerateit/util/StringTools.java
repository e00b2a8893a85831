// Stand-in for the maker's utility, which no registry serves: the one method this plug-in calls.
package org.jenerateit.util;

public final class StringTools {

	private StringTools() {
	}

	/** @return whether the text holds more than white space */
	public static boolean isText(final String text) {
		return text != null && !text.isBlank();
	}
}
