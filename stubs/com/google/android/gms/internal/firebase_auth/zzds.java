// Stand-in for Firebase Auth's email-link sign-in request (an outside sign-in service that no
// registry serves): wraps the email credential that is sent.
package com.google.android.gms.internal.firebase_auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.auth.EmailAuthCredential;

public final class zzds implements Parcelable {

    private final EmailAuthCredential credential;

    public zzds(EmailAuthCredential credential) {
        this.credential = credential;
    }

    public EmailAuthCredential C0() {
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
