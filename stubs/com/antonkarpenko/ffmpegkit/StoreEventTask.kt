// Stand-in for a library's task Runnable; type 5 (the one used) stores a scheduled event.
package com.antonkarpenko.ffmpegkit

import api.ScheduleCallback
import events.StoredEvent
import runtime.EventContext
import scheduling.EventScheduler

class StoreEventTask(
    @JvmField val scheduler: EventScheduler,
    @JvmField val context: EventContext,
    @JvmField val callback: ScheduleCallback,
    @JvmField val event: StoredEvent,
    @JvmField val type: Int
) : Runnable {
    // The event goes to the store only when its backend is registered; the callback hears either way.
    override fun run() {
        if (scheduler.backendRegistry.get(context.backendName) == null) {
            callback.onSchedule(IllegalArgumentException("No backend registered as " + context.backendName))
            return
        }
        scheduler.eventStore.persist(context, event)
        callback.onSchedule(null)
    }
}
