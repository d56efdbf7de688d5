/*
 * Builds subtitle cues: CueBuilder holds text and placement values, all starting at 0, and build
 * copies them into an immutable CueData. A cue made by build never has text alignments or a
 * bitmap. Its window colour is off with Color.BLACK, and its shear and z-index are zero.
 */
package cues

import android.graphics.Bitmap
import android.graphics.Color
import android.text.Layout

// A text cue being put together: its text and placement; build() makes the CueData.
class CueBuilder(@JvmField val text: CharSequence) {
    /**
     * A field never assigned reaches the cue as 0, not as an unset marker.
     */
    @JvmField var line = 0f
    @JvmField var lineType = 0
    @JvmField var lineAnchor = 0
    @JvmField var position = 0f
    @JvmField var size = 0f
    @JvmField var textSize = 0f
    @JvmField var textSizeType = 0
    @JvmField var verticalType = 0

    // Values the builder has no setting for stay unset (Int.MIN_VALUE, -Float.MAX_VALUE) or off.
    fun build() = CueData(
        text, null, null, null, line, lineType, lineAnchor, position, Int.MIN_VALUE, textSizeType,
        textSize, size, -Float.MAX_VALUE, false, Color.BLACK, verticalType, 0f, 0
    )
}

// One cue: text or bitmap, with where and how it is shown.
class CueData(
    @JvmField val text: CharSequence?,
    @JvmField val textAlignment: Layout.Alignment?,
    @JvmField val multiRowAlignment: Layout.Alignment?,
    @JvmField val bitmap: Bitmap?,
    @JvmField val line: Float,
    @JvmField val lineType: Int,
    @JvmField val lineAnchor: Int,
    @JvmField val position: Float,
    @JvmField val positionAnchor: Int,
    @JvmField val textSizeType: Int,
    @JvmField val textSize: Float,
    @JvmField val size: Float,
    @JvmField val bitmapHeight: Float,
    @JvmField val windowColorSet: Boolean,
    @JvmField val windowColor: Int,
    @JvmField val verticalType: Int,
    @JvmField val shearDegrees: Float,
    @JvmField val zIndex: Int
)
