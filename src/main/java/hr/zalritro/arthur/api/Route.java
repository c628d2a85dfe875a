package hr.zalritro.arthur.api;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Route implements Parcelable {

	/**
	 * The route as the engine sent it, kept as JSON text.
	 */
	public final String json;

	private Route(final String json) {
		this.json = json;
	}

	public static Route fromJson(final JSONObject json) {
		return new Route(json.toString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(json);
	}

	public static final Creator<Route> CREATOR = new RouteCreator();

	// Used by RouteCreator
	Route(final Parcel in) {
		this(in.readString());
	}
}
