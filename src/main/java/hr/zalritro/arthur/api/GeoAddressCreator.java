/*
 * Parcelable creator that rebuilds GeoAddress objects through their Parcel constructor and
 * allocates GeoAddress arrays of the requested size.
 */
package hr.zalritro.arthur.api;

import android.os.Parcel;
import android.os.Parcelable;

final class GeoAddressCreator implements Parcelable.Creator<GeoAddress> {

	@Override
	public GeoAddress createFromParcel(final Parcel parcel) {
		return new GeoAddress(parcel);
	}

	@Override
	public GeoAddress[] newArray(final int size) {
		return new GeoAddress[size];
	}
}
