/*
 * Scheduling types: a clock, a runtime that pairs the scheduler with event and uptime clocks, an
 * event context, and a payload with optional encoding.
 */
package runtime

import api.Encoding
import scheduling.EventScheduler

fun interface Clock {
    fun now(): Long
}

class EventRuntime(@JvmField val scheduler: EventScheduler, @JvmField val eventClock: Clock, @JvmField val uptimeClock: Clock)

// The backend an event goes to, and its priority.
class EventContext(@JvmField val backendName: String, @JvmField val priority: Int) {
    /**
     * Returns a new context; the receiver keeps its own priority.
     */
    fun withPriority(priority: Int) = EventContext(backendName, priority)
}

class Payload(@JvmField val encoding: Encoding?, @JvmField val bytes: ByteArray)
