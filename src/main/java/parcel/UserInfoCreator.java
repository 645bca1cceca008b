/*
 * Rebuilds a zzv from a safe-parcel stream. It reads field headers up to the object's end
 * position, dispatches on each field id, and passes the collected values to the zzv constructor.
 * newArray supplies the typed array the Parcelable contract needs.
 */
package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.auth.PhoneMultiFactorInfo;
import com.google.firebase.auth.internal.zzp;
import com.google.firebase.auth.internal.zzv;
import com.google.firebase.auth.internal.zzw;
import com.google.firebase.auth.zze;

import java.util.ArrayList;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class UserInfoCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        ArrayList factors = null;
        zzw session = null;
        String tenantId = null;
        zze credential = null;
        zzp user = null;
        // Fields may arrive in any order. Ids 1 to 5 fill a PhoneMultiFactorInfo list, a zzw, a
        // String, a zze and a zzp, and any field that is absent stays null.
        while (parcel.dataPosition() < end) {
            int readFieldHeader = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(readFieldHeader);
            if (fieldId != 1) {
                if (fieldId != 2) {
                    if (fieldId != 3) {
                        if (fieldId != 4) {
                            if (fieldId != 5) {
                                // Unknown ids are skipped using the size in their header, so the
                                // remaining fields still parse.
                                SafeParcelReader.skipUnknownField(parcel, readFieldHeader);
                            } else {
                                user = SafeParcelReader.createParcelable(parcel, readFieldHeader, zzp.CREATOR);
                            }
                        } else {
                            credential = SafeParcelReader.createParcelable(parcel, readFieldHeader, zze.CREATOR);
                        }
                    } else {
                        tenantId = SafeParcelReader.createString(parcel, readFieldHeader);
                    }
                } else {
                    session = SafeParcelReader.createParcelable(parcel, readFieldHeader, zzw.CREATOR);
                }
            } else {
                factors = SafeParcelReader.createTypedList(parcel, readFieldHeader, PhoneMultiFactorInfo.CREATOR);
            }
        }
        // Checks that the read position lands exactly on the end recorded in the object header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zzv(factors, session, tenantId, credential, user);
    }

    @Override
    public final Object[] newArray(int i) {
        return new zzv[i];
    }
}
