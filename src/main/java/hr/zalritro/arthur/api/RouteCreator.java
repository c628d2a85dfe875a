package hr.zalritro.arthur.api;

import android.os.Parcel;
import android.os.Parcelable;

final class RouteCreator implements Parcelable.Creator<Route> {

	@Override
	public Route createFromParcel(final Parcel parcel) {
		// Passes (byte) 0 to pick the package-visible parcel constructor.
		return new Route(parcel, (byte) 0);
	}

	@Override
	public Route[] newArray(final int size) {
		return new Route[size];
	}
}
