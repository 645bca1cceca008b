/*
 * Dagger provider that supplies the account view-model class name string and fails if
 * AccountViewModelNames returns null.
 */
package accountmodel;

import javax.inject.Provider;

import dagger.internal.Preconditions;

public final class AccountViewModelNameProvider implements Provider<String> {
    @Override
    public String get() {
        return provide();
    }

    public static String provide() {
        return Preconditions.checkNotNullFromProvides(AccountViewModelNames.getViewModelName());
    }
}
