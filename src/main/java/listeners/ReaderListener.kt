/*
 * ImageReader listener that keeps the node and type it was built with; its callback leaves the
 * available image in the reader.
 */
package listeners

import android.media.ImageReader
import core.Slots

// Built and stored by the capture node; image handling lies outside these jobs.
class ReaderListener(@JvmField val node: Slots, @JvmField val type: Int) : ImageReader.OnImageAvailableListener {
    override fun onImageAvailable(reader: ImageReader) {}
}
