/*
 * Success listener for a token task: it forwards the token to the waiting InstanceRequest, or
 * drops it when the request is null.
 */
package iid

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import shared.InstanceRequest

// Hands the token to the request that asked for it.
class TokenListener(@JvmField val instanceId: FirebaseInstanceId, @JvmField val request: InstanceRequest?) : OnSuccessListener<String> {
    override fun onSuccess(token: String) {
        request?.onToken(token)
    }
}
