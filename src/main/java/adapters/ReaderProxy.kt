/*
 * Wraps an ImageReader as an ImageReaderSource, whose default members all act on it.
 */
package adapters

import android.media.ImageReader
import cameracore.ImageReaderSource

class ReaderProxy(override val reader: ImageReader) : ImageReaderSource
