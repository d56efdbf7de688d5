/*
 * Maps a finished Bundle task to its registration token.
 */
package av

import android.os.Bundle
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import core.Slots
import java.io.IOException

// Type 5: turns the registration service's reply into its token; an error reply fails.
class ResponseContinuation(@JvmField val rpc: Slots, @JvmField val type: Int) : Continuation<Bundle, String> {
    override fun then(task: Task<Bundle>): String {
        // Reading the result throws if the task failed, so this step fails too.
        val reply = task.result
        // When registration_id is missing, the error string becomes the message: "X" gives
        // IOException("X"), and it may be null.
        return reply.getString("registration_id") ?: throw IOException(reply.getString("error"))
    }
}
