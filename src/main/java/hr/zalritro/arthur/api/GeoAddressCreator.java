package hr.zalritro.arthur.api;

import android.os.Parcel;
import android.os.Parcelable;

final class GeoAddressCreator implements Parcelable.Creator<GeoAddress> {

	@Override
	public GeoAddress createFromParcel(final Parcel parcel) {
		// Passes (byte) 0 to pick the package-visible parcel constructor.
		return new GeoAddress(parcel, (byte) 0);
	}

	@Override
	public GeoAddress[] newArray(final int size) {
		return new GeoAddress[size];
	}
}
