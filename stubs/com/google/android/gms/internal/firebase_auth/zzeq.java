// Stand-in for Firebase Auth's email-link response (an outside sign-in service that no registry
// serves): the callbacks only pass it on, so it carries no fields.
package com.google.android.gms.internal.firebase_auth;

import android.os.Parcel;
import android.os.Parcelable;

public final class zzeq implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<zzeq> CREATOR = new Parcelable.Creator<zzeq>() {
        @Override
        public zzeq createFromParcel(Parcel in) {
            return new zzeq();
        }

        @Override
        public zzeq[] newArray(int size) {
            return new zzeq[size];
        }
    };
}
