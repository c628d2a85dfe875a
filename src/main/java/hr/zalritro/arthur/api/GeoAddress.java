/*
 * A Parcelable with no parceled fields: writeToParcel writes nothing and the Parcel constructor
 * reads nothing, so both sides stay in step.
 */
package hr.zalritro.arthur.api;

import android.os.Parcel;
import android.os.Parcelable;

public class GeoAddress implements Parcelable {

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	public static final Creator<GeoAddress> CREATOR = new GeoAddressCreator();

	// Used by GeoAddressCreator
	GeoAddress(final Parcel in) {
	}
}
