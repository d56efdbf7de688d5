/*
 * Immutable audio capture settings, with separate capture and encode sample rates.
 */
package recording

class CaptureAudioSettings(
    @JvmField val audioSource: Int,
    @JvmField val captureSampleRate: Int,
    @JvmField val encodeSampleRate: Int,
    @JvmField val channelCount: Int,
    @JvmField val audioFormat: Int
)
