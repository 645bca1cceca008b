package app.market.ui;

import java.lang.reflect.Proxy;

import app.account.AccountStore;

/** A signed-out device: the store holds no account, so requests go without a token. */
final class NoAccounts {

    private NoAccounts() {
    }

    static AccountStore store() {
        return (AccountStore) Proxy.newProxyInstance(AccountStore.class.getClassLoader(), new Class<?>[]{AccountStore.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
    }
}
