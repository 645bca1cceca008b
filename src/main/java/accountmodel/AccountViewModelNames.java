/*
 * Holds the fully qualified class name of the account management view model.
 */
package accountmodel;

public final class AccountViewModelNames {

    /**
     * @return クラス名文字列
     */
    public static String getViewModelName() {
        return "com.quatefen.open.account.view_model.AccountManagementViewModel";
    }
}
