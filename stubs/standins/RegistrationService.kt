// Stands in for the instance-ID registration service: on the main looper it answers each request
// with a token made from its sender, scope and app id, or with the error the test sets.
package standins

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger

class RegistrationService : Handler(Looper.getMainLooper()) {
    @JvmField val messenger = Messenger(this)
    @JvmField var error: String? = null
    @JvmField var lastRequest: Bundle? = null

    override fun handleMessage(message: Message) {
        val request = message.data
        lastRequest = request
        val reply = Bundle()
        if (error != null) reply.putString("error", error)
        else reply.putString("registration_id", request.run { "${getString("sender")}:${getString("scope")}:${getString("appid")}" })
        message.replyTo.send(Message.obtain().apply { data = reply })
    }
}
