/*
 * Holds one navigation advice step, built either from JSON by fromJson or from a Parcel by the
 * constructor that AdviceCreator calls through CREATOR. writeToParcel and the Parcel constructor
 * must use the same field order, and route is nested as its own Parcelable.
 */
package hr.zalritro.arthur.api;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Advice implements Parcelable {

	/**
	 * Stays -1 only on a default-built object; fromJson sets 0 when advice_type is absent, because
	 * optInt defaults to 0.
	 */
	public int adviceType = -1;
	public boolean destination;
	public boolean viaPoint;
	public int blowupRadius;
	public int distanceToGo;
	public int entryCourse;
	public String currentStreetName = "";
	public String nextStreetName = "";
	public String adviceText = "";
	public Route route;

	public Advice() {
	}

	public static Advice fromJson(final JSONObject json) {

		final Advice result = new Advice();

		// A missing numeric key reads as 0 and a missing boolean as false; the strings pass
		// through optStringOrEmpty, so absent or "undefined" text becomes empty.
		result.adviceType = json.optInt("advice_type");
		result.destination = json.optBoolean("is_destination");
		result.viaPoint = json.optBoolean("is_via_point");
		result.blowupRadius = json.optInt("blowup_radius");
		result.entryCourse = json.optInt("entry_course");
		result.distanceToGo = json.optInt("dtg");
		result.nextStreetName = UrlScheme.optStringOrEmpty(json, "next_street_name");
		result.currentStreetName = UrlScheme.optStringOrEmpty(json, "current_street_name");
		result.adviceText = UrlScheme.optStringOrEmpty(json, "advice_text");

		final JSONObject routeJson = json.optJSONObject("route");
		// route stays null when the JSON has no route object.
		if (routeJson != null) {
			result.route = Route.fromJson(routeJson);
		}

		return result;
	}
	
	/**
	 * Parcelable interface
	 */

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the wire format that the Parcel constructor reads back, so any change must
		// be made in both places; booleans travel as bytes 1 or 0.
		dest.writeInt(blowupRadius);
		dest.writeInt(entryCourse);
		dest.writeByte(destination ? (byte) 1 : 0);
		dest.writeByte(viaPoint ? (byte) 1 : 0);
		dest.writeInt(distanceToGo);
		dest.writeInt(adviceType);
		dest.writeString(currentStreetName);
		dest.writeString(nextStreetName);
		dest.writeString(adviceText);
		dest.writeParcelable(route, flags);
	}

	public static final Creator<Advice> CREATOR = new AdviceCreator();

	// Used by AdviceCreator
	Advice(final Parcel in) {
		blowupRadius = in.readInt();
		entryCourse = in.readInt();
		destination = in.readByte() == (byte) 1;
		viaPoint = in.readByte() == (byte) 1;
		distanceToGo = in.readInt();
		adviceType = in.readInt();
		currentStreetName = in.readString();
		nextStreetName = in.readString();
		adviceText = in.readString();
		route = in.readParcelable(Route.class.getClassLoader());
	}
}
