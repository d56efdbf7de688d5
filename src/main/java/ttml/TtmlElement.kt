/*
 * Builds the cue text for one moment from a timed-text tree. For each time, collectText must run
 * before applyStyles. collectText resets each node's text range and records it in its region's
 * builder, and applyStyles reads those ranges to set spans. collectEventTimes gathers the times
 * where cues can change, and collectImages gathers the images shown.
 */
package ttml

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.util.Pair
import cues.CueBuilder
import java.util.TreeSet

/**
 * A node of the timed-text tree, active from start (inclusive) to end (exclusive), in
 * microseconds. An empty regionId takes the parent's region. Text is shown only inside a `p`;
 * a `br` is a newline. styleIds name entries of the styles map, each a `() -> Any` that makes
 * a new span for the node's text.
 */
class TtmlElement(
    private val tag: String,
    private val text: String?,
    private val start: Long,
    private val end: Long,
    @JvmField val regionId: String,
    private val imageId: String?,
    private val styleIds: List<String>,
    private val children: List<TtmlElement>
) {
    // Where this node's text sits in its region's builder after collectText (-1 when none).
    private var textStart = -1
    private var textEnd = -1

    /**
     * The start is inclusive and the end exclusive: with start 0 and end 5, the node is active at
     * 4 but not at 5.
     */
    private fun isActive(timeUs: Long) = timeUs >= start && timeUs < end

    private fun region(parentRegion: String) = regionId.ifEmpty { parentRegion }

    // Times of `p` nodes, everything inside them and image nodes; with includeChildren, of all.
    fun collectEventTimes(out: TreeSet<Long>, includeChildren: Boolean) {
        // Once a p is reached, this stays true for every node below, because it is passed down as
        // includeChildren.
        val inParagraph = includeChildren || tag == "p"
        if (inParagraph || imageId != null) {
            out.add(start)
            out.add(end)
        }
        for (child in children) child.collectEventTimes(out, inParagraph)
    }

    // Adds Pair(region, imageId) for each active image node.
    fun collectImages(timeUs: Long, parentRegion: String, out: MutableList<Any?>) {
        if (!isActive(timeUs)) return
        val region = region(parentRegion)
        if (imageId != null) out.add(Pair(region, imageId))
        for (child in children) child.collectImages(timeUs, region, out)
    }

    // Appends the text of active nodes to a CueBuilder per region; each `p` ends with a newline.
    fun collectText(timeUs: Long, inParagraph: Boolean, parentRegion: String, out: MutableMap<Any?, Any?>) {
        // The reset comes before the activity check, so a node skipped at this time keeps no range
        // from an earlier call for applyStyles to use.
        textStart = -1
        textEnd = -1
        if (!isActive(timeUs)) return
        val region = region(parentRegion)
        val paragraph = inParagraph || tag == "p"
        if (!paragraph) {
            // Outside a paragraph nothing is appended, but children are still visited because a p
            // may lie below.
            for (child in children) child.collectText(timeUs, false, region, out)
            return
        }
        // There is one builder per region, made on first use and shared by every later node of
        // that region.
        val builder = out.getOrPut(region) { CueBuilder(SpannableStringBuilder()) } as CueBuilder
        val output = builder.text as SpannableStringBuilder
        textStart = output.length
        if (tag == "br") output.append('\n') else if (text != null) output.append(text)
        for (child in children) child.collectText(timeUs, true, region, out)
        // The end is taken after the children, so the range covers their text: a p with text ab
        // and a child with cd gets 0 to 4.
        textEnd = output.length
        // The newline lies outside the range, so the paragraph's styles stop before it.
        if (tag == "p") output.append('\n')
    }

    // Sets a span from each of the node's styles over the text collectText gave it. regions is
    // only passed on: cuesAt places the cues.
    @Suppress("UNCHECKED_CAST")
    fun applyStyles(timeUs: Long, styles: Map<*, *>, regions: Map<*, *>, parentRegion: String, out: Map<Any?, Any?>) {
        if (!isActive(timeUs)) return
        val region = region(parentRegion)
        // Nodes that appended nothing, including those outside a paragraph, have equal ends and
        // get no span.
        if (textEnd > textStart) {
            val output = (out[region] as CueBuilder).text as SpannableStringBuilder
            for (id in styleIds) {
                // Calling the factory makes a new span for each node; an id with no entry in
                // styles makes the cast fail.
                output.setSpan((styles[id] as () -> Any)(), textStart, textEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        for (child in children) child.applyStyles(timeUs, styles, regions, region, out)
    }
}

// Where a region's cues go.
class TtmlArea(
    @JvmField val line: Float,
    @JvmField val lineType: Int,
    @JvmField val lineAnchor: Int,
    @JvmField val position: Float,
    @JvmField val width: Float,
    @JvmField val height: Float,
    @JvmField val textSize: Float,
    @JvmField val textSizeType: Int,
    @JvmField val verticalType: Int
)

// Marks text that is left out of the shown cue (cuesAt deletes it).
class AnchorSpan
