/*
 * Camera building blocks: still-capture options read by string key with defaults, a request
 * builder that unpackers fill, capture callbacks, and surfaces that may be ready now or later. An
 * ImageReaderSource sends its surface, listener and close to one ImageReader. A DeferredSurface
 * reports its end through terminationFuture.
 */
package cameracore

import android.graphics.ImageFormat
import android.media.ImageReader
import android.util.Size
import android.view.Surface
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import imaging.ColorRange
import java.util.concurrent.Executor

// A still-capture use case's options, keyed by the OPTION_ constants.
class StillCaptureConfig(@JvmField val options: Map<String, Any?>) {
    /**
     * A key present with a null value returns null, because the default is used only when the key
     * is absent.
     */
    fun retrieveOption(option: String, default: Any?): Any? = options.getOrElse(option) { default }

    /**
     * With no entry the format is ImageFormat.JPEG. A stored null or non-Int value makes the cast
     * throw.
     */
    fun inputFormat() = retrieveOption(OPTION_INPUT_FORMAT, ImageFormat.JPEG) as Int

    override fun toString() = "StillCaptureConfig$options"

    companion object {
        const val OPTION_BUFFER_FORMAT = "capture.bufferFormat"
        const val OPTION_READER_PROVIDER = "capture.readerProvider"
        const val OPTION_INPUT_FORMAT = "capture.inputFormat"
    }
}

object UseCaseOptions {
    const val OPTION_CAPTURE_UNPACKER = "useCase.captureUnpacker"
}

object FormatOptions {
    const val OPTION_OUTPUT_FORMAT = "format.output"
    const val OPTION_IMAGE_FORMAT = "format.image"
}

// Collects the values an unpacker puts into the request.
class CaptureRequestBuilder {
    @JvmField val values = LinkedHashMap<String, Any?>()

    /**
     * Returns a copy in insertion order, so later puts do not change a built request.
     */
    fun build(): Map<String, Any?> = LinkedHashMap(values)
}

fun interface CaptureCallback {
    fun onCaptureCompleted(result: Any?)
}

// A source of images behind its own Surface; the members hand on to [reader].
interface ImageReaderSource {
    val reader: ImageReader
    val surface: Surface get() = reader.surface

    fun setOnImageAvailableListener(listener: ImageReader.OnImageAvailableListener, executor: Executor) =
        reader.setOnImageAvailableListener({ executor.execute { listener.onImageAvailable(it) } }, null)

    fun close() = reader.close()
}

// A Surface of a size and format that may come later; close() completes terminationFuture.
abstract class DeferredSurface(@JvmField val size: Size, @JvmField val format: Int) {
    @JvmField val terminationFuture: SettableFuture<Void?> = SettableFuture.create()

    fun close() {
        // Completes the future with null. A second close has no effect because the future is
        // already done.
        terminationFuture.set(null)
    }

    abstract fun createSurfaceFuture(): ListenableFuture<Surface>
}

class FixedSurface(@JvmField val surface: Surface, size: Size, format: Int) : DeferredSurface(size, format) {
    override fun createSurfaceFuture(): ListenableFuture<Surface> = Futures.immediateFuture(surface)
}

class OutputSpec(
    @JvmField val surface: DeferredSurface,
    @JvmField val sharedSurfaces: List<DeferredSurface?>,
    @JvmField val mirrorMode: Int,
    @JvmField val surfaceGroupId: Int,
    @JvmField val dynamicRange: ColorRange
)

class CameraSource(@JvmField val name: String)
