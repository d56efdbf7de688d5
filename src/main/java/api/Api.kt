/*
 * Plain value types for events and encodings, plus callbacks that transform a payload and report a
 * scheduling result.
 */
package api

class Encoding(@JvmField val name: String)

class Event(@JvmField val payload: Any?, @JvmField val priority: Int)

// Turns an event's payload into bytes.
fun interface Transformer {
    fun transform(payload: Any?): Any?
}

// Told null once the event is stored, or the failure.
fun interface ScheduleCallback {
    fun onSchedule(error: Exception?)
}
