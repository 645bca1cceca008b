// Stands in for Firebase Auth's listener of a signed-in user's calls (an internal of an outside
// sign-in SDK that no registry serves): told the new tokens, and the status of a call that failed.
package parcel;

import com.google.android.gms.common.api.Status;

public interface UserCallListener extends TokenUpdateCallback {
    void onError(Status status);
}
