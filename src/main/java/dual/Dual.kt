/*
 * Two-output surface processing: per-output format, crop, rotation and mirroring, a map from each
 * edge to its linked surface, and a callback that records each link.
 */
package dual

import android.graphics.Rect
import android.util.Log
import app.plugins.ServiceHandler
import com.google.common.util.concurrent.FutureCallback
import processing.LinkedSurface
import processing.SurfaceEdge

class DualSurfaceNode {
    @JvmField val outputs = HashMap<SurfaceEdge, LinkedSurface>()
}

class DualOutConfig(@JvmField val primary: Out, @JvmField val secondary: Out) {
    class Out(
        @JvmField val format: Int,
        @JvmField val cropRect: Rect,
        @JvmField val rotationDegrees: Int,
        @JvmField val mirroring: Boolean
    )
}

// Hands a linked output to the handler's DualSurfaceNode (slot first).
class LinkCallback(@JvmField val type: Int, @JvmField val handler: ServiceHandler, @JvmField val edge: SurfaceEdge) :
    FutureCallback<LinkedSurface> {
    /**
     * handler.first must be a DualSurfaceNode. A second success for the same edge replaces the
     * earlier entry.
     */
    override fun onSuccess(result: LinkedSurface) {
        (handler.first as DualSurfaceNode).outputs[edge] = result
    }

    override fun onFailure(t: Throwable) {
        // On failure the map is left unchanged.
        Log.e("DualSurfaceProcessorNode", "Failed to link output", t)
    }
}
