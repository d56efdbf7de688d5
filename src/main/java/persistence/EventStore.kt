/*
 * A lambda-friendly sink that persists one stored event under its context.
 */
package persistence

import events.StoredEvent
import runtime.EventContext

fun interface EventStore {
    fun persist(context: EventContext, event: StoredEvent)
}
