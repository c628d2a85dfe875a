/*
 * Rebuilds Advice objects through the package-private Parcel constructor and allocates Advice
 * arrays for the Parcelable framework.
 */
package hr.zalritro.arthur.api;

import android.os.Parcel;
import android.os.Parcelable;

final class AdviceCreator implements Parcelable.Creator<Advice> {

	@Override
	public Advice createFromParcel(final Parcel parcel) {
		return new Advice(parcel);
	}

	@Override
	public Advice[] newArray(final int size) {
		return new Advice[size];
	}
}
