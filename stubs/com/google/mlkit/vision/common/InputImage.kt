// Stand-in for ML Kit's InputImage (outside code that can't run on this JVM): only the members that
// the app calls. The recognisers beside it hand the image on to Debian's tesseract and facedetect.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.util.concurrent.Executors

class InputImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap, rotationDegrees)
    }
}

private val worker = Executors.newCachedThreadPool { Thread(it, "mlkit-stand-in").apply { isDaemon = true } }

/** Writes the image to a PNG, runs the command on it off the caller's thread and parses what it prints. */
internal fun <T> InputImage.runTool(command: (File) -> List<String>, parse: (String) -> T): Task<T> {
    val file = File.createTempFile("mlkit", ".png")
    file.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }
    return Tasks.call(worker) {
        try {
            val process = ProcessBuilder(command(file)).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { "${command(file).first()} failed" }
            parse(output)
        } finally {
            file.delete()
        }
    }
}
