package app.parcel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.safeparcel.ParcelBase;
import app.safeparcel.ParcelFieldWriter;

public final class BundleSafeParcel extends ParcelBase {
	public static final Parcelable.Creator<BundleSafeParcel> CREATOR = new BundleCreator();

	Bundle bundle;

	public BundleSafeParcel(Bundle inBundle) {
		this.bundle = inBundle;
	}

	@Override
	public final void writeToParcel(Parcel parcel, int flags) {
		// The returned header position is needed to fill in the object length once the fields are
		// written.
		int i = ParcelFieldWriter.beginObjectHeader(parcel);
		// Field id 2 must match the id BundleCreator reads the bundle from.
		ParcelFieldWriter.writeBundle(parcel, 2, this.bundle, false);
		ParcelFieldWriter.finishObjectHeader(parcel, i);
	}
}
