// Stand-in for ML Kit text recognition (outside code that can't run on this JVM): only the members
// that the app calls. Recognition is done by Debian's tesseract (Simplified Chinese and English);
// its TSV output gives each word with its box, grouped here into lines and blocks.
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.runTool
import com.google.mlkit.vision.text.Text.Line
import com.google.mlkit.vision.text.Text.TextBlock
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import java.io.Closeable

class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)
    class Line(val text: String, val boundingBox: Rect?)
}

class TextRecognizer internal constructor() : Closeable {
    fun process(image: InputImage): Task<Text> =
        image.runTool({ listOf("tesseract", it.path, "stdout", "-l", "chi_sim+eng", "tsv") }, ::parse)

    private fun parse(tsv: String): Text {
        // Columns: level page block paragraph line word left top width height confidence text.
        val words = tsv.lines().drop(1).map { it.split('\t') }
            .filter { it.size == 12 && it[0] == "5" && it[11].isNotBlank() && (it[10].toFloatOrNull() ?: -1f) >= 0f }
        val blocks = words.groupBy { it[2] }.values.map { block ->
            TextBlock(block.groupBy { Triple(it[2], it[3], it[4]) }.values.map { line ->
                val box = Rect()
                line.forEach { val (l, t, w, h) = it.subList(6, 10).map(String::toInt); box.union(l, t, l + w, t + h) }
                // Tesseract splits Chinese into single characters: spaces stay only beside Latin text.
                val text = line.joinToString(" ") { it[11] }.replace(Regex("(?<=[^\\x00-\\x7F]) (?=[^\\x00-\\x7F])"), "")
                Line(text, box)
            })
        }
        return Text(blocks)
    }

    override fun close() = Unit
}

object TextRecognition {
    @JvmStatic
    fun getClient(options: ChineseTextRecognizerOptions) = TextRecognizer()
}
