// Stand-in for Firebase Auth's link-federated-credential request (an outside sign-in service that
// no registry serves): the signed-in user's id token and the provider credential to link.
package com.google.android.gms.internal.firebase_auth;

import android.os.Parcel;
import android.os.Parcelable;

public final class zzcw implements Parcelable {

    private final String idToken;
    private final zzgc credential;

    public zzcw(String idToken, zzgc credential) {
        this.idToken = idToken;
        this.credential = credential;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(idToken);
        dest.writeParcelable(credential, flags);
    }
}
