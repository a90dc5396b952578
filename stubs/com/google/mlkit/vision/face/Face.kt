// Stand-in for ML Kit face detection (outside code that can't run on this JVM): only the members
// that the app calls. Detection is done by Debian's facedetect, which prints "x y w h" per face.
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.runTool
import java.io.Closeable

class Face(val boundingBox: Rect)

class FaceDetectorOptions private constructor(val performanceMode: Int) {
    class Builder {
        private var mode = PERFORMANCE_MODE_FAST
        fun setPerformanceMode(mode: Int) = apply { this.mode = mode }
        fun build() = FaceDetectorOptions(mode)
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
        const val PERFORMANCE_MODE_ACCURATE = 2
    }
}

class FaceDetector internal constructor(private val options: FaceDetectorOptions) : Closeable {
    fun process(image: InputImage): Task<List<Face>> = image.runTool({ listOf("facedetect", it.path) }) { output ->
        output.lines().mapNotNull { line ->
            line.trim().split(Regex("\\s+")).mapNotNull { it.toIntOrNull() }.takeIf { it.size == 4 }
                ?.let { (x, y, w, h) -> Face(Rect(x, y, x + w, y + h)) }
        }
    }

    override fun close() = Unit
}

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions) = FaceDetector(options)
}
