// Stand-in for Firebase Auth's AuthCredential (an outside sign-in service that no registry
// serves): a proof of identity from one sign-in provider, named by that provider's id.
package com.google.firebase.auth;

import android.os.Parcelable;

public abstract class AuthCredential implements Parcelable {

    // The id of the sign-in provider that issued this credential.
    public abstract String C0();

    @Override
    public int describeContents() {
        return 0;
    }
}
