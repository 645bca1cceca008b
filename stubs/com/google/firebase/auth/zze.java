// Stand-in for Firebase Auth's provider credential as kept for a pending sign-in (an outside
// sign-in service that no registry serves): a provider id with that provider's tokens.
package com.google.firebase.auth;

import android.os.Parcel;
import android.os.Parcelable;

public final class zze extends AuthCredential {

    private final String providerId;
    private final String idToken;
    private final String accessToken;

    private zze(String providerId, String idToken, String accessToken) {
        this.providerId = providerId;
        this.idToken = idToken;
        this.accessToken = accessToken;
    }

    @Override
    public String C0() {
        return providerId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(providerId);
        dest.writeString(idToken);
        dest.writeString(accessToken);
    }

    public static final Parcelable.Creator<zze> CREATOR = new Parcelable.Creator<zze>() {
        @Override
        public zze createFromParcel(Parcel in) {
            return new zze(in.readString(), in.readString(), in.readString());
        }

        @Override
        public zze[] newArray(int size) {
            return new zze[size];
        }
    };
}
