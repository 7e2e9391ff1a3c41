// Stand-in for ML Kit (served, but its models don't load on the JVM): reads the text lines of a stand-in
// camera frame (host.CameraView) and groups lines that lie directly under one another into blocks, each
// with the bounding box of its lines, as the recognizer does with a paragraph.
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import host.CameraView

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}

class TextRecognizer internal constructor() {
    fun process(image: InputImage): Task<Text> {
        val frame = image.mediaImage as? CameraView.Frame ?: return Tasks.forResult(Text(emptyList()))
        val blocks = mutableListOf<MutableList<CameraView.Item>>()
        for (line in frame.scene.lines.sortedBy { it.box.top }) {
            val last = blocks.lastOrNull()?.last()
            if (last != null && line.box.top - last.box.bottom < last.box.height() &&
                Rect.intersects(Rect(last.box.left, 0, last.box.right, 1), Rect(line.box.left, 0, line.box.right, 1))) {
                blocks.last() += line
            } else {
                blocks += mutableListOf(line)
            }
        }
        return Tasks.forResult(Text(blocks.map { lines ->
            val box = Rect(lines.first().box)
            lines.forEach { box.union(it.box) }
            Text.TextBlock(lines.map { Text.Line(it.text, Rect(it.box)) }, box)
        }))
    }
}
