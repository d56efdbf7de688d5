// Stands in for the outside maker's instance-ID entry point: its executor, its rpc slots and the
// tokens it keeps ("sender|scope|appId" to token).
package com.google.firebase.iid

import core.Slots
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor

class FirebaseInstanceId(@JvmField val executor: Executor, @JvmField val rpc: Slots) {
    @JvmField val tokens = ConcurrentHashMap<String, String>()
}
