// Stand-in for Firebase Auth's token-refresh request (an outside sign-in service that no registry
// serves): carries the refresh token that is sent to the auth service.
package com.google.android.gms.internal.firebase_auth;

import android.os.Parcel;
import android.os.Parcelable;

public final class zzcq implements Parcelable {

    private final String refreshToken;

    public zzcq(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String C0() {
        return refreshToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(refreshToken);
    }
}
