/*
 * Rebuilds a BundleSafeParcel from a SafeParcel-encoded parcel, reading the bundle that
 * BundleSafeParcel.writeToParcel stores as field 2 and skipping any other field.
 */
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
		// Returns the position where this object's data ends; the loop below reads field headers
		// until it reaches that position.
		int objectEnd = SafeParcelReader.validateObjectHeader(parcel);
		Bundle bundle = null;

		// Field 2 holds the bundle; every other field is skipped.
		while (parcel.dataPosition() < objectEnd) {
			int header = SafeParcelReader.readHeader(parcel);
			if (SafeParcelReader.getFieldId(header) == 2) {
				bundle = SafeParcelReader.createBundle(parcel, header);
			} else {
				SafeParcelReader.skipUnknownField(parcel, header);
			}
		}
		SafeParcelReader.ensureAtEnd(parcel, objectEnd);
		// If the data held no field 2, the wrapped bundle is null.
		return new BundleSafeParcel(bundle);
	}

	@Override
	public final Object[] newArray(int size) {
		return new BundleSafeParcel[size];
	}
}
