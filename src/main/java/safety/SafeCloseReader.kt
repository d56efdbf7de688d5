/*
 * Closes its reader on the first close call only; later calls do nothing.
 */
package safety

import cameracore.ImageReaderSource

class SafeCloseReader(@JvmField val reader: ImageReaderSource) {
    private var closed = false

    fun close() {
        if (!closed) reader.close()
        closed = true
    }
}
