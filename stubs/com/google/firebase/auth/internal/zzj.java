// Stand-in for Firebase Auth's sign-in result (an outside sign-in service that no registry
// serves): the user that a sign-in, link or reauthentication ended with.
package com.google.firebase.auth.internal;

public final class zzj {

    private final zzp user;

    public zzj(zzp user) {
        this.user = user;
    }
}
