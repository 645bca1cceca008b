// Stand-in for Firebase Auth's second-factor session (an outside sign-in service that no registry
// serves): names the sign-in that waits for its second factor.
package com.google.firebase.auth.internal;

import android.os.Parcel;
import android.os.Parcelable;

public final class zzw implements Parcelable {

    private final String sessionId;

    private zzw(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionId);
    }

    public static final Parcelable.Creator<zzw> CREATOR = new Parcelable.Creator<zzw>() {
        @Override
        public zzw createFromParcel(Parcel in) {
            return new zzw(in.readString());
        }

        @Override
        public zzw[] newArray(int size) {
            return new zzw[size];
        }
    };
}
