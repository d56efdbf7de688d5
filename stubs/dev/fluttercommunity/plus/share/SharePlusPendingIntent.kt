// Stands in for the outside share receiver: keeps the component name of the target chosen in the chooser.
package dev.fluttercommunity.plus.share

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent

class SharePlusPendingIntent : BroadcastReceiver() {
    companion object {
        @JvmField var result = ""
    }

    override fun onReceive(context: Context, intent: Intent) {
        @Suppress("DEPRECATION")
        result = intent.getParcelableExtra<ComponentName>(Intent.EXTRA_CHOSEN_COMPONENT)?.flattenToString() ?: ""
    }
}
