// Stands in for Firebase Auth's listener of a user's new tokens (an internal of an outside sign-in
// SDK that no registry serves): told the tokens and the user after a sign-in, link or token fetch.
package parcel;

import com.google.android.gms.internal.firebase_auth.zzff;
import com.google.firebase.auth.FirebaseUser;

public interface TokenUpdateCallback {
    void onTokenUpdated(zzff token, FirebaseUser user);
}
