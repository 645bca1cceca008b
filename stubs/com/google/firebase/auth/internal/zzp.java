// Stand-in for Firebase Auth's signed-in user (an outside sign-in service that no registry
// serves): built from the account info the service returns; it holds no id token of its own.
package com.google.firebase.auth.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneMultiFactorInfo;

import java.util.ArrayList;
import java.util.List;

import core.App;

public final class zzp extends FirebaseUser implements Parcelable {

    // The app the user belongs to; it is not written to a parcel.
    private final App app;
    // The account's own entry first, then one entry per linked provider.
    private final List<zzl> providerData;
    private zzr metadata;
    private String tenantId;
    private boolean newUser;
    private List<PhoneMultiFactorInfo> secondFactors;

    public zzp(App app, List<zzl> providerData) {
        this.app = app;
        this.providerData = providerData;
    }

    @Override
    public String G0() {
        return providerData.get(0).uid;
    }

    @Override
    public List<String> J0() {
        List<String> providers = new ArrayList<>();
        for (int i = 1; i < providerData.size(); i++) {
            providers.add(providerData.get(i).providerId);
        }
        return providers;
    }

    @Override
    public String P0() {
        return null;
    }

    public void S0(zzr metadata) {
        this.metadata = metadata;
    }

    public void U0(String tenantId) {
        this.tenantId = tenantId;
    }

    public void T0(boolean newUser) {
        this.newUser = newUser;
    }

    public void M0(List<PhoneMultiFactorInfo> secondFactors) {
        this.secondFactors = secondFactors;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(providerData.size());
        for (zzl entry : providerData) {
            dest.writeString(entry.uid);
            dest.writeString(entry.providerId);
        }
        dest.writeInt(metadata != null ? 1 : 0);
        if (metadata != null) {
            dest.writeLong(metadata.lastSignInTime);
            dest.writeLong(metadata.creationTime);
        }
        dest.writeString(tenantId);
        dest.writeInt(newUser ? 1 : 0);
        dest.writeTypedList(secondFactors);
    }

    public static final Parcelable.Creator<zzp> CREATOR = new Parcelable.Creator<zzp>() {
        @Override
        public zzp createFromParcel(Parcel in) {
            List<zzl> providerData = new ArrayList<>();
            for (int count = in.readInt(); count > 0; count--) {
                providerData.add(new zzl(in.readString(), in.readString()));
            }
            zzp user = new zzp(null, providerData);
            if (in.readInt() != 0) {
                user.S0(new zzr(in.readLong(), in.readLong()));
            }
            user.U0(in.readString());
            user.T0(in.readInt() != 0);
            user.M0(in.createTypedArrayList(PhoneMultiFactorInfo.CREATOR));
            return user;
        }

        @Override
        public zzp[] newArray(int size) {
            return new zzp[size];
        }
    };
}
