package app.parcel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class BundleCreator implements Parcelable.Creator {
	public BundleCreator() {
	}

	@Override
	public final Object createFromParcel(Parcel parcel) {
		// m is the parcel position where this object ends.
		int m = SafeParcelReader.validateObjectHeader(parcel);
		Bundle bundle = null;

		// Field 2 holds the bundle; every other field is skipped.
		while (parcel.dataPosition() < m) {
			int n = SafeParcelReader.readHeader(parcel);
			if (SafeParcelReader.getFieldId(n) == 2) {
				// If field 2 appears twice the last one wins; if it is absent the bundle stays
				// null.
				bundle = SafeParcelReader.createBundle(parcel, n);
			} else {
				SafeParcelReader.skipUnknownField(parcel, n);
			}
		}
		// Ensures reading stopped exactly at the object end.
		SafeParcelReader.ensureAtEnd(parcel, m);
		return new BundleSafeParcel(bundle);
	}

	@Override
	public final Object[] newArray(int i) {
		return new BundleSafeParcel[i];
	}
}
