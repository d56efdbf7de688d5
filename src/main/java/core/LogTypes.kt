/*
 * Maps heartbeat codes to log types by subtracting one, so 3 gives 2.
 */
package core

object LogTypes {
    // Heartbeat code (1 = none due) to the log type sent with requests.
    @JvmStatic
    fun code(code: Int): Int = code - 1
}
