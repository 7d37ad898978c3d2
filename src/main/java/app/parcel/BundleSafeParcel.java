/*
 * Wraps one Bundle for SafeParcel transport: writeToParcel stores it as field 2 inside an object
 * header, and the shared CREATOR, a BundleCreator, reads it back.
 */
package app.parcel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class BundleSafeParcel extends AbstractSafeParcelable {
	public static final Parcelable.Creator<BundleSafeParcel> CREATOR = new BundleCreator();

	Bundle bundle;

	public BundleSafeParcel(Bundle inBundle) {
		this.bundle = inBundle;
	}

	@Override
	public final void writeToParcel(Parcel parcel, int flags) {
		int headerPosition = SafeParcelWriter.beginObjectHeader(parcel);
		// With the final argument false, a null bundle writes no field at all.
		SafeParcelWriter.writeBundle(parcel, 2, this.bundle, false);
		SafeParcelWriter.finishObjectHeader(parcel, headerPosition);
	}
}
