package scheduling

import backends.BackendRegistry
import java.util.concurrent.Executor
import persistence.EventStore
import results.Deferred

// Scheduled events run on executor.
class EventScheduler(
    @JvmField val executor: Executor,
    @JvmField val backendRegistry: BackendRegistry,
    @JvmField val workScheduler: Deferred,
    @JvmField val eventStore: EventStore,
    @JvmField val guard: EventStore
)
