// Stand-in for Firebase Auth's FirebaseUser (an outside sign-in service that no registry serves):
// the signed-in account as the auth calls read it.
package com.google.firebase.auth;

import java.util.List;

public abstract class FirebaseUser {

    // The account's id.
    public abstract String G0();

    // The ids of the sign-in providers linked to the account.
    public abstract List<String> J0();

    // The account's current id token, or null when none is held.
    public abstract String P0();
}
