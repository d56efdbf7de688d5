/*
 * Supplies PendingIntent flags suited to the running SDK, as a no-argument function.
 */
package common

import android.app.PendingIntent
import android.os.Build

// Type 9: the PendingIntent flags, FLAG_MUTABLE from Android S (API 31), else 0.
class FlagSupplier(@JvmField val type: Int) : () -> Any? {
    override fun invoke(): Any? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
}
