package hr.zalritro.arthur.api;

import android.os.Parcel;
import android.os.Parcelable;

final class VoiceCreator implements Parcelable.Creator<Voice> {

	@Override
	public Voice createFromParcel(final Parcel parcel) {
		// Passes (byte) 0 to pick the package-visible parcel constructor.
		return new Voice(parcel, (byte) 0);
	}

	@Override
	public Voice[] newArray(final int size) {
		return new Voice[size];
	}
}
