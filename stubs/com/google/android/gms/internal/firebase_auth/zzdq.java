// Stand-in for Firebase Auth's password-reset request (an outside sign-in service that no registry
// serves): nothing builds one here, so it carries no fields.
package com.google.android.gms.internal.firebase_auth;

import android.os.Parcel;
import android.os.Parcelable;

public final class zzdq implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
