package app.account;

/**
 * An account with the service it signed in with and that service's credential.
 */
public class AccountInfo {
    public String account;
    public Boolean syncable;
    public BrandId service;
    public String authnId;
    public CalendarInfo authToken;
    public String scope;
}
