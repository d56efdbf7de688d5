/*
 * A one-count latch and a volatile field hand one value between threads.
 */
package results

import java.util.concurrent.CountDownLatch

// A value that arrives later: get() waits until onSuccess has given it.
class Deferred {
    private val arrived = CountDownLatch(1)

    @Volatile
    private var value: Any? = null

    fun onSuccess(value: Any?) {
        // The value is set before countDown, so a reader released by await sees it.
        this.value = value
        arrived.countDown()
    }

    fun get(): Any? {
        arrived.await()
        return value
    }
}
