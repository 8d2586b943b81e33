package com.teltetix.ezdisplay.helper;

public class MimeTypeHelper {
	/**
	 * Returns the entry of supportedTypes that type matches, where an entry ending in "/*"
	 * matches every subtype of its kind, or null when none matches or type is null.
	 */
	public static String findMatchingType(String type, String[] supportedTypes) {
		if (type == null) {
			return null;
		}
		for (String supported : supportedTypes) {
			if (supported.equals(type) || (supported.endsWith("/*")
					&& type.startsWith(supported.substring(0, supported.length() - 1)))) {
				return supported;
			}
		}
		return null;
	}
}
