// Stand-in for Firebase Auth's provider-data response (an outside sign-in service that no registry
// serves): the callbacks only pass it on, so it carries no fields.
package com.google.android.gms.internal.firebase_auth;

import android.os.Parcel;
import android.os.Parcelable;

public final class zzek implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<zzek> CREATOR = new Parcelable.Creator<zzek>() {
        @Override
        public zzek createFromParcel(Parcel in) {
            return new zzek();
        }

        @Override
        public zzek[] newArray(int size) {
            return new zzek[size];
        }
    };
}
