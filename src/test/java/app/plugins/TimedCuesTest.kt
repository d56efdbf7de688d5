/*
 * Checks a cue builder that walks a tree of timed elements, each with a region, an optional image
 * id and style names. The handler gets span factories by style name, line areas by region, and
 * Base64 image data by id. From these it lists event times, finds the next event after a time, and
 * gives the cues active at a time: text with whitespace folded, line breaks, style spans and the
 * region's line, or decoded bitmaps.
 */
package app.plugins

import android.graphics.Bitmap
import android.graphics.Typeface
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.Base64
import cues.CueData
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ttml.AnchorSpan
import ttml.TtmlArea
import ttml.TtmlElement

@RunWith(RobolectricTestRunner::class)
class TimedCuesTest {
    private fun node(tag: String, text: String?, start: Long, end: Long, region: String = "", image: String? = null,
                     style: String? = null, vararg kids: TtmlElement) =
        TtmlElement(tag, text, start, end, region, image, listOfNotNull(style), kids.toList())

    private fun texts(cues: List<Any?>) = cues.map { (it as CueData).text?.toString() }

    @Test
    fun cuesFollowTheTree() {
        val top = node("p", " a  b ", 0, 40, "top", null, null,
            node("span", "c", 10, 30, style = "b"), node("br", null, 0, 40), node("span", " d ", 0, 40))
        val low = node("p", "e", 20, 60, "low", null, null, node("span", "f", 20, 60, style = "a"))
        val root = node("body", null, 0, 1000, "", null, null, top, low,
            node("div", null, 30, 50, "low", "img"), node("div", null, 0, 100, "top", "none"))
        val png = ByteArrayOutputStream()
        // PNG is lossless, so the quality 100 has no effect; the bytes make a 3 by 2 image for the
        // "img" id.
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        val area = { line: Float -> TtmlArea(line, 0, 0, 0.5f, 0.8f, 0.2f, 1f, 1, 0) }
        val handler = ServiceHandler(root, hashMapOf("b" to { StyleSpan(Typeface.BOLD) }, "a" to { AnchorSpan() }),
            hashMapOf("top" to area(0.1f), "low" to area(0.9f)), hashMapOf("img" to Base64.encodeToString(png.toByteArray(), 0)))

        // Only p, image and in-paragraph nodes give events; the body's 1000 does not.
        assertEquals(listOf(0L, 10, 20, 30, 40, 50, 60, 100), (0 until handler.eventCount()).map { handler.eventTime(it) })
        // The result is the index of the first event after the time: 10 and 15 give 2 (time 20),
        // -5 gives 0, and 100, the last event, gives -1.
        assertEquals(listOf(2, 2, 0, -1), listOf(10L, 15, -5, 100).map { handler.nextEventIndex(it) })

        // At 5 the bold span is not active; "none" has no image data and is skipped.
        assertEquals(listOf("a b\nd"), texts(handler.cuesAt(5)))
        val at20 = handler.cuesAt(20)
        // " a  b " plus "c" folds to "a b c", the br becomes a newline, and " d " loses its
        // spaces.
        assertEquals(listOf("e", "a b c\nd"), texts(at20))
        val styled = (at20[1] as CueData).text as Spanned
        val bold = styled.getSpans(0, styled.length, StyleSpan::class.java).single()
        assertEquals("c", styled.subSequence(styled.getSpanStart(bold), styled.getSpanEnd(bold)).toString())
        assertEquals(listOf(0.9f, 0.1f), at20.map { (it as CueData).line })

        val at35 = handler.cuesAt(35)
        // At 35 the span c (10 to 30) has ended and the low image div (30 to 50) has begun.
        assertEquals(listOf(null, "e", "a b\nd"), texts(at35))
        val image = at35[0] as CueData
        assertEquals(listOf(3, 2, 0.9f), listOf(image.bitmap!!.width, image.bitmap!!.height, image.line))
        // At 70 every text has ended, and the only open div has no image data.
        assertEquals(listOf<Any?>(), handler.cuesAt(70))
    }
}
