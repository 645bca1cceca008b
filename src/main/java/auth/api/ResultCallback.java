/*
 * Receives an operation's result together with the Status describing it.
 */
package auth.api;

import com.google.android.gms.common.api.Status;

interface ResultCallback<ResultT> {
    void onResult(ResultT result, Status status);
}
