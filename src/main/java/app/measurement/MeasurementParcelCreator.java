/*
 * Rebuilds a zzao from a safe-parcel encoded Parcel. It reads tagged fields one at a time until
 * the object's end offset, keeping the ones it knows and stepping over the others. It then checks
 * that reading stopped exactly at that offset and builds the object from whatever fields were
 * found.
 */
package app.measurement;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.measurement.internal.zzan;
import com.google.android.gms.measurement.internal.zzao;

public final class MeasurementParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // validateObjectHeader reads the object header and returns the absolute position where
        // this object's data ends.
        int end = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.validateObjectHeader(parcel);
        long timestamp = 0L;
        zzan params = null;
        String origin = null;
        String name = null;
        while (parcel.dataPosition() < end) {
            // Each field starts with a header that carries its id and size; getFieldId extracts
            // the id.
            int header = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.readHeader(parcel);
            int fieldId = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.getFieldId(header);
            // Field ids map as 2 name, 3 params, 4 origin and 5 timestamp.
            if (fieldId == 2) {
                name = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.createString(parcel, header);
            } else if (fieldId == 3) {
                params = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.createParcelable(parcel, header, zzan.CREATOR);
            } else if (fieldId == 4) {
                origin = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.createString(parcel, header);
            } else if (fieldId != 5) {
                com.google.android.gms.common.internal.safeparcel.SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                timestamp = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.readLong(parcel, header);
            }
        }
        // ensureAtEnd fails when reading did not stop exactly at end.
        com.google.android.gms.common.internal.safeparcel.SafeParcelReader.ensureAtEnd(parcel, end);
        // Fields absent from the parcel keep their initial null or 0.
        return new zzao(name, params, origin, timestamp);
    }

    @Override
    public final Object[] newArray(int size) {
        // Used by the Parcel framework to allocate typed arrays of the created class.
        return new zzao[size];
    }
}
