package app.account;

import java.util.List;
import java.io.IOException;

/**
 * Looks up the accounts, their cooperation services and credentials.
 */
public interface AccountStore {
    /** Stores a credential after refreshing it; false when the refresh failed. */
    boolean saveRefreshedCredential(String accountId, BrandId serviceId, String authnId, CalendarInfo credential) throws IOException;

    CalendarInfo findServiceByAccount(String accountId);

    CalendarInfo findService(BrandId serviceId, String authnId);

    List<CalendarInfo> listSyncableServices(boolean hasCredentialOnly);

    List<CalendarInfo> listAllServices();

    /** The account that owns a stored resource URL, or null. */
    String findAccountByUrl(String url);

    AccountInfo loadAccountInfo(String accountId);
}
