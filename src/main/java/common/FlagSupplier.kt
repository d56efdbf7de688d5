package common

import android.app.PendingIntent
import android.os.Build

// Type 9: the PendingIntent flags, FLAG_MUTABLE from API 31, else 0.
class FlagSupplier(@JvmField val type: Int) : () -> Any? {
    override fun invoke(): Any? = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
}
