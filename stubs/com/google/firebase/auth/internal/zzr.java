// Stand-in for Firebase Auth's user metadata (an outside sign-in service that no registry
// serves): when the account last signed in and when it was created, in milliseconds.
package com.google.firebase.auth.internal;

public final class zzr {

    final long lastSignInTime;
    final long creationTime;

    public zzr(long lastSignInTime, long creationTime) {
        this.lastSignInTime = lastSignInTime;
        this.creationTime = creationTime;
    }
}
