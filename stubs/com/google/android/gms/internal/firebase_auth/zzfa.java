// Stand-in for Firebase Auth's account info (an outside sign-in service that no registry serves):
// what the service reports about the signed-in account, read back when the user is rebuilt.
package com.google.android.gms.internal.firebase_auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.auth.PhoneMultiFactorInfo;

import java.util.List;

public final class zzfa implements Parcelable {

    private final String localId;
    private final long lastSignInTime;
    private final long creationTime;
    private final String tenantId;
    private final List<zzfj> providers;
    private final boolean newUser;
    private final List<PhoneMultiFactorInfo> secondFactors;

    private zzfa(Parcel in) {
        localId = in.readString();
        lastSignInTime = in.readLong();
        creationTime = in.readLong();
        tenantId = in.readString();
        providers = in.createTypedArrayList(zzfj.CREATOR);
        newUser = in.readInt() != 0;
        secondFactors = in.createTypedArrayList(PhoneMultiFactorInfo.CREATOR);
    }

    public String getLocalId() {
        return localId;
    }

    public long J0() {
        return lastSignInTime;
    }

    public long I0() {
        return creationTime;
    }

    public String K0() {
        return tenantId;
    }

    public List<zzfj> L0() {
        return providers;
    }

    public boolean M0() {
        return newUser;
    }

    public List<PhoneMultiFactorInfo> N0() {
        return secondFactors;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(localId);
        dest.writeLong(lastSignInTime);
        dest.writeLong(creationTime);
        dest.writeString(tenantId);
        dest.writeTypedList(providers);
        dest.writeInt(newUser ? 1 : 0);
        dest.writeTypedList(secondFactors);
    }

    public static final Parcelable.Creator<zzfa> CREATOR = new Parcelable.Creator<zzfa>() {
        @Override
        public zzfa createFromParcel(Parcel in) {
            return new zzfa(in);
        }

        @Override
        public zzfa[] newArray(int size) {
            return new zzfa[size];
        }
    };
}
