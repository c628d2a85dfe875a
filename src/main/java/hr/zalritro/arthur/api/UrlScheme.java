/*
 * Keeps the URL scheme and API prefix as shared statics, and constructing an instance rewrites
 * both. optStringOrEmpty reads a JSON string and maps "undefined" to empty.
 */
package hr.zalritro.arthur.api;

import org.json.JSONObject;

public final class UrlScheme {

	public static String scheme = "gm";
	public static String apiPrefix = scheme + "://api?";

	private int counter = 0;

	public UrlScheme(String scheme) {
		UrlScheme.scheme = scheme;
		UrlScheme.apiPrefix = UrlScheme.scheme + "://api?";
	}

	public static String optStringOrEmpty(final JSONObject json, final String key) {
		String result = json.optString(key);
		if (result.equals("undefined")) {
			result = "";
		}

		return result;
	}

}
