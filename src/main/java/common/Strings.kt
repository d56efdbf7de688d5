/*
 * String helpers: concat writes null as "null" (concat(null, "x") gives "nullx"), and logWarning
 * logs a warning.
 */
package common

import android.util.Log

object Strings {
    @JvmStatic
    fun concat(a: String?, b: String?): String = a + b

    @JvmStatic
    fun logWarning(prefix: String, value: String?, tag: String) {
        Log.w(tag, prefix + value)
    }
}
