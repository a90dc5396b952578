/*
 * Runs on-device photo analysis: ML Kit finds text lines and face boxes, and two bundled ONNX
 * models produce depth and foreground maps as GrayMap values scaled to 0..1. Before a model is
 * used, it is copied from the app assets into the app's files folder and its SHA-256 is checked
 * against the assets manifest. Each instance checks a given model name only once. The inference
 * path scales the bitmap to a square, normalizes it into planar floats, runs a fresh session and
 * rescales the first output.
 */
package com.c2345.lightcamera

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import java.io.File
import java.io.FileOutputStream
import java.nio.FloatBuffer
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PhotoIntelligence(private val context: Context) {
    /**
     * Holds the model names whose copy matched the manifest hash during this instance's life, so
     * later calls skip re-hashing. The set is also the lock in model().
     */
    private val verified = mutableSetOf<String>()

    /**
     * Synchronized so that concurrent infer calls on Dispatchers.Default cannot copy or hash the
     * same file at the same time.
     */
    private fun model(name: String): File = synchronized(verified) {
        File(context.filesDir, "models").apply { mkdirs() }.let { folder ->
            val target = File(folder, name)
            if (name in verified) return@let target
            val manifest = context.assets.open("models/manifest.json").bufferedReader().use { it.readText() }
            // Any name starting with "depth" uses the depth entry, and every other name uses the
            // foreground entry.
            val expected = JSONObject(manifest)
                .getJSONObject(if (name.startsWith("depth")) "depth" else "foreground")
                .getString("sha256")
            // Recopies when the file is missing or its hash differs, for example after corruption.
            if (!target.exists() || fileSha256(target) != expected) {
                // Writes to a side file first and moves it into place, so the target never holds a
                // partial copy. The finally block removes a leftover side file when the check or
                // the copy throws.
                val pending = File(folder, "$name.pending")
                try {
                    context.assets.open("models/$name").use { input ->
                        FileOutputStream(pending).use { output -> input.copyTo(output) }
                    }
                    check(fileSha256(pending) == expected) { "\u672c\u673a\u6a21\u578b\u5b8c\u6574\u6027\u6821\u9a8c\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u5b89\u88c5" }
                    Files.move(pending.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
                } finally {
                    pending.delete()
                }
            }
            // Reached only after a match, so a failed check throws first and the next call
            // retries.
            verified += name
            target
        }
    }

    private fun fileSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        // Lowercase hex with two characters per byte, giving 64 characters, which is compared as a
        // string with the manifest value.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    suspend fun text(bitmap: Bitmap): List<TextRegion> {
        // A new client is created on each call and closed in finally.
        val recognizer = TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
        try {
            // Rotation 0 treats the bitmap as upright. Lines without a bounding box are dropped.
            return recognizer.process(InputImage.fromBitmap(bitmap, 0)).await()
                .textBlocks.flatMap { it.lines }.mapNotNull { line -> line.boundingBox?.let { TextRegion(line.text, it) } }
        } finally {
            recognizer.close()
        }
    }

    suspend fun faces(bitmap: Bitmap): List<Rect> {
        val detector = FaceDetection.getClient(
            FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                .build(),
        )
        try {
            return detector.process(InputImage.fromBitmap(bitmap, 0)).await().map { it.boundingBox }
        } finally {
            detector.close()
        }
    }

    suspend fun depth(bitmap: Bitmap) = infer(bitmap, "depth-small-int8.onnx", 518)
    suspend fun foreground(bitmap: Bitmap) = infer(bitmap, "u2netp.onnx", 320)

    private suspend fun infer(source: Bitmap, fileName: String, size: Int) = withContext(Dispatchers.Default) {
        val modelFile = model(fileName)
        // Stretches the image to size×size and ignores aspect ratio. The scaled bitmap can be the
        // source itself, so only a distinct copy is recycled.
        val pixels = IntArray(size * size).also { pixels ->
            val scaled = Bitmap.createScaledBitmap(source, size, size, true)
            scaled.getPixels(pixels, 0, size, 0, 0, size, size)
            if (scaled !== source) scaled.recycle()
        }
        val planeSize = size * size
        val input = FloatArray(3 * planeSize)
        val mean = floatArrayOf(.485f, .456f, .406f)
        val deviation = floatArrayOf(.229f, .224f, .225f)
        // Alpha is ignored. The R, G and B channels fill three consecutive planes (NCHW) using
        // ImageNet mean and deviation. For example, red 255 gives (1 - .485) / .229 ≈ 2.249.
        repeat(planeSize) { pixel ->
            val color = pixels[pixel]
            input[pixel] = ((color shr 16 and 0xFF) / 255f - mean[0]) / deviation[0]
            input[planeSize + pixel] = ((color shr 8 and 0xFF) / 255f - mean[1]) / deviation[1]
            input[planeSize * 2 + pixel] = ((color and 0xFF) / 255f - mean[2]) / deviation[2]
        }

        // Creates a session per call and closes it afterwards, with intra-op threads capped at 2.
        OrtEnvironment.getEnvironment().also { it.setTelemetry(false) }.let { env ->
            OrtSession.SessionOptions().use { options ->
                options.setIntraOpNumThreads(2)
                options.setInterOpNumThreads(1)
                env.createSession(modelFile.path, options).use { session ->
                    OnnxTensor.createTensor(
                        env,
                        FloatBuffer.wrap(input),
                        longArrayOf(1, 3, size.toLong(), size.toLong()),
                    ).use { tensor ->
                        session.run(mapOf(session.inputNames.first() to tensor)).use { outputs ->
                        val output = outputs[0] as OnnxTensor
                        val outputShape = output.info.shape
                        // Reads the last two dimensions of the first output as height and width
                        // whatever the rank, so [1,1,320,320] gives 320×320.
                        val width = outputShape.last().toInt()
                        val height = outputShape[outputShape.size - 2].toInt()
                        val values = FloatArray(width * height)
                        output.floatBuffer.get(values)

                        require(values.all { it.isFinite() }) { "模型没有返回有效结果" }
                        val low = values.min()
                        val high = values.max()
                        val span = high - low
                        // Min-max scaling needs a nonzero span, so a flat output is rejected. With
                        // low 2 and high 6, a value of 5 becomes 0.75.
                        require(span > 1e-6f) { "这张照片暂时无法分析出层次" }
                        for (index in values.indices) {
                            values[index] = ((values[index] - low) / span).coerceIn(0f, 1f)
                        }
                        GrayMap(width, height, values)
                    }
                    }
                }
            }
        }
    }
}
