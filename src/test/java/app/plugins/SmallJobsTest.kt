/*
 * Tests several small jobs of ServiceHandler, each reached through its own constructor: key data
 * from a type URL, the first segment of a MIME type, audio specs and settings, a measurement
 * handler, an event's text form, saving a value into state holders, and listing storage pages. The
 * message helper returns the text of the exception a job throws, so rule violations are checked by
 * their exact wording.
 */
package app.plugins

import analytics.MeasurementClient
import android.util.Range
import com.google.android.gms.internal.measurement.*
import com.google.android.gms.tasks.*
import com.google.crypto.tink.proto.KeyData
import com.google.crypto.tink.proto.OutputPrefixType
import com.google.crypto.tink.shaded.protobuf.ByteString
import com.google.firebase.storage.*
import flowinternal.Markers
import flows.StateHolder
import model.Version
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmallJobsTest {
    /**
     * Every call uses an empty value and symmetric key material; only the URL, prefix type and id
     * vary.
     */
    private fun typeUrl(url: String, prefix: OutputPrefixType, id: Int?) = ServiceHandler.fromTypeUrl(url, ByteString.EMPTY, KeyData.KeyMaterialType.SYMMETRIC, prefix, id)

    private fun message(job: () -> Any?) = assertThrows(Exception::class.java) { job() }.message

    @Test
    fun fromTypeUrl() {
        val handler = typeUrl("a/B", OutputPrefixType.TINK, 5)!!
        assertEquals(listOf("a/B", 5, 7), listOf(handler.first, handler.fifth, handler.type))
        // The id rules cut both ways: RAW must have no id, and every other prefix type needs one.
        assertEquals("Cannot set idRequirement for OutputPrefixType RAW", message { typeUrl("t", OutputPrefixType.RAW, 1) })
        assertEquals("Cannot have null idRequirement unless OutputPrefixType is RAW", message { typeUrl("t", OutputPrefixType.TINK, null) })
        // The space at index 1 is the first character refused, so the message reports position 1.
        assertEquals("typeURL a b contains non-ascii character at position 1", message { typeUrl("a b", OutputPrefixType.RAW, null) })
    }

    @Test
    fun firstPathSegment() {
        // "image/png" gives its part before the slash; "png" has no slash and gives "*".
        assertEquals(listOf("image", "*"), listOf("image/png", "png").map { ServiceHandler.firstPathSegment(it) })
    }

    @Test
    fun audioBuilders() {
        assertEquals(Range(4, 5), ServiceHandler(Range(1, 2), null, 3, Range(4, 5), null, 1).buildAudioSpec()!!.sampleRate)
        // The null first and fourth arguments are named in that order, bitrate then sampleRate;
        // the null second argument in the call above was allowed.
        assertEquals("Missing required properties: bitrate sampleRate", message { ServiceHandler(null, 1, 2, null, 3, 1).buildAudioSpec() })
        assertEquals(4, ServiceHandler(1, 2, 3, 4, 5, 1).buildAudioSettings()!!.channelCount)
        // The second argument 0 and the fifth -1 are rejected as non-positive.
        assertEquals("Required settings missing or non-positive: captureSampleRate audioFormat", message { ServiceHandler(1, 0, 3, 4, -1, 1).buildAudioSettings() })
    }

    @Test
    fun measurementHandler() {
        val client = object : MeasurementClient {}
        val handler = ServiceHandler(client, EventLogger(), hashMapOf(1 to 2))
        assertEquals(listOf(client, kb_2.c), listOf(handler.second, handler.fourth))
        // An empty map is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { ServiceHandler(client, EventLogger(), HashMap<Any, Any>()) }
    }

    @Test
    fun remoteEventText() {
        val event = ServiceHandler(Version(1, 2), mapOf(3 to 4), null, null, setOf(5), 23)
        assertEquals("RemoteEvent{snapshotVersion=Version(seconds=1, nanos=2), targetChanges={3=4}, targetMismatches=null, documentUpdates=null, resolvedLimboDocuments=[5]}", event.toString())
    }

    @Test
    fun put() {
        val handler = ServiceHandler(mapOf("k" to 1))
        val holders = List(2) { StateHolder(0) }
        (handler.third as MutableMap<Any, Any>)["v"] = holders[0]
        (handler.fourth as MutableMap<Any, Any>)["v"] = holders[1]
        // One put sets every holder registered under the key in both maps and the saved state,
        // while the untouched "k" keeps 1.
        handler.put("new", "v")
        val saved = (handler.fifth as StateProvider).saveState()
        assertEquals(listOf("new", "new", 1, "new"), holders.map { it.value } + saved.get("k") + saved.get("v"))
        // A null value is stored in the holders as Markers.NULL.
        handler.put(null, "v")
        assertEquals(listOf(Markers.NULL, Markers.NULL), holders.map { it.value })
    }

    private fun list(server: StorageReference, page: ListResult) = TaskCompletionSource<Any?>().also {
        // The executor runs each task at once on the calling thread, so the task is complete when
        // list returns.
        ServiceHandler(ArrayList<Any>(), ArrayList<Any>(), java.util.concurrent.Executor(Runnable::run), it, server, 24).then(Tasks.forResult(page))
    }.task

    @Test
    fun listing() {
        val server = StorageReference(listOf("a", "b/", "c", "d/", "e"), 2)
        // Pages hold two names: [a, b/] with token 2, [c, d/] with token 4, then [e] with none;
        // the handler follows the tokens and merges all three pages.
        val result = list(server, server.listPage(null, null).result).result as ListResult
        assertEquals(listOf(listOf("a", "c", "e"), listOf("b/", "d/"), null), listOf(result.items, result.prefixes, result.pageToken))
        // The server knows no page token "x".
        assertTrue(list(server, ListResult(listOf(), listOf(), "x")).exception is NumberFormatException)
    }
}
