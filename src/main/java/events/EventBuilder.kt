/*
 * A builder of stored events. build copies the six fields as they are at that moment, so later
 * assignments do not change a built event, though the metadata map is shared, not copied.
 */
package events

import runtime.Payload

class EventBuilder {
    @JvmField var metadata: Map<Any?, Any?>? = null
    @JvmField var eventMillis = 0L
    @JvmField var uptimeMillis = 0L
    @JvmField var transportName: String? = null
    @JvmField var payload: Payload? = null
    @JvmField var code: Int? = null

    fun build() = StoredEvent(metadata, eventMillis, uptimeMillis, transportName, payload, code)
}

class StoredEvent(
    @JvmField val metadata: Map<Any?, Any?>?,
    @JvmField val eventMillis: Long,
    @JvmField val uptimeMillis: Long,
    @JvmField val transportName: String?,
    @JvmField val payload: Payload?,
    @JvmField val code: Int?
)
