/*
 * A fun interface for share results, and a holder with a replaceable callback and a flag that
 * starts false.
 */
package share

import java.util.concurrent.atomic.AtomicBoolean

// Receives the result of a share.
fun interface ShareCallback {
    fun success(result: String)
}

// Holds the pending share's callback; isCalledBack makes sure it is answered once.
class ShareResultManager(@JvmField var callback: ShareCallback?) {
    @JvmField val isCalledBack = AtomicBoolean(false)
}
