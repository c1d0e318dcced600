// Stand-in for the engine, written from the project's callers: only the members they call.
package org.xmeta.util;

import org.xmeta.ActionContext;

public class UtilString {
	/**
	 * Texts in the form "lang:d=default text&en=English text" give the default text (d, else the
	 * first one given); any other string is returned as it is.
	 */
	public static String getString(String str, ActionContext actionContext) {
		if (str == null || !str.startsWith("lang:")) {
			return str;
		}
		String first = null;
		for (String part : str.substring(5).split("&")) {
			int index = part.indexOf('=');
			if (index < 0) {
				continue;
			}
			String key = part.substring(0, index).trim();
			String value = part.substring(index + 1);
			if ("d".equals(key)) {
				return value;
			}
			if (first == null) {
				first = value;
			}
		}
		return first != null ? first : str;
	}
}
