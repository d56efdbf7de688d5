/*
 * Marks an app deleted with an atomic flag that ensureActive checks, and finds components by exact
 * class. The component map given at construction is kept, not copied, so entries added later are
 * found.
 */
package fbcore

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import util.Checks

class AppException(message: String) : Exception(message)

// A named app: its context, its options and the components registered for it by class.
class AppHandle(
    @JvmField val context: Context,
    @JvmField val name: String,
    @JvmField val options: Options,
    private val components: Map<Class<*>, Any>
) {
    class Options(@JvmField val apiKey: String?, @JvmField val applicationId: String?, @JvmField val projectId: String?)

    private val deleted = AtomicBoolean()

    fun ensureActive() = Checks.checkState("FirebaseApp was deleted", !deleted.get())

    fun delete() = deleted.set(true)

    fun component(type: Class<*>): Any? = components[type]
}
