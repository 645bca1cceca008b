package com.quatefen.open.account.presentation;

/**
 * Injects the account management screen (Hilt's generated injector for
 * AccountManagementActivity); the activity component implements it.
 */
public interface AccountPresentationComponent {
    void injectActivity(AccountManagementActivity activity);
}
