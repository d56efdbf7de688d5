/*
 * Holds shared task executors and a success step that stores an instance-id token and returns it
 * in a finished task.
 */
package adapters

import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.iid.FirebaseInstanceId
import java.util.concurrent.Executor
import util.Checks

object TaskExecutors {
    /**
     * Runs each command on the calling thread.
     */
    @JvmField val immediate = Executor { it.run() }
    @JvmField val listener = Checks.mainThreadExecutor()
}

// Keeps the token in the instance id under sender, scope and app id, and passes it on.
class TokenSuccessTask(
    @JvmField val instanceId: FirebaseInstanceId,
    @JvmField val sender: String?,
    @JvmField val scope: String?,
    @JvmField val appId: String?
) : SuccessContinuation<String, String> {
    override fun then(token: String): Task<String> {
        // Null parts appear as "null": sender "s", scope null and appId "a" give the key
        // "s|null|a".
        instanceId.tokens["$sender|$scope|$appId"] = token
        return Tasks.forResult(token)
    }
}
