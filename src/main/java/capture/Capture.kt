/*
 * Holders for a still-capture pipeline: the input (size, formats, edges, then callbacks and
 * surfaces), the output, and a processing node whose operation slots start empty. It also holds a
 * callback that ignores results and an action that closes an optional reader.
 */
package capture

import android.hardware.camera2.CameraCharacteristics
import android.util.Size
import cameracore.CaptureCallback
import cameracore.DeferredSurface
import core.Slots
import processing.Edge
import safety.SafeCloseReader
import java.util.concurrent.Executor

class CaptureInput(
    @JvmField val size: Size,
    @JvmField val inputFormat: Int,
    @JvmField val outputFormats: List<Int>,
    @JvmField val noMetadata: Boolean,
    @JvmField val imageEdge: Edge,
    @JvmField val secondEdge: Edge
) {
    /**
     * These five start null, and construction never sets them.
     */
    @JvmField var cameraCallback: CaptureCallback? = null
    @JvmField var secondaryCallback: CaptureCallback? = null
    @JvmField var surface: DeferredSurface? = null
    @JvmField var secondarySurface: DeferredSurface? = null
    @JvmField var postviewSurface: DeferredSurface? = null
}

class CaptureOutput(
    @JvmField val requestEdge: Edge,
    @JvmField val errorEdge: Edge,
    @JvmField val inputFormat: Int,
    @JvmField val formats: List<Int>
)

/**
 * executor may be null.
 */
class ProcessingNode(@JvmField val executor: Executor?, @JvmField val characteristics: CameraCharacteristics) {
    @JvmField var input: CaptureOutput? = null
    @JvmField var inputOperation: Any? = null
    @JvmField var jpegOperation: Any? = null
    @JvmField var bitmapOperation: Any? = null
    @JvmField var bytesOperation: Any? = null
    @JvmField var imageOperation: Any? = null
    @JvmField var diskOperation: Any? = null
    @JvmField var postviewOperation: Any? = null
    @JvmField var yuvOperation: Any? = null

    // No device quirks are catalogued for any camera here.
    @JvmField val quirks: List<Any> = emptyList()
    /**
     * This is always false, because quirks is fixed to an empty list.
     */
    val hasQuirk get() = quirks.isNotEmpty()
}

class ProgressCallback(@JvmField val node: Slots, @JvmField val type: Int) : CaptureCallback {
    /**
     * The body is empty, so completed results are dropped.
     */
    override fun onCaptureCompleted(result: Any?) {}
}

class ImageConsumer(@JvmField val node: Slots, @JvmField val type: Int)

class ProcessingConsumer(@JvmField val node: ProcessingNode, @JvmField val type: Int)

class CloseAction(@JvmField val reader: SafeCloseReader?, @JvmField val type: Int) : Runnable {
    override fun run() {
        // A null reader makes this a no-op.
        reader?.close()
    }
}
