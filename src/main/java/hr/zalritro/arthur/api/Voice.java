/*
 * A Parcelable that writes and reads no data, so its parcel form is empty and the two halves
 * agree.
 */
package hr.zalritro.arthur.api;

import android.os.Parcel;
import android.os.Parcelable;

public class Voice implements Parcelable {

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	public static final Creator<Voice> CREATOR = new VoiceCreator();

	// Used by VoiceCreator
	Voice(final Parcel in) {
	}
}
