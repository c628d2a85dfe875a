/*
 * Rebuilds Route objects through their Parcel constructor and allocates Route arrays.
 */
package hr.zalritro.arthur.api;

import android.os.Parcel;
import android.os.Parcelable;

final class RouteCreator implements Parcelable.Creator<Route> {

	@Override
	public Route createFromParcel(final Parcel parcel) {
		return new Route(parcel);
	}

	@Override
	public Route[] newArray(final int size) {
		return new Route[size];
	}
}
