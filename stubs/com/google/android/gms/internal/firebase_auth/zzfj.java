// Stand-in for Firebase Auth's per-provider account entry (an outside sign-in service that no
// registry serves): which provider the account is linked to, and the account's id there.
package com.google.android.gms.internal.firebase_auth;

import android.os.Parcel;
import android.os.Parcelable;

public final class zzfj implements Parcelable {

    private final String providerId;
    private final String uid;

    private zzfj(String providerId, String uid) {
        this.providerId = providerId;
        this.uid = uid;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(providerId);
        dest.writeString(uid);
    }

    public static final Parcelable.Creator<zzfj> CREATOR = new Parcelable.Creator<zzfj>() {
        @Override
        public zzfj createFromParcel(Parcel in) {
            return new zzfj(in.readString(), in.readString());
        }

        @Override
        public zzfj[] newArray(int size) {
            return new zzfj[size];
        }
    };
}
