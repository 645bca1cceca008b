package app.market.di;

import android.content.Context;

import java.util.Objects;

import market.ServiceModule;
import service.AccountService;

/**
 * Provides the {@link AccountService} created by {@link ServiceModule}.
 */
public final class MarketModule {
    public static AccountService provideLoader(ServiceModule client, Context context) {
        // Rejects a null service instead of handing it to callers of this provider.
        return Objects.requireNonNull(client.createAccountService(context));
    }
}
