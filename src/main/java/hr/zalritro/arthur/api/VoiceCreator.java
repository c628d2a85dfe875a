/*
 * Rebuilds Voice objects through their Parcel constructor and allocates Voice arrays.
 */
package hr.zalritro.arthur.api;

import android.os.Parcel;
import android.os.Parcelable;

final class VoiceCreator implements Parcelable.Creator<Voice> {

	@Override
	public Voice createFromParcel(final Parcel parcel) {
		return new Voice(parcel);
	}

	@Override
	public Voice[] newArray(final int size) {
		return new Voice[size];
	}
}
