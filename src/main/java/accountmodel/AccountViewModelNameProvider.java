package accountmodel;

import inject.Names;
import inject.Provider;

public final class AccountViewModelNameProvider implements Provider<String> {
    public static String provide() {
        // Callers receive the normalized form, not the raw class name.
        return Names.normalize(AccountViewModelNames.getViewModelName());
    }
}
