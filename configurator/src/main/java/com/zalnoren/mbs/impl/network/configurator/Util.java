/*
 * Splits a string on a separator into trimmed pieces and keeps empty pieces. NetConfiguration
 * calls it with ',' and TargetConfiguration with ';'.
 */
package com.zalnoren.mbs.impl.network.configurator;

import java.util.ArrayList;
import java.util.List;

/**
 *         Utility class for splitting comma separated lists. When parsing the
 *         properties passed to the Configurator,
 *         the received property values are splitted as a list of string values.
 *         This class represents the splitting algorithm.
 */
public class Util {

	/**
	 * Splits a comma separated list of values and cuts the spaces.
	 * 
	 * @param val
	 *            a comma separated list of values
	 * @return an array of values
	 */
	public static String[] split(String val, String separator) {
		int beginIndex, endIndex;
		List l = new ArrayList();

		beginIndex = 0;
		// Using <= allows one more pass after the last separator, so 'a,' yields {"a", ""} and an
		// empty input yields {""}. 'a, b ,c' yields {"a", "b", "c"}.
		while (beginIndex <= val.length()) {
			endIndex = val.indexOf(separator, beginIndex);
			if (endIndex < 0) {
				endIndex = val.length();
			}

			l.add(val.substring(beginIndex, endIndex).trim());
			// Steps one character past the match, which fits the single-character separators both
			// callers pass.
			beginIndex = endIndex + 1;
		}

		return (String[]) l.toArray(new String[l.size()]);
	}

}
