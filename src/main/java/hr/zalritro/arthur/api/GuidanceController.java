/*
 * Lazily created, process-wide controller that turns typed JSON messages into model objects and
 * answers guidance queries. dispatch chooses by numeric type: 1 parses a Route, 2 an Advice, 8 a
 * CameraWarning from camera_limit and camera_distance, and 4 reads speed_limit. Types 4096 and
 * 8192 parse nothing, and other types are ignored. The query methods read the GuidanceState held
 * in guidance; while it is null they report not guiding and step -1.
 */
package hr.zalritro.arthur.api;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class GuidanceController {

	static private GuidanceController instance = null;

	static public GuidanceController getInstance() {
		if (instance == null) {
			instance = new GuidanceController();
		}
		return instance;
	}

	private ArrayList<Object> listeners = new ArrayList<Object>();
	private GuidanceState guidance = null;

	private GuidanceController() {
	}

	public final void dispatch(long type, String data) {
		// Data that is not valid JSON makes the JSONObject constructor throw, and the call then
		// ends with nothing parsed.
		try {
			if (type == 1L) {
				// route update
				final Route route = Route.fromJson(new JSONObject(data));

				for (int i = 0; i < listeners.size(); ++i) {
					final Object listener = listeners.get(i);
				}
			} else if (type == 4096L || type == 8192L) {
				for (int i = 0; i < listeners.size(); ++i) {
					final Object listener = listeners.get(i);
				}
			} else if (type == 2L) {
				// advice update
				final Advice advice = Advice.fromJson(new JSONObject(data));

				for (int i = 0; i < listeners.size(); ++i) {
					final Object listener = listeners.get(i);
				}
			} else if (type == 8L) {
				// speed camera
				final JSONObject json = new JSONObject(data);

				final CameraWarning warning = new CameraWarning();
				warning.cameraLimit = json.optInt("camera_limit");
				warning.cameraDistance = json.optInt("camera_distance");

				for (int i = 0; i < listeners.size(); ++i) {
					final Object listener = listeners.get(i);
				}
			} else if (type == 4L) {
				// speed limit
				final JSONObject json = new JSONObject(data);

				final int limit = json.optInt("speed_limit");

				for (int i = 0; i < listeners.size(); ++i) {
					final Object listener = listeners.get(i);
				}
			}
		} catch (final JSONException e) {
		}
	}

	public final boolean isGuiding() {
		return guidance == null ? false : guidance.isActive();
	}

	public final int getStepIndex() {
		return guidance == null ? -1 : guidance.getStepIndex();
	}
}
