/*
 * Exports a handler's map as a Bundle.
 */
package app.plugins

import android.os.Bundle
import java.io.Serializable

// Type 0: saves a type-0 handler's values (slot first) when its host asks.
class StateProvider(@JvmField val handler: ServiceHandler, @JvmField val type: Int) {
    fun saveState(): Bundle {
        val bundle = Bundle()
        // handler.first must be a Map with String or null keys and Serializable or null values, or
        // a cast throws.
        for ((key, value) in handler.first as Map<*, *>) bundle.putSerializable(key as String?, value as Serializable?)
        return bundle
    }
}
