/*
 * Checks a share handler under Robolectric: text and file shares must start a chooser on the
 * application, files must go out as content-URI copies in the handler's cache folder, and bad path
 * lists must throw before anything starts. The share helper pops the chooser from the shadow's
 * started-activity queue and returns the intent inside it. The resolve helper turns a URI back
 * into a file through the provider roots of the handler's authority, and results collects every
 * string the result callback receives.
 */
package app.plugins

import android.app.Application
import android.content.Intent
import android.net.Uri
import fileprovider.PathResolver
import lazyinit.LazyValue
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import share.ShareResultManager
import java.io.File
import java.io.IOException

/**
 * getParcelableExtra and getParcelableArrayListExtra without a class argument are deprecated from
 * API 33.
 */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class ShareTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val results = ArrayList<String>()
    private val handler = ServiceHandler(app, ShareResultManager { results.add(it) })

    // Shares, and returns the inner intent of the chooser started on the context.
    private fun share(call: Map<String, Any?>): Intent {
        handler.shareFiles(call)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // An activity started from an application context, not from an activity, needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertNotEquals(0, chooser.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    // Resolves a content URI to its file through the handler's provider roots.
    private fun resolve(uri: Uri): File {
        // The handler's fourth field holds a lazy value whose value is the authority string.
        val resolver = PathResolver.forAuthority(app, (handler.fourth as LazyValue).value as String)
        assertEquals(resolver.authority, uri.authority)
        // The first path segment names a root and the rest is the path under it: segments [r, x,
        // a.png] give roots[r]/x/a.png.
        return File(resolver.roots[uri.pathSegments[0]], uri.pathSegments.drop(1).joinToString("/"))
    }

    private fun file(name: String) = File(app.filesDir, name).apply { writeText("data of $name") }

    @Test
    fun sharesText() {
        val inner = share(mapOf("text" to "hello", "subject" to "topic"))
        assertEquals(Intent.ACTION_SEND, inner.action)
        assertEquals("text/plain", inner.type)
        assertEquals("hello", inner.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("topic", inner.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(listOf("dev.fluttercommunity.plus/share/unavailable"), results)
    }

    @Test
    fun sharesCopiesOfFiles() {
        val png = file("a.png")
        val jpg = file("b.jpg")
        var inner = share(mapOf("paths" to listOf(png.path, jpg.path), "mimeTypes" to listOf("image/png", "image/jpeg")))
        assertEquals(Intent.ACTION_SEND_MULTIPLE, inner.action)
        assertEquals("image/*", inner.type)
        assertNotEquals(0, inner.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val copies = inner.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.map(::resolve)
        assertEquals(listOf(png.readText(), jpg.readText()), copies.map { it.readText() })
        copies.forEach { assertEquals(handler.getShareCacheDir().canonicalFile, it.parentFile) }

        // One file keeps its own type; the earlier copies are cleared.
        inner = share(mapOf("paths" to listOf(png.path), "mimeTypes" to listOf("image/png")))
        assertEquals(Intent.ACTION_SEND, inner.action)
        assertEquals("image/png", inner.type)
        assertEquals(png.readText(), resolve(inner.getParcelableExtra(Intent.EXTRA_STREAM)!!).readText())
        // The b.jpg copy, not part of this share, is gone, so the second share removed the first
        // share's copies.
        assertFalse(copies[1].exists())
        // After two shares the callback has still received just one result.
        assertEquals(listOf("dev.fluttercommunity.plus/share/unavailable"), results)
    }

    @Test
    fun rejectsCachedFileAndEmptyPaths() {
        val cacheDir = handler.getShareCacheDir()
        val cached = assertThrows(IOException::class.java) {
            handler.shareFiles(mapOf("paths" to listOf(File(cacheDir, "c.png").path)))
        }
        assertEquals("Shared file can not be located in '${cacheDir.canonicalPath}'", cached.message)
        val empty = assertThrows(IOException::class.java) { handler.shareFiles(mapOf("paths" to listOf<String>())) }
        assertEquals("Error sharing files: No files found", empty.message)
        // Both calls threw before any chooser started and before the callback ran.
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(results.isEmpty())
    }
}
