package service

import android.content.Context
import app.account.AccountInfo
import app.account.AccountStore
import com.quatefen.open.QuatefenApplication

/**
 * Reads the signed-in account of this device (the first cooperation account) with its stored
 * credential.
 */
class AccountService(private val context: Context, private val store: AccountStore) {

    /**
     * The account's info, or a failure when no account is signed in or nothing is stored for it.
     */
    fun getAccount(): Result<AccountInfo> = runCatching {
        val accountName = QuatefenApplication.getInstance()?.accountName
                ?: throw IllegalStateException("No account")
        store.loadAccountInfo(accountName)
                ?: throw IllegalStateException("No account info: $accountName")
    }
}
