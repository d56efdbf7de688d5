/*
 * A read-only view of cues, by event index and by time.
 */
package captions

// Cues that change at known event times (microseconds).
interface TimedCues {
    fun eventCount(): Int

    fun eventTime(index: Int): Long

    // Index of the first event after timeUs, or -1 when there is none.
    fun nextEventIndex(timeUs: Long): Int

    fun cuesAt(timeUs: Long): List<Any?>
}
