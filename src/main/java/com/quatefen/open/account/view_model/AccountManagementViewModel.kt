/*
 * Fetches the account on an IO thread and turns it into an optional bearer Authorization header.
 * The header is published as a StartAccountManagement action in actions for the activity to
 * observe and load.
 */
package com.quatefen.open.account.view_model

import service.AccountService
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatefen.open.AuthToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

class AccountManagementViewModel(getAccountService: AccountService) : ViewModel() {

    sealed class Action {
        data class StartAccountManagement(val header: Map<String, String>?) : Action()
    }

    private val accountService: AccountService = getAccountService
    /**
     * Adds the IO dispatcher to viewModelScope's context, so getAccount runs off the main thread
     * and the job is cancelled when the view model is cleared.
     */
    private val scope: CoroutineContext = viewModelScope.coroutineContext + Dispatchers.IO

    val actions: MutableLiveData<Action> = MutableLiveData()

    fun initialize() = viewModelScope.launch(scope) {
        val headers: Map<String, String>?
        accountService.getAccount().let { r ->
            val v = r.getOrNull()?.authToken
            // A bearer header is built only from a successful result holding a
            // bearer AuthToken; otherwise the page loads without one.
            headers = if (r.isSuccess && v is AuthToken) {
                // An access token t gives the header value "Bearer t".
                mapOf("Authorization" to "Bearer ${v.accessToken}")
            } else {
                null
            }
        }
        // Switches back to the main thread before the value is posted.
        withContext(Dispatchers.Main) {
            actions.postValue(Action.StartAccountManagement(headers))
        }
    }

}
