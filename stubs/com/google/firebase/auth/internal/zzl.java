// Stand-in for Firebase Auth's provider-data entry of a user (an outside sign-in service that no
// registry serves): one sign-in provider and the account's id with it.
package com.google.firebase.auth.internal;

import com.google.android.gms.internal.firebase_auth.zzfa;
import com.google.android.gms.internal.firebase_auth.zzfj;

public final class zzl {

    final String uid;
    final String providerId;

    zzl(String uid, String providerId) {
        this.uid = uid;
        this.providerId = providerId;
    }

    // The entry for the account itself, under the given provider id.
    public zzl(zzfa accountInfo, String providerId) {
        this(accountInfo.getLocalId(), providerId);
    }

    public zzl(zzfj providerInfo) {
        this(providerInfo.getUid(), providerInfo.getProviderId());
    }
}
