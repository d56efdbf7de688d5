/*
 * Value types for camera imaging: a reader-backed image source that records capture results, a
 * color range of encoding and bit depth, and the geometry one camera contributes to an output.
 */
package imaging

import android.graphics.Rect
import android.media.ImageReader
import android.util.Size
import cameracore.CameraSource
import cameracore.CaptureCallback
import cameracore.ImageReaderSource

// An image source over its own reader that keeps the capture results its callback is given.
class MetadataReader(width: Int, height: Int, format: Int, maxImages: Int) : ImageReaderSource {
    override val reader: ImageReader = ImageReader.newInstance(width, height, format, maxImages)
    @JvmField val results = ArrayList<Any?>()
    /**
     * Results are appended in arrival order, and nothing here removes them.
     */
    @JvmField val captureCallback = CaptureCallback { results.add(it) }
}

data class ColorRange(@JvmField val encoding: Int, @JvmField val bitDepth: Int)

class TransformInfo(
    @JvmField val resolution: Size,
    @JvmField val cropRect: Rect,
    @JvmField val camera: CameraSource?,
    @JvmField val rotationDegrees: Int,
    @JvmField val mirroring: Boolean
)
