/*
 * Robolectric tests of request-header building, App Check token exchange and the instance-id
 * registration bundle. The init block gives the app package one signature, version code 7 and name
 * 1.2, and the expected certificate, version headers and bundle fields follow from these. Calls
 * that block run on a worker thread through onWorker.
 */
package app.plugins

import adapters.TaskExecutors
import android.content.pm.*
import android.os.*
import android.util.Base64
import appcheck.AppCheckClient
import authcore.RequestHeaderSources
import backoff.RetryState
import com.google.android.gms.tasks.Tasks
import com.google.common.hash.Hashing
import com.google.firebase.iid.FirebaseInstanceId
import config.AppMetadata
import core.Slots
import fbcore.AppHandle
import fis.*
import heartbeat.HeartbeatController
import java.net.*
import java.util.concurrent.FutureTask
import lazyproviders.ComponentProvider
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import platform.UserAgentSource
import rpc.MessengerRpc
import shared.InstanceRequest
import standins.*

@RunWith(RobolectricTestRunner::class)
class AppCoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val components = HashMap<Class<*>, Any>()
    private val app = AppHandle(context, "app", AppHandle.Options("key", "1:app", "p"), components)
    // SHA-1 of the signature's single byte in upper-case hex, expected in the certificate header
    // and inside App Check paths.
    private val cert = Hashing.sha1().hashBytes(byteArrayOf(1)).toString().uppercase()
    private val path = "p/apps/1:app:exchange"
    private val heartbeat = HeartbeatController("ua").apply { days.add("2024-05-01") }
    private val client = AppCheckClient(app, { null }, "s").also { components[AppCheckClient::class.java] = it }

    init {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        shadowOf(context.packageManager).installPackage(info.apply { signatures = arrayOf(Signature("01")); versionCode = 7; versionName = "1.2" })
    }

    // Runs the job on a new thread and blocks for its result; a failure arrives wrapped in
    // ExecutionException.
    private fun <T> onWorker(job: () -> T): T = FutureTask(job).also { Thread(it).start() }.get()

    @Test
    fun addRequestHeaders() = AppCheckServer().use { server ->
        ServiceHandler.appCheckBaseUrl = server.baseUrl
        val handler = ServiceHandler(context, app, "X")
        val headers = {
            val connection = URL(server.baseUrl).openConnection() as HttpURLConnection
            onWorker { handler.addRequestHeaders(connection) }
            "X-Android-Package,X-Android-Cert,X-Client-Version,X-Firebase-Locale,X-Firebase-GMPID,X-Firebase-Client,X-Firebase-AppCheck"
                .split(",").map { connection.getRequestProperty(it) }
        }
        handler.fifth = "fr"
        // Before header sources are registered, the client and App Check headers are absent. The
        // locale comes from fifth and the GMPID from the app id.
        assertEquals(listOf(context.packageName, cert, "Android/Fallback/X/FirebaseCore-Android", "fr", "1:app", null, null), headers())
        // With sources registered, the locale header is expected to be null, the client header
        // carries the Base64 heartbeat document, and App Check carries the token from a debug
        // exchange.
        components[RequestHeaderSources::class.java] = RequestHeaderSources({ heartbeat }, { client })
        val beats = """{"heartbeats":[{"agent":"ua","dates":["2024-05-01"]}]}"""
        // The server's token echoes the exchange path, API key, certificate and request body,
        // joined by |.
        val appCheck = "${path}DebugToken?key=key|$cert|{\"debug_token\":\"s\"}"
        // Flag 2 is Base64.NO_WRAP.
        assertEquals(listOf(null, "1:app", Base64.encodeToString(beats.toByteArray(), 2), appCheck), headers().drop(3))
    }

    @Test
    fun exchangeAppCheckToken() = AppCheckServer().use { server ->
        ServiceHandler.appCheckBaseUrl = server.baseUrl
        val handler = ServiceHandler(app)
        var backoff = RetryState()
        val error = { type: Int -> assertThrows(Exception::class.java) { handler.exchangeAppCheckToken("{}".toByteArray(), type, backoff) }.message }
        // Types 2, 3 and 4 each select their own exchange path, named in the expected token. The
        // server's ttl becomes the time to live.
        for ((type, kind) in listOf(2 to "Debug", 3 to "PlayIntegrity", 4 to "RecaptchaEnterprise")) {
            val response = handler.exchangeAppCheckToken("{}".toByteArray(), type, backoff)!!
            assertEquals(listOf("$path${kind}Token?key=key|$cert|{}", server.ttl), listOf(response.token, response.timeToLive))
        }
        assertEquals("Unknown token type.", error(5))
        server.sendToken = false
        assertEquals("Unexpected server response.", error(2))
        // A 503 reports its code and body and sets the next attempt 1 to about 2.8 seconds ahead.
        // The following call therefore fails with Too many attempts even though the server answers
        // 200 again.
        server.status = 503
        assertEquals("Error returned from API. code: 503 body: refused", error(2))
        assertTrue(backoff.nextAttemptAt - System.currentTimeMillis() in 1000..2829)
        server.status = 200
        assertEquals("Too many attempts.", error(2))
        // With a fresh backoff, a 404 on a type-3 exchange pushes the next attempt about a day
        // ahead.
        backoff = RetryState()
        server.status = 404
        error(3)
        assertTrue(backoff.nextAttemptAt - System.currentTimeMillis() in 86300000..86400000)
    }

    @Test
    fun buildInstanceIdBundle() {
        val service = RegistrationService()
        // The installed package's version code 9 is what the bundle reports as gmsv.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms"; versionCode = 9 })
        // Slots supplies the app, its metadata, the RPC to the test's registration service, the
        // user agent, the heartbeat and an installations token fis.
        val instanceId = FirebaseInstanceId(TaskExecutors.immediate, Slots().apply {
            first = app
            second = AppMetadata(context)
            third = MessengerRpc(service.messenger)
            fourth = ComponentProvider { UserAgentSource { "agent/1" } }
            fifth = ComponentProvider { heartbeat }
            sixth = InstallationsClient { Tasks.forResult(InstallationToken("fis")) }
        })
        val received = ArrayList<String>()
        // Idling the main looper delivers the service's reply to MessengerRpc's handler, which
        // completes the task.
        val request = {
            val handler = ServiceHandler(instanceId, "app.id", "123", "*", InstanceRequest { received.add(it) }, 1)
            onWorker(handler::buildInstanceIdBundle).also { shadowOf(Looper.getMainLooper()).idle() }
        }
        val token = request().result
        // Flag 11 is NO_PADDING | NO_WRAP | URL_SAFE, used for the app name hash.
        val expected = mapOf(
            "scope" to "*", "sender" to "123", "subtype" to "123", "appid" to "app.id", "gmp_app_id" to "1:app",
            "gmsv" to "9", "osv" to "${Build.VERSION.SDK_INT}", "app_ver" to "7", "app_ver_name" to "1.2",
            "firebase-app-name-hash" to Base64.encodeToString(Hashing.sha1().hashBytes("app".toByteArray()).asBytes(), 11),
            "Goog-Firebase-Installations-Auth" to "fis",
            "Firebase-Client-Log-Type" to "1", "Firebase-Client" to "agent/1"
        )
        assertEquals(expected, expected.mapValues { service.lastRequest!!.getString(it.key) })
        // The same token reaches the request callback, the task result and the instance id's map
        // under sender|scope|appid.
        assertEquals(List(3) { "123:*:app.id" }, received + token + instanceId.tokens["123|*|app.id"])
        service.error = "BUSY"
        assertEquals("BUSY", request().exception!!.message)
    }
}
