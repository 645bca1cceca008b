// Stand-in for Firebase Auth's provider-credential request (an outside sign-in service that no
// registry serves): a credential from another sign-in provider, in the form sent to the service.
package com.google.android.gms.internal.firebase_auth;

import android.os.Parcel;
import android.os.Parcelable;

public final class zzgc implements Parcelable {

    private final String providerId;
    private final String idToken;
    private final String accessToken;
    private final String tenantId;
    // Whether signing in may create a missing account; reauthentication turns it off.
    private boolean autoCreate = true;

    public zzgc(String providerId, String idToken, String accessToken, String tenantId) {
        this.providerId = providerId;
        this.idToken = idToken;
        this.accessToken = accessToken;
        this.tenantId = tenantId;
    }

    public zzgc C0(boolean autoCreate) {
        this.autoCreate = autoCreate;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(providerId);
        dest.writeString(idToken);
        dest.writeString(accessToken);
        dest.writeString(tenantId);
        dest.writeInt(autoCreate ? 1 : 0);
    }
}
