/*
 * Shared helpers: a state check, lazily created main-thread and cached-pool executors, and a
 * thrower of GeneralSecurityException.
 */
package util

import android.os.Handler
import android.os.Looper
import java.security.GeneralSecurityException
import java.util.concurrent.Executor
import java.util.concurrent.Executors

object Checks {
    private val io: Executor by lazy { Executors.newCachedThreadPool() }
    /**
     * Tasks posted here run on the main looper's thread in post order. The Handler is created on
     * first use.
     */
    private val main: Executor by lazy { Handler(Looper.getMainLooper()).let { handler -> Executor { handler.post(it) } } }

    @JvmStatic
    fun checkState(message: String, condition: Boolean) {
        if (!condition) throw IllegalStateException(message)
    }

    @JvmStatic
    fun mainThreadExecutor(): Executor = main

    @JvmStatic
    fun ioExecutor(): Executor = io
}

object Failures {
    @JvmStatic
    @Throws(GeneralSecurityException::class)
    fun generalSecurity(message: String) {
        throw GeneralSecurityException(message)
    }
}
