// Stand-in for ML Kit (served, but its models don't load on the JVM): recognized text, in blocks of lines.
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text(val textBlocks: List<TextBlock>) {
    val text get() = textBlocks.joinToString("\n") { it.text }

    class TextBlock(val lines: List<Line>, val boundingBox: Rect?) {
        val text get() = lines.joinToString("\n") { it.text }
    }

    class Line(val text: String, val boundingBox: Rect?)
}
