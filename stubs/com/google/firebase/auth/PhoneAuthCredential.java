// Stand-in for Firebase Auth's PhoneAuthCredential (an outside sign-in service that no registry
// serves): a phone verification id with the code that was sent to the phone.
package com.google.firebase.auth;

import android.os.Parcel;
import android.os.Parcelable;

public final class PhoneAuthCredential extends AuthCredential {

    private final String verificationId;
    private final String smsCode;
    // Whether signing in may create a missing account; reauthentication turns it off.
    private boolean autoCreate;

    private PhoneAuthCredential(String verificationId, String smsCode, boolean autoCreate) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
        this.autoCreate = autoCreate;
    }

    @Override
    public String C0() {
        return "phone";
    }

    public PhoneAuthCredential G0(boolean autoCreate) {
        this.autoCreate = autoCreate;
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(verificationId);
        dest.writeString(smsCode);
        dest.writeInt(autoCreate ? 1 : 0);
    }

    public static final Parcelable.Creator<PhoneAuthCredential> CREATOR = new Parcelable.Creator<PhoneAuthCredential>() {
        @Override
        public PhoneAuthCredential createFromParcel(Parcel in) {
            return new PhoneAuthCredential(in.readString(), in.readString(), in.readInt() != 0);
        }

        @Override
        public PhoneAuthCredential[] newArray(int size) {
            return new PhoneAuthCredential[size];
        }
    };
}
