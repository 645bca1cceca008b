// Stand-in for Firebase Auth's sign-in-with-provider-credential request (an outside sign-in
// service that no registry serves): wraps the provider credential that is sent.
package com.google.android.gms.internal.firebase_auth;

import android.os.Parcel;
import android.os.Parcelable;

public final class zzdm implements Parcelable {

    private final zzgc credential;

    public zzdm(zzgc credential) {
        this.credential = credential;
    }

    public zzgc C0() {
        return credential;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(credential, flags);
    }
}
