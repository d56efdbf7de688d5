/*
 * Types that join camera streams to outputs: an edge with a settable consumer; a SurfaceEdge with
 * a stream spec, a camera-transform flag and a deferred surface; and an async step that pairs a
 * ready Surface with the output format and both cameras' transform infos.
 */
package processing

import android.util.Size
import android.view.Surface
import cameracore.DeferredSurface
import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.Futures
import imaging.TransformInfo

class Edge {
    @JvmField var consumer: Any? = null
}

class StreamSpec(@JvmField val resolution: Size)

class SurfaceEdge(
    @JvmField val streamSpec: StreamSpec,
    @JvmField val hasCameraTransform: Boolean,
    @JvmField val settableSurface: DeferredSurface
) {
    @JvmField var consumerLinked = false
    private var closed = false

    fun close() {
        closed = true
    }

    /**
     * Throws IllegalStateException once close has run, and close cannot be undone.
     */
    fun checkNotClosed() = check(!closed) { "Edge is already closed." }
}

// An output linked to a Surface, with the transforms of both cameras.
class LinkedSurface(
    @JvmField val surface: Surface,
    @JvmField val format: Int,
    @JvmField val primaryInfo: TransformInfo,
    @JvmField val secondaryInfo: TransformInfo
)

class SurfaceLinkTransform(
    @JvmField val edge: SurfaceEdge,
    @JvmField val surface: DeferredSurface,
    @JvmField val format: Int,
    @JvmField val primaryInfo: TransformInfo,
    @JvmField val secondaryInfo: TransformInfo
) : AsyncFunction<Surface, LinkedSurface> {
    /**
     * Completes at once. The edge and surface are held but not read here.
     */
    override fun apply(input: Surface) = Futures.immediateFuture(LinkedSurface(input, format, primaryInfo, secondaryInfo))
}
