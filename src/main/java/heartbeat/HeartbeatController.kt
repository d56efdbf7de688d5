/*
 * Collects heartbeat days in a sorted set, which keeps them unique and ordered, and drains them
 * into a Base64 JSON header value. Both methods lock on the controller.
 */
package heartbeat

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.TreeSet
import org.json.JSONArray
import org.json.JSONObject

interface HeartbeatSource

interface HeartbeatInfo

// Keeps the days (yyyy-MM-dd) on which heartbeats were recorded until a header carries them.
class HeartbeatController(@JvmField val userAgent: String) : HeartbeatSource, HeartbeatInfo {
    @JvmField val days = TreeSet<String>()

    // 1 when no heartbeat is due, 2 when kept days wait to be sent.
    @Synchronized
    fun heartbeatCode(): Int = if (days.isEmpty()) 1 else 2

    // Base64 of the kept days under the user agent; they count as sent afterwards.
    @Synchronized
    fun headerTask(): Task<String?> {
        if (days.isEmpty()) return Tasks.forResult(null)
        val entry = JSONObject().put("agent", userAgent).put("dates", JSONArray(days))
        // The JSONArray above has its own copy of the days, so clearing the set leaves the entry
        // intact. A second call then yields a null result until new days are added.
        days.clear()
        val json = JSONObject().put("heartbeats", JSONArray().put(entry))
        return Tasks.forResult(Base64.encodeToString(json.toString().toByteArray(), Base64.NO_WRAP))
    }
}
