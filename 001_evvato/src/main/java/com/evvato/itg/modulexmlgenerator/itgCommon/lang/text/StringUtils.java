package com.evvato.itg.modulexmlgenerator.itgCommon.lang.text;

/**
 * Null-safe String helpers: a null String counts as empty, and is never found or searched in.
 */
public class StringUtils {

	public static boolean isEmpty(final String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(final String str) {
		return !isEmpty(str);
	}

	public static String trim(final String str) {
		return str == null ? null : str.trim();
	}

	/**
	 * A new array with each element trimmed.
	 */
	public static String[] trim(final String[] strs) {
		final String[] ret = new String[strs.length];
		for (int i = 0; i < strs.length; i++) {
			ret[i] = trim(strs[i]);
		}
		return ret;
	}

	public static String trimToEmpty(final String str) {
		return str == null ? "" : str.trim();
	}

	public static boolean contains(final String str, final char searchChar) {
		return str != null && str.indexOf(searchChar) >= 0;
	}

	public static boolean doesNotContain(final String str, final String searchStr) {
		return str == null || searchStr == null || !str.contains(searchStr);
	}

	public static boolean containsIgnoreCase(final String str, final String searchStr) {
		return str != null && searchStr != null && str.toLowerCase().contains(searchStr.toLowerCase());
	}

	public static boolean startsWith(final String str, final String prefix) {
		return str != null && prefix != null && str.startsWith(prefix);
	}

	public static boolean endsWith(final String str, final String suffix) {
		return str != null && suffix != null && str.endsWith(suffix);
	}

	/**
	 * True unless both are null or equal ignoring case.
	 */
	public static boolean notEqualsIgnoreCase(final String str1, final String str2) {
		return str1 == null ? str2 != null : !str1.equalsIgnoreCase(str2);
	}

	/**
	 * The lowest index in str of any of the search strings, or -1 when none occurs.
	 */
	public static int indexOfAny(final String str, final String[] searchStrs) {
		int ret = -1;
		if (str != null && searchStrs != null) {
			for (final String search : searchStrs) {
				final int index = search == null ? -1 : str.indexOf(search);
				if (index >= 0 && (ret == -1 || index < ret)) {
					ret = index;
				}
			}
		}
		return ret;
	}

	/**
	 * The elements joined with no separator; null elements count as empty.
	 */
	public static String join(final String[] strs) {
		final StringBuilder sb = new StringBuilder();
		for (final String str : strs) {
			if (str != null) {
				sb.append(str);
			}
		}
		return sb.toString();
	}

	public static String remove(final String str, final String remove) {
		return replace(str, remove, "");
	}

	/**
	 * Removes remove once from the end of str, if str ends with it.
	 */
	public static String removeEnd(final String str, final String remove) {
		return isNotEmpty(remove) && endsWith(str, remove) ? str.substring(0, str.length() - remove.length()) : str;
	}

	/**
	 * Replaces every occurrence of search, taken literally.
	 */
	public static String replace(final String text, final String search, final String replacement) {
		return isEmpty(text) || isEmpty(search) || replacement == null ? text : text.replace(search, replacement);
	}

	/**
	 * Strips any of the characters in stripChars from the end of str.
	 */
	public static String stripEnd(final String str, final String stripChars) {
		if (isEmpty(str) || isEmpty(stripChars)) {
			return str;
		}
		int end = str.length();
		while (end > 0 && stripChars.indexOf(str.charAt(end - 1)) >= 0) {
			end--;
		}
		return str.substring(0, end);
	}

	/**
	 * The text before the first separator, or all of str when it holds no separator.
	 */
	public static String substringBefore(final String str, final String separator) {
		if (str == null || separator == null) {
			return str;
		}
		final int index = str.indexOf(separator);
		return index < 0 ? str : str.substring(0, index);
	}

	/**
	 * The text after the first separator, or "" when str holds no separator.
	 */
	public static String substringAfter(final String str, final String separator) {
		if (str == null) {
			return null;
		}
		final int index = separator == null ? -1 : str.indexOf(separator);
		return index < 0 ? "" : str.substring(index + separator.length());
	}
}
