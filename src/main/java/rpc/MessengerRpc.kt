/*
 * Each send gets its own completion source and reply Messenger, so replies to separate calls stay
 * apart.
 */
package rpc

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

// Sends a request bundle to the registration service's Messenger; its reply completes the task.
class MessengerRpc(@JvmField val service: Messenger) {
    fun send(bundle: Bundle): Task<Bundle> {
        val reply = TaskCompletionSource<Bundle>()
        val message = Message.obtain()
        message.data = bundle
        // Replies are handled on the main looper, so the task cannot complete while the main
        // thread is blocked waiting for it.
        message.replyTo = Messenger(Handler(Looper.getMainLooper()) { reply.setResult(it.data); true })
        service.send(message)
        return reply.task
    }
}
