package app.measurement;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.measurement.internal.n_2;
import com.google.android.gms.measurement.internal.o_2;

public final class MeasurementParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = c2.b_2.A(parcel);
        long timestamp = 0L;
        n_2 params = null;
        String origin = null;
        String name = null;
        // Reads fields until end in any order. Ids 2, 3, 4 and 5 fill name, params, origin and
        // timestamp, and other ids are skipped. Missing fields stay null or 0.
        while (parcel.dataPosition() < end) {
            int header = c2.b_2.t(parcel);
            int fieldId = c2.b_2.l(header);
            if (fieldId == 2) {
                name = c2.b_2.f(parcel, header);
            } else if (fieldId == 3) {
                params = c2.b_2.e(parcel, header, n_2.CREATOR);
            } else if (fieldId == 4) {
                origin = c2.b_2.f(parcel, header);
            } else if (fieldId != 5) {
                c2.b_2.z(parcel, header);
            } else {
                timestamp = c2.b_2.w(parcel, header);
            }
        }
        c2.b_2.k(parcel, end);
        return new o_2(name, params, origin, timestamp);
    }

    @Override
    public final Object[] newArray(int size) {
        return new o_2[size];
    }
}
