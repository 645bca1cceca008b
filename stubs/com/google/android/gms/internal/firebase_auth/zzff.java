// Stand-in for Firebase Auth's token response (an outside sign-in service that no registry
// serves): the refresh token and the access token that the service hands back.
package com.google.android.gms.internal.firebase_auth;

import android.os.Parcel;
import android.os.Parcelable;

public final class zzff implements Parcelable {

    private String refreshToken;
    private final String accessToken;

    private zzff(String refreshToken, String accessToken) {
        this.refreshToken = refreshToken;
        this.accessToken = accessToken;
    }

    public String F0() {
        return refreshToken;
    }

    public void C0(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String G0() {
        return accessToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(refreshToken);
        dest.writeString(accessToken);
    }

    public static final Parcelable.Creator<zzff> CREATOR = new Parcelable.Creator<zzff>() {
        @Override
        public zzff createFromParcel(Parcel in) {
            return new zzff(in.readString(), in.readString());
        }

        @Override
        public zzff[] newArray(int size) {
            return new zzff[size];
        }
    };
}
