/*
 * Static wrapper around ImageReader.newInstance that passes every argument through unchanged.
 */
package readerfactory

import android.media.ImageReader

object ReaderFactory {
    @JvmStatic
    fun newInstance(width: Int, height: Int, format: Int, maxImages: Int): ImageReader =
        ImageReader.newInstance(width, height, format, maxImages)
}
