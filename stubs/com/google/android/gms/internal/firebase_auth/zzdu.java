// Stand-in for Firebase Auth's phone sign-in request (an outside sign-in service that no registry
// serves): the phone credential that is sent and the tenant it belongs to.
package com.google.android.gms.internal.firebase_auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.auth.PhoneAuthCredential;

public final class zzdu implements Parcelable {

    private final PhoneAuthCredential credential;
    private final String tenantId;

    public zzdu(PhoneAuthCredential credential, String tenantId) {
        this.credential = credential;
        this.tenantId = tenantId;
    }

    public PhoneAuthCredential C0() {
        return credential;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(credential, flags);
        dest.writeString(tenantId);
    }
}
