/*
 * Retry bookkeeping whose clock is the system UTC clock, fixed at creation.
 */
package backoff

import java.time.Clock

// Failed attempts in a row and the time (ms) before which no new attempt is made.
class RetryState {
    @JvmField val clock: Clock = Clock.systemUTC()
    @JvmField var attempts = 0L
    @JvmField var nextAttemptAt = -1L
}
