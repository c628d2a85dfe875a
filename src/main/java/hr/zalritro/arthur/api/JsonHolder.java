/*
 * Keeps one JSONObject, replaced under the instance lock by setJson.
 */
package hr.zalritro.arthur.api;

import org.json.JSONObject;

public final class JsonHolder {

	private JSONObject json;

	public synchronized void setJson(final JSONObject json) {
		this.json = json;
	}
}
