// Stand-in for Firebase Auth's reader of a fetched access token (an outside sign-in service that
// no registry serves): turns the token string into the result of the token fetch.
package com.google.firebase.auth.internal;

import token.TokenResult;

public final class b_2 {

    private b_2() {
    }

    public static TokenResult a(String accessToken) {
        return new TokenResult(accessToken);
    }
}
