package market;

import android.content.Context;

import com.quatefen.open.CooperationCredentialStore;

import http.HttpTransportFactory;
import json.JsonConverter;
import service.AccountService;

/**
 * Creates the services the account screens use; the credentials come from the app's cooperation
 * credential store.
 */
public final class ServiceModule {

    public AccountService createAccountService(Context context) {
        Context appContext = context.getApplicationContext();
        return new AccountService(appContext, new CooperationCredentialStore(appContext, HttpTransportFactory.create(), new JsonConverter()));
    }
}
