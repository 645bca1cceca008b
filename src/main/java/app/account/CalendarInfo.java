package app.account;

/**
 * A stored credential of one cooperation service of an account.
 */
public abstract class CalendarInfo {
    /** The account the credential belongs to. */
    public String account;
    /** The service type, a BrandId value. */
    public String service;
    /** The id of the user at that service. */
    public String authnId;

    /** Whether the credential can still be used or refreshed. */
    public abstract boolean isSessionValid();

    /** Whether the other credential holds the same token. */
    public abstract boolean equalsToken(CalendarInfo other);

    /** Hands the authorization header value for this credential to the callback. */
    public abstract void applyAuthHeader(TokenRefreshCallback callback);
}
