/*
 * Thread and logging helpers: a check that throws IllegalStateException off the main looper's
 * thread, and a debug log call.
 */
package threading

import android.os.Looper
import android.util.Log

object Support {
    @JvmStatic
    fun checkMainThread() {
        check(Looper.getMainLooper().isCurrentThread) { "Not in application's main thread" }
    }

    @JvmStatic
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }
}
