// Stand-in input for the camera device: what the stand-in camera (CameraX's classes in stubs/androidx/camera)
// sees, queued scene after scene. The start (its `@camera` command) or a test sets it: printed text lines or a
// QR code, each with where it lies in the frame, in frame pixels, laid out as a person holds a document up to
// the scanner; ML Kit's stand-in reads the frame back from the image.
package host

import android.graphics.Rect
import android.media.Image
import org.robolectric.RuntimeEnvironment

object CameraView {
    data class Item(val text: String, val box: Rect)

    /** One frame's content: text lines and QR codes with their places; the frame is width x height pixels. */
    data class Scene(val width: Int, val height: Int, val lines: List<Item> = emptyList(), val qrCodes: List<Item> = emptyList())

    /** A scene in the queue of what the camera sees: for [frames] frames, or, without a count, until another is queued. */
    private class Shot(val scene: Scene, var frames: Int?)

    private val queue = ArrayDeque<Shot>()

    /** Queues what the camera sees next (see [nextFrame]). */
    fun show(scene: Scene, frames: Int? = null) = synchronized(queue) { queue += Shot(scene, frames) }

    /** The camera sees nothing at all (no frames). */
    fun clear() = synchronized(queue) { queue.clear() }

    /**
     * The scene of the next frame, or null while there is none: a scene queued with a frame count is seen
     * in that many frames and then gives way to the next; one without a count stays until another is queued.
     */
    fun nextFrame(): Scene? = synchronized(queue) {
        while (queue.size > 1 && queue.first().frames == null) queue.removeFirst()
        val shot = queue.firstOrNull() ?: return null
        shot.frames?.let { if (it <= 1) queue.removeFirst() else shot.frames = it - 1 }
        shot.scene
    }

    /**
     * The start's `@camera` command: `[<n> frames] mrz <line1>|<line2>[|<line3>]`, `[<n> frames] qr <payload>`
     * or `[<n> frames] nothing`, queued as [show] does, in a frame the size of the display.
     */
    fun command(argument: String): String? {
        val words = argument.split(' ', limit = 3)
        val frames = if (words.size >= 2 && words[1].startsWith("frame")) words[0].toIntOrNull() else null
        val what = if (frames != null) words.getOrElse(2) { "" } else argument
        val kind = what.substringBefore(' ')
        val content = what.substringAfter(' ', "").trim()
        val display = RuntimeEnvironment.getApplication().resources.displayMetrics
        val scene = when {
            kind == "mrz" && content.isNotEmpty() -> heldDocument(display.widthPixels, display.heightPixels, content.split('|'))
            kind == "qr" && content.isNotEmpty() -> heldQrCode(display.widthPixels, display.heightPixels, content)
            kind == "nothing" -> Scene(display.widthPixels, display.heightPixels)
            else -> return "usage: @camera [<n> frames] mrz <line1>|<line2>[|<line3>] | qr <payload> | nothing"
        }
        show(scene, frames)
        return null
    }

    /**
     * A document held up to the scanner as its screen asks: centred, [HELD_WIDTH] of the frame's width, its
     * size that of the MRZ's format (TD1 card for 30-character lines, TD2 for 36, TD3 passport page for 44),
     * its MRZ lines printed at its bottom edge.
     */
    fun heldDocument(width: Int, height: Int, lines: List<String>): Scene {
        val (mmWide, mmHigh) = when (lines.maxOf { it.length }) {
            in 0..30 -> 85.6f to 54f
            in 31..36 -> 105f to 74f
            else -> 125f to 88f
        }
        val document = held(width, height, mmWide, mmHigh)
        val mm = document.width() / mmWide
        val area = Rect(
            (document.left + MRZ_MARGIN_MM * mm).toInt(),
            (document.bottom - (MRZ_MARGIN_MM + MRZ_LINE_MM * lines.size) * mm).toInt(),
            (document.right - MRZ_MARGIN_MM * mm).toInt(),
            (document.bottom - MRZ_MARGIN_MM * mm).toInt()
        )
        return printedLines(width, height, area, lines)
    }

    /** A driving licence (an ID-1 card) held up as [heldDocument] is, with its QR code in its middle. */
    fun heldQrCode(width: Int, height: Int, payload: String): Scene {
        val card = held(width, height, 85.6f, 54f)
        val side = card.height() / 2
        val box = Rect(card.centerX() - side / 2, card.centerY() - side / 2, card.centerX() + side / 2, card.centerY() + side / 2)
        return Scene(width, height, qrCodes = listOf(Item(payload, box)))
    }

    private fun held(width: Int, height: Int, mmWide: Float, mmHigh: Float): Rect {
        val w = width * HELD_WIDTH
        val h = w * mmHigh / mmWide
        return Rect(((width - w) / 2).toInt(), ((height - h) / 2).toInt(), ((width + w) / 2).toInt(), ((height + h) / 2).toInt())
    }

    /** Lays lines of monospaced text (an MRZ) out in the given area of a frame, one line under the other. */
    fun printedLines(width: Int, height: Int, area: Rect, lines: List<String>): Scene {
        val lineHeight = area.height() / lines.size.coerceAtLeast(1)
        return Scene(width, height, lines.mapIndexed { i, line ->
            Item(line, Rect(area.left, area.top + i * lineHeight, area.right, area.top + (i + 1) * lineHeight))
        })
    }

    /** Share of the frame's width a document held up to the scanner takes. */
    private const val HELD_WIDTH = 0.8f

    /** An MRZ line's height and the MRZ's margin from the document's edges, in millimetres (ICAO 9303). */
    private const val MRZ_LINE_MM = 4.2f
    private const val MRZ_MARGIN_MM = 3f

    /** A camera frame: the image of one scene. */
    class Frame(val scene: Scene) : Image() {
        private var closed = false
        val isClosed get() = closed
        override fun getFormat() = 35 // ImageFormat.YUV_420_888
        override fun getWidth() = scene.width
        override fun getHeight() = scene.height
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        /**
         * No planes and a zero timestamp, unlike a camera's YUV_420_888 image, which has three
         * planes.
         */
        override fun getPlanes(): Array<Plane> = emptyArray()
        override fun close() { closed = true }
    }
}
