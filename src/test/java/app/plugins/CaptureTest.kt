/*
 * Robolectric tests of capture-node construction and release, dual-camera output linking and
 * output-config building. node() passes a still-capture config, the test size and empty camera
 * characteristics to ServiceHandler. Its third member holds the reader Slots and its fifth the
 * capture input, which the tests read back.
 */
package app.plugins

import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.os.Looper
import android.util.Size
import android.view.Surface
import cameracore.*
import capture.*
import config.TargetOptions
import core.*
import dual.*
import imaging.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import processing.*
import safety.SafeCloseReader

@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    private val size = Size(64, 48)
    /**
     * The unpacker copies the config's input format into the bundle under in, which the first
     * check reads back.
     */
    private val unpack = UseCaseOptions.OPTION_CAPTURE_UNPACKER to CaptureUnpacker { c, b -> b.values["in"] = c.inputFormat() }

    private fun node(vararg options: Pair<String, Any?>, noMetadata: Boolean = false) = ServiceHandler(
        StillCaptureConfig(mapOf(*options)), size, ShadowCameraCharacteristics.newCameraCharacteristics(), noMetadata
    )

    /**
     * Slots hold readers wrapped in SafeCloseReader; this unwraps one.
     */
    private fun readerOf(slot: Any?) = (slot as SafeCloseReader).reader

    private fun surface() = FixedSurface(Surface(SurfaceTexture(0)), size, 34)

    @Test
    fun buildsCaptureNodes() {
        // One output: the input surface gets the test size and format 35 and is the second slot's
        // reader surface, and 256 is the only output format.
        val one = node(unpack, StillCaptureConfig.OPTION_INPUT_FORMAT to 35)
        assertEquals(mapOf("in" to 35), one.second)
        var slots = one.third as Slots
        var input = one.fifth as CaptureInput
        val surface = input.surface as FixedSurface
        assertEquals(listOf(size, 35), listOf(surface.size, surface.format))
        assertSame(readerOf(slots.second).surface, surface.surface)
        assertEquals(listOf(256), input.outputFormats)
        // The camera callback's result is kept by that reader, which shows it is a MetadataReader.
        input.cameraCallback!!.onCaptureCompleted("r1")
        assertEquals(listOf("r1"), (readerOf(slots.second) as MetadataReader).results)

        // Output format option 1 adds a second reader. The output formats become 32 and 256, and
        // the secondary surface, format 256, is the third slot's reader surface.
        val two = node(unpack, FormatOptions.OPTION_OUTPUT_FORMAT to 1)
        slots = two.third as Slots
        input = two.fifth as CaptureInput
        assertEquals(listOf(32, 256), input.outputFormats)
        assertEquals(listOf(256, 32), listOf(readerOf(slots.second).reader.imageFormat, readerOf(slots.third).reader.imageFormat))
        assertSame(readerOf(slots.third).surface, (input.secondarySurface as FixedSurface).surface)
        assertEquals(256, input.secondarySurface!!.format)
        input.secondaryCallback!!.onCaptureCompleted("r2")
        assertEquals(listOf("r2"), (readerOf(slots.third) as MetadataReader).results)

        // With noMetadata there is one plain reader, also held in sixth, a progress callback, and
        // no secondary surface or reader.
        val plain = node(unpack, FormatOptions.OPTION_OUTPUT_FORMAT to 1, noMetadata = true)
        slots = plain.third as Slots
        input = plain.fifth as CaptureInput
        assertSame(slots.sixth, readerOf(slots.second))
        assertTrue(input.cameraCallback is ProgressCallback)
        assertNull(input.secondarySurface ?: slots.third)
    }

    @Test
    fun rejectsBadConfigs() {
        // Without an unpacker the build fails and names the target still.
        val e = assertThrows(IllegalStateException::class.java) { node(TargetOptions.OPTION_TARGET_NAME to "still") }
        assertEquals("Implementation is missing option unpacker for still", e.message)
        assertThrows(UnsupportedOperationException::class.java) { node(unpack, StillCaptureConfig.OPTION_READER_PROVIDER to Any()) }
    }

    @Test
    fun releaseClosesSurfacesThenReaders() {
        val handler = node(unpack, FormatOptions.OPTION_OUTPUT_FORMAT to 1)
        val slots = handler.third as Slots
        val input = handler.fifth as CaptureInput
        val readers = listOf(slots.second, slots.third).map { readerOf(it).reader }
        // A postview surface is set, so release must close it as well.
        input.postviewSurface = surface()
        handler.release()
        // Every surface has terminated as soon as release returns, while the first reader still
        // answers null. The readers close only once the main looper runs.
        for (surface in listOf(input.surface, input.secondarySurface, input.postviewSurface)) assertTrue(surface!!.terminationFuture.isDone)
        assertNull(readers[0].acquireNextImage())
        shadowOf(Looper.getMainLooper()).idle()
        for (reader in readers) assertThrows(IllegalStateException::class.java) { reader.acquireNextImage() }
    }

    @Test
    fun linksOutputEdgeOnce() {
        val node = DualSurfaceNode()
        val (front, back) = listOf(CameraSource("front"), CameraSource("back"))
        val handler = ServiceHandler(front, back, node)
        val surface = surface()
        val primary = SurfaceEdge(StreamSpec(Size(4, 3)), true, surface)
        val secondary = SurfaceEdge(StreamSpec(Size(2, 1)), false, surface)
        val output = SurfaceEdge(StreamSpec(size), false, surface)
        val config = DualOutConfig(DualOutConfig.Out(35, Rect(0, 0, 4, 3), 90, true), DualOutConfig.Out(1, Rect(1, 1, 2, 1), 180, false))
        val entry = mapOf(config to output).entries.single()
        // Links the output edge to both inputs; the result is read after the main looper has been
        // idled.
        handler.connectOutputEdge(front, back, primary, secondary, entry)
        shadowOf(Looper.getMainLooper()).idle()
        val linked = node.outputs[output]!!
        val info = { i: TransformInfo -> listOf(i.resolution, i.cropRect, i.camera, i.rotationDegrees, i.mirroring) }
        assertEquals(listOf(surface.surface, 35), listOf(linked.surface, linked.format))
        // The primary info holds the primary edge's resolution, the primary out's crop, rotation
        // and mirroring, and the first camera.
        assertEquals(listOf(Size(4, 3), Rect(0, 0, 4, 3), front, 90, true), info(linked.primaryInfo))
        // The secondary info follows the second out and edge but has no camera.
        assertEquals(listOf(Size(2, 1), Rect(1, 1, 2, 1), null, 180, false), info(linked.secondaryInfo))
        // Connecting the same output edge a second time is refused.
        val e = assertThrows(IllegalStateException::class.java) { handler.connectOutputEdge(front, back, primary, secondary, entry) }
        assertEquals("Consumer can only be linked once.", e.message)
    }

    @Test
    fun buildsOutputSpec() {
        val surface = surface()
        val range = ColorRange(1, 10)
        // All five values come through unchanged.
        val spec = ServiceHandler(surface, listOf(null), 1, 2, range, 1).buildOutputConfig()!!
        assertEquals(listOf(surface, listOf(null), 1, 2, range), with(spec) { listOf(surface, sharedSurfaces, mirrorMode, surfaceGroupId, dynamicRange) })
        // With surface and mirror mode null the build fails, naming both in that order.
        val e = assertThrows(IllegalStateException::class.java) { ServiceHandler(null, listOf<Any>(), null, 2, range, 1).buildOutputConfig() }
        assertEquals("Missing required properties: surface mirrorMode", e.message)
    }
}
