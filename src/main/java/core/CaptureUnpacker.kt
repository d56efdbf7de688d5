/*
 * A single-method hook that copies a still-capture config into a request builder.
 */
package core

import cameracore.CaptureRequestBuilder
import cameracore.StillCaptureConfig

// Puts a config's request values into a builder (the caller's).
fun interface CaptureUnpacker {
    fun unpack(config: StillCaptureConfig, builder: CaptureRequestBuilder)
}
