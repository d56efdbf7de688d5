/*
 * Audio encoder settings: bitrate and sample-rate ranges, optional format, source and channel
 * count.
 */
package av

import android.util.Range

class EncoderAudioSpec(
    @JvmField val bitrate: Range<Int>,
    @JvmField val sourceFormat: Int?,
    @JvmField val source: Int?,
    @JvmField val sampleRate: Range<Int>,
    @JvmField val channelCount: Int?
)
