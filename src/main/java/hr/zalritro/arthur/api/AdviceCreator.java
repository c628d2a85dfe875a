package hr.zalritro.arthur.api;

import android.os.Parcel;
import android.os.Parcelable;

final class AdviceCreator implements Parcelable.Creator<Advice> {

	@Override
	public Advice createFromParcel(final Parcel parcel) {
		// The byte argument only picks the package-visible constructor that reads the parcel.
		return new Advice(parcel, (byte) 0);
	}

	@Override
	public Advice[] newArray(final int size) {
		return new Advice[size];
	}
}
