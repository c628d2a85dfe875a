/*
 * Abstract JSON converter whose shared instance stays null until a subclass assigns it.
 */
package hr.zalritro.arthur.api;

import org.json.JSONObject;

public abstract class JsonSerializer {

	protected static JsonSerializer instance = null;

	public static JsonSerializer getInstance() {
		return instance;
	}

	public abstract JSONObject toJson(Object model);
}
