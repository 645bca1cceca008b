// Stand-in for Firebase Auth's token-refresh response (an outside sign-in service that no registry
// serves): the callbacks only pass it on, so it carries no fields.
package com.google.android.gms.internal.firebase_auth;

import android.os.Parcel;
import android.os.Parcelable;

public final class zzem implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<zzem> CREATOR = new Parcelable.Creator<zzem>() {
        @Override
        public zzem createFromParcel(Parcel in) {
            return new zzem();
        }

        @Override
        public zzem[] newArray(int size) {
            return new zzem[size];
        }
    };
}
