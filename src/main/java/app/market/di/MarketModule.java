package app.market.di;

import android.content.Context;

import account.AccountService;
import injection.Preconditions;
import injection.Provider;

/**
 * Provides the {@link AccountService} created by {@link AnalyticsClient}.
 */
public final class MarketModule implements Provider<AccountService> {
    public static AccountService provideLoader(AnalyticsClient client, Context context) {
        // Rejects a null service instead of handing it to callers of this provider.
        return Preconditions.checkNotNull(client.createAccountService(context));
    }
}
