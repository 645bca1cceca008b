// Stand-in for Firebase Auth's EmailAuthCredential (an outside sign-in service that no registry
// serves): an email address with either its password or a sign-in link.
package com.google.firebase.auth;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public final class EmailAuthCredential extends AuthCredential {

    private final String email;
    private final String password;
    private final String signInLink;
    // The id token of the signed-in user this credential is to be linked to, if any.
    private final String idToken;

    private EmailAuthCredential(String email, String password, String signInLink, String idToken) {
        this.email = email;
        this.password = password;
        this.signInLink = signInLink;
        this.idToken = idToken;
    }

    @Override
    public String C0() {
        return "password";
    }

    // True for an email and password, false for an email and sign-in link.
    public boolean J0() {
        return !TextUtils.isEmpty(password);
    }

    // The same credential, joined to the given signed-in user for linking.
    public EmailAuthCredential F0(FirebaseUser user) {
        return new EmailAuthCredential(email, password, signInLink, user.P0());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(email);
        dest.writeString(password);
        dest.writeString(signInLink);
        dest.writeString(idToken);
    }

    public static final Parcelable.Creator<EmailAuthCredential> CREATOR = new Parcelable.Creator<EmailAuthCredential>() {
        @Override
        public EmailAuthCredential createFromParcel(Parcel in) {
            return new EmailAuthCredential(in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public EmailAuthCredential[] newArray(int size) {
            return new EmailAuthCredential[size];
        }
    };
}
