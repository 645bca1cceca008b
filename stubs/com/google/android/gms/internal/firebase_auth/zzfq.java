// Stand-in for Firebase Auth's account-info response (an outside sign-in service that no registry
// serves): the callbacks only pass it on, so it carries no fields.
package com.google.android.gms.internal.firebase_auth;

import android.os.Parcel;
import android.os.Parcelable;

public final class zzfq implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<zzfq> CREATOR = new Parcelable.Creator<zzfq>() {
        @Override
        public zzfq createFromParcel(Parcel in) {
            return new zzfq();
        }

        @Override
        public zzfq[] newArray(int size) {
            return new zzfq[size];
        }
    };
}
