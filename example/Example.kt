/*
 * Drives the library like an app inside a Robolectric test. It builds inputs, calls ServiceHandler
 * and the App Check client, and prints each result. It runs in four independent parts that share
 * only the application context.
 */
import android.content.Intent
import app.plugins.ServiceHandler
import appcheck.AppCheckClient
import channels.PreferencePair
import com.google.android.gms.tasks.Tasks
import com.google.crypto.tink.proto.KeyData
import com.google.crypto.tink.proto.OutputPrefixType
import com.google.crypto.tink.shaded.protobuf.ByteString
import cues.CueData
import devicekeystore.AndroidKeyStoreProvider
import fbcore.AppHandle
import java.security.Security
import javax.crypto.Cipher
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import securestorage.StorageOptions
import share.ShareResultManager
import standins.AppCheckServer
import ttml.TtmlArea
import ttml.TtmlElement

// Plays an app that uses the library: calls a few jobs on inputs it makes and prints what comes back.
@RunWith(RobolectricTestRunner::class)
class Example {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        println("type URL: " + ServiceHandler.fromTypeUrl("example/AesKey", ByteString.EMPTY, KeyData.KeyMaterialType.SYMMETRIC, OutputPrefixType.RAW, null)!!.first)
        try {
            // This call differs from the one above only by the space in the type URL. Any
            // exception it throws is printed, not rethrown.
            ServiceHandler.fromTypeUrl("example/Aes Key", ByteString.EMPTY, KeyData.KeyMaterialType.SYMMETRIC, OutputPrefixType.RAW, null)
        } catch (e: Exception) {
            println("type URL refused: " + e.message)
        }

        ServiceHandler(context, ShareResultManager { println("share callback: $it") })
            .shareFiles(mapOf("text" to "Hello from the example", "subject" to "Greeting"))
        // Robolectric records the activities the context starts, and this takes the one the share
        // call started. If nothing was started, this is null and the next line throws a
        // NullPointerException.
        val chooser = shadowOf(context).nextStartedActivity
        // The started intent carries the share intent under EXTRA_INTENT, and !! fails the test if
        // it is absent.
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        println("chooser: ${chooser.action} -> ${shared.action} ${shared.type} \"${shared.getStringExtra(Intent.EXTRA_TEXT)}\"")

        // Builds an element with the given children. Where the body below passes "main", this
        // passes an empty string.
        fun node(tag: String, text: String?, start: Long, end: Long, vararg kids: TtmlElement) =
            TtmlElement(tag, text, start, end, "", null, listOf(), kids.toList())
        val paragraph = node("p", " Hello ", 0, 4000, node("br", null, 2000, 4000), node("span", "world", 2000, 4000))
        val tree = TtmlElement("body", null, 0, 9000, "main", null, listOf(), listOf(paragraph))
        // The key "main" is the same string given to the body element above.
        val cues = ServiceHandler(tree, hashMapOf<Any, Any>(),
            hashMapOf("main" to TtmlArea(0.8f, 0, 0, 0.5f, 0.9f, 0.1f, 1f, 1, 0)), hashMapOf<Any, Any>())
        for (time in longArrayOf(1000, 3000, 5000)) {
            // Newlines in a cue's text are shown as " / ", so each time prints on one line.
            println("cues at $time: " + cues.cuesAt(time).map { (it as CueData).text.toString().replace("\n", " / ") })
        }

        // The provider is registered before any cipher or key store is created below.
        Security.addProvider(AndroidKeyStoreProvider())
        // The two algorithm strings are constant names of KeyAlgorithm and StorageAlgorithm.
        val config = ServiceHandler(PreferencePair(context.getSharedPreferences("a", 0), context.getSharedPreferences("b", 0)),
            "RSA_ECB_PKCS1Padding", "AES_GCM_NoPadding", StorageOptions(false, false))
        val storage = config.createCipherStorageWith(context, Cipher.getInstance("AES/GCM/NoPadding"))
        val sealed = storage.encrypt("secret".toByteArray())
        println("stored ${sealed.size} bytes, read back \"${String(storage.decrypt(sealed))}\"")

        AppCheckServer().use { server ->
            ServiceHandler.appCheckBaseUrl = server.baseUrl
            // AppHandle keeps this map itself, so the client put in below is visible through
            // app.component.
            val components = HashMap<Class<*>, Any>()
            val app = AppHandle(context, "example", AppHandle.Options("key", "1:example", "project"), components)
            val client = AppCheckClient(app, { null }, "debug-secret")
            components[AppCheckClient::class.java] = client
            // join() makes the worker's write to token visible before it is printed.
            var token: String? = null
            // The client awaits the exchange, so it runs off the main thread, as an app would run it.
            Thread { token = Tasks.await(client.fetchToken(false)).token }.apply { start(); join() }
            println("App Check token from ${server.baseUrl}: $token")
        }
    }
}
