/*
 * Holds a token parsed from the authorization server's JSON and supplies it to requests as a
 * Bearer header. Two tokens compare equal when all five string fields match.
 */
package com.quatefen.open;

import app.account.CalendarInfo;
import app.account.TokenRefreshCallback;
import app.util.CompareUtils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * JSON properties without a matching field here are ignored rather than failing the parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthToken extends CalendarInfo {
    @JsonProperty("access_token")
    public String accessToken;
    @JsonProperty("token_type")
    public String tokenType;
    @JsonProperty("expires_in")
    public String expiresIn;
    @JsonProperty("refresh_token")
    public String refreshToken;
    @JsonProperty("scope")
    public String scope;

    /**
     * Always reports the session as valid. JsonIgnore keeps this getter out of JSON mapping.
     */
    @Override
    @JsonIgnore
    public boolean isSessionValid() {
        return true;
    }

    @Override
    public boolean equalsToken(CalendarInfo other) {
        if (other instanceof AuthToken) {
            AuthToken c = (AuthToken)other;
            return CompareUtils.equalsOrBothEmpty(accessToken, c.accessToken)
                    && CompareUtils.equalsOrBothEmpty(tokenType, c.tokenType)
                    && CompareUtils.equalsOrBothEmpty(expiresIn, c.expiresIn)
                    && CompareUtils.equalsOrBothEmpty(refreshToken, c.refreshToken)
                    && CompareUtils.equalsOrBothEmpty(scope, c.scope);
        }
        return false;
    }

    /**
     * String.format writes a null access token as the text null, which gives Bearer null.
     */
    @Override
    public void applyAuthHeader(TokenRefreshCallback callback) {
        // リクエストに認証情報を挿入する
        String auth = String.format("Bearer %s", this.accessToken);
        callback.onToken(auth);
    }

    /**
     * Any CalendarInfo is compared through equalsToken, so a CalendarInfo that is not an AuthToken
     * is never equal. Other objects fall back to super.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof CalendarInfo) {
            return equalsToken((CalendarInfo)o);
        }
        return super.equals(o);
    }
}
