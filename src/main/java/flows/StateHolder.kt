/*
 * A compare-and-set box guarded by a lock. With value 1, updateState(2, 5) fails and
 * updateState(null, 5) succeeds.
 */
package flows

// A current value that updateState replaces.
class StateHolder(@JvmField var value: Any?) {
    // Sets new when expected is null or equals the current value, and tells whether it did.
    @Synchronized
    fun updateState(expected: Any?, new: Any?): Boolean {
        if (expected != null && expected != value) return false
        value = new
        return true
    }
}
