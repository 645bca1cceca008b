package app.account;

import java.util.List;

/**
 * Answers which accounts are signed in.
 */
public interface StringListSource {
    boolean hasAccountForService(BrandId serviceId);

    boolean hasAnyAccount();

    List<String> listAccountNames();
}
