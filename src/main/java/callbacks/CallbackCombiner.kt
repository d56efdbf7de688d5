/*
 * Merges two capture callbacks into one that calls a, then b.
 */
package callbacks

import cameracore.CaptureCallback

object CallbackCombiner {
    @JvmStatic
    fun combine(a: CaptureCallback, b: CaptureCallback) = CaptureCallback {
        a.onCaptureCompleted(it)
        b.onCaptureCompleted(it)
    }
}
