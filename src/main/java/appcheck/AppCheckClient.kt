/*
 * fetchToken works on the I/O executor and completes with a TokenResult even when the exchange
 * throws an Exception. Failures therefore show up in the result and not as a failed task. The
 * cached token and the RetryState are fields shared by every call.
 */
package appcheck

import android.util.Base64
import app.plugins.ServiceHandler
import appcheckapi.AppCheckSource
import backoff.RetryState
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import fbcore.AppException
import fbcore.AppHandle
import lazyproviders.ComponentProvider
import org.json.JSONObject
import util.Checks

class TokenResult(@JvmField val token: String?, @JvmField val error: AppException?)

class ExchangeResponse {
    @JvmField var token: String? = null
    @JvmField var timeToLive: String? = null
}

// The app's App Check client: exchanges its debug secret for a token through a type-29 handler
// and keeps that token until a refresh is forced.
class AppCheckClient(
    @JvmField val app: AppHandle,
    @JvmField val heartbeatProvider: ComponentProvider,
    @JvmField val debugSecret: String
) : AppCheckSource {
    private val backoff = RetryState()
    private var token: String? = null

    fun fetchToken(forceRefresh: Boolean): Task<TokenResult> = Tasks.call(Checks.ioExecutor()) {
        // The lock makes concurrent calls run one at a time. If two start with no token, the
        // second waits and then returns the token the first obtained.
        synchronized(this) {
            try {
                if (forceRefresh || token == null) {
                    val body = JSONObject().put("debug_token", debugSecret).toString().toByteArray()
                    // A null response fails the !! and lands in the catch below.
                    token = ServiceHandler(app).exchangeAppCheckToken(body, 2, backoff)!!.token
                }
                TokenResult(token, null)
            } catch (e: Exception) {
                // A failed exchange gives a placeholder token that carries the error.
                val placeholder = JSONObject().put("error", e.message).toString().toByteArray()
                // The cached token is left as it was, so a later unforced call can still return an
                // earlier token.
                TokenResult(Base64.encodeToString(placeholder, Base64.NO_WRAP), AppException(e.toString()))
            }
        }
    }
}
