// Stands in for Firebase Auth's converter of provider credentials (an internal of an outside
// sign-in SDK that no registry serves): a credential in the request form the service takes.
package parcel;

import com.google.android.gms.internal.firebase_auth.zzgc;
import com.google.firebase.auth.AuthCredential;

public final class CredentialConverter {
    private CredentialConverter() {
    }

    // The stand-in credential holds only its provider's id, so no token goes with it.
    public static zzgc convert(AuthCredential credential, String tenantId) {
        return new zzgc(credential.C0(), null, null, tenantId);
    }
}
