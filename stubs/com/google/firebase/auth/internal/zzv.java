// Stand-in for Firebase Auth's pending second-factor sign-in (an outside sign-in service that no
// registry serves): the enrolled factors, the waiting session, its tenant and what the first
// factor gave.
package com.google.firebase.auth.internal;

import com.google.firebase.auth.PhoneMultiFactorInfo;
import com.google.firebase.auth.zze;

import java.util.List;

public final class zzv {

    private final List<PhoneMultiFactorInfo> factors;
    private final zzw session;
    private final String tenantId;
    private final zze credential;
    private final zzp user;

    public zzv(List<PhoneMultiFactorInfo> factors, zzw session, String tenantId, zze credential, zzp user) {
        this.factors = factors;
        this.session = session;
        this.tenantId = tenantId;
        this.credential = credential;
        this.user = user;
    }
}
