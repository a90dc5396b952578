/*
 * Keeps the app's photo library as files in a private directory, plus a JSON index of PhotoEntry
 * records that is published through a StateFlow. Every index change goes through the mutex: it
 * builds a new list, writes it atomically with AtomicFile, and only then replaces the flow's
 * value. Imports copy a picked image into the directory and, for JPEGs whose XMP gives a clip
 * length, split the appended MP4 clip into its own file. Edits add a new rendered file and move
 * earlier renders and clips into versions. Export and gallery saving re-encode or combine files in
 * the cache when needed, then copy them into MediaStore as a pending item.
 */
package com.c2345.lightcamera

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.AtomicFile

import androidx.exifinterface.media.ExifInterface

import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import org.json.JSONArray

class PhotoStore(private val context: Context) {
    /**
     * The directory is created at construction, so file() and temporary() can resolve names into
     * it at once.
     */
    val directory = File(context.filesDir, "photos").apply { mkdirs() }
    private val index = AtomicFile(File(directory, "index.json"))
    private val mutex = Mutex()
    /**
     * The index is read from disk at construction on the calling thread, so an unparsable index
     * makes the constructor throw.
     */
    private val state = MutableStateFlow(readIndex())
    val photos: StateFlow<List<PhotoEntry>> = state.asStateFlow()

    /**
     * Every stored name passes through here before disk access. A name that resolves outside the
     * directory, such as "../x" or "a/b" (whose parent is directory/a), fails the canonical-parent
     * check and throws IllegalArgumentException.
     */
    fun file(name: String): File {
        val candidate = File(directory, name)
        require(candidate.canonicalFile.parentFile == directory.canonicalFile) { "无效的照片路径" }
        return candidate
    }

    /**
     * Only builds a unique name; the file itself is not created until something writes to it.
     */
    fun temporary(suffix: String) = file("${UUID.randomUUID()}.$suffix")

    private fun readIndex(): List<PhotoEntry> {
        // AtomicFile keeps a ".bak" copy while a write is in progress and openRead restores from
        // it, so the index counts as present if either file exists.
        if (!index.baseFile.exists() && !File(index.baseFile.path + ".bak").exists()) return emptyList()
        val text = index.openRead().bufferedReader().use { it.readText() }
        val array = JSONArray(text)
        return List(array.length()) { PhotoEntry.parse(array.getJSONObject(it)) }
    }

    /**
     * Callers hold the mutex. The flow is set only after finishWrite succeeds, so it never shows a
     * list that is not on disk; on failure, failWrite discards the partial file and the error
     * propagates.
     */
    private fun write(items: List<PhotoEntry>) {
        val output = index.startWrite()
        try {
            output.write(JSONArray(items.map { it.json() }).toString().toByteArray())
            index.finishWrite(output)
            state.value = items
        } catch (error: Exception) {
            index.failWrite(output)
            throw error
        }
    }

    /**
     * originalLive keeps the first clip's name, so it can still be found after edit clears live.
     */
    suspend fun add(original: File, live: File? = null): PhotoEntry = withContext(Dispatchers.IO) {
        require(original.isFile && original.length() > 0) { "照片没有保存成功" }
        val entry = PhotoEntry(
            id = UUID.randomUUID().toString(),
            original = original.name,
            live = live?.name,
            originalLive = live?.name
        )
        // New entries are prepended, so the list runs newest first.
        mutex.withLock { write(listOf(entry) + state.value) }
        entry
    }

    suspend fun import(uri: Uri): PhotoEntry = withContext(Dispatchers.IO) {
        val extension = when (context.contentResolver.getType(uri)) {
            "image/png" -> "png"
            "image/heic" -> "heic"
            "image/heif" -> "heic"
            "image/avif" -> "avif"
            "image/webp" -> "webp"
            // Any other reported type, such as GIF or BMP, is kept under a name that exportFile
            // converts to JPEG; an unreported one is taken as JPEG.
            null, "image/jpeg" -> "jpg"
            else -> "img"
        }
        val target = temporary(extension)
        // hasMotionVideo is set right after motionVideo is assigned, so the catch block deletes
        // only a clip file that was actually named.
        lateinit var motionVideo: File
        var hasMotionVideo = false
        try {
            var copied = 0L
            context.contentResolver.openInputStream(uri)?.use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val length = input.read(buffer)
                        if (length <= 0) break
                        copied += length
                        // The limit is checked before each write, so no more than 100 MiB reaches
                        // the target; going over throws and the catch deletes the partial copy.
                        require(copied <= 100L * 1024 * 1024) { "请选择小于100MB的照片" }
                        output.write(buffer, 0, length)
                    }
                }
            } ?: throw IllegalStateException("无法读取所选照片")
            // Decoding at a 64-pixel edge is a cheap check that the copy is a readable image; a
            // failure removes it through the catch.
            decode(target, 64).recycle()
            if (extension == "jpg") {
                val metadata = ExifInterface(target).getAttribute(ExifInterface.TAG_XMP)
                // The XMP block gives the length of the video clip appended to the end of the JPEG
                val videoLength = XmpMetadata.motionLength(metadata)
                if (videoLength != null) {
                    // Example: for a 1,000,000-byte file with a 200,000-byte clip, the clip starts
                    // at offset 800,000. A clip shorter than 12 bytes makes readFully throw.
                    require(videoLength < target.length() - 4) { "动态照片的片段不完整" }
                    motionVideo = temporary("mp4")
                    hasMotionVideo = true
                    RandomAccessFile(target, "r").use { source ->
                        source.seek(target.length() - videoLength)
                        val signature = ByteArray(12)
                        source.readFully(signature)
                        // In an MP4 box header, bytes 0–3 hold the box size and bytes 4–7 the box
                        // type, which must be "ftyp" at the start of the clip.
                        require(String(signature.copyOfRange(4, 8), Charsets.US_ASCII) == "ftyp") { "不支持这张动态照片的视频格式" }
                        // The copy starts back at the clip start, so it includes the header bytes
                        // already read for the check.
                        source.seek(target.length() - videoLength)
                        motionVideo.outputStream().use { output ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                val length = source.read(buffer)
                                if (length < 0) break
                                output.write(buffer, 0, length)
                            }
                        }
                    }
                    // The clip is kept only if MediaExtractor finds at least one track whose MIME
                    // type starts with "video/".
                    val extractor = MediaExtractor()
                    try {
                        extractor.setDataSource(motionVideo.path)
                        require((0 until extractor.trackCount).any {
                            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)
                                ?.startsWith("video/") == true
                        }) { "动态照片没有可播放的视频" }
                    } finally {
                        extractor.release()
                    }
                }
            }
            // An exception thrown by add also reaches the catch, which then removes both copied
            // files.
            return@withContext add(target, if (hasMotionVideo) motionVideo else null)
        } catch (error: Exception) {
            target.delete()
            if (hasMotionVideo) motionVideo.delete()
            throw error
        }
    }

    /**
     * Quality is fixed at 96. JPEG output gets EXIF copied from the original capture rather than
     * from the previous render; PNG output gets none.
     */
    suspend fun edit(entry: PhotoEntry, bitmap: Bitmap, transparent: Boolean = false): PhotoEntry = withContext(Dispatchers.IO) {
        val output = temporary(if (transparent) "png" else "jpg")
        output.outputStream().use {
            check(bitmap.compress(if (transparent) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 96, it))
        }
        if (!transparent) {
            preserveMetadata(file(entry.original), output, bitmap.width, bitmap.height)
        }
        // Example: with rendered r1 and live l1, versions gains [r1, l1], and delete still removes
        // those files later. live is cleared so the new image is not paired with the old clip, and
        // savedUri is cleared so the next gallery save makes a new copy.
        update(entry.id) {
            it.copy(
                rendered = output.name,
                live = null,
                savedUri = null,
                versions = it.versions + listOfNotNull(it.rendered, it.live).distinct()
            )
        }
    }

    /**
     * Any previous clip moves into versions, so delete still removes its file.
     */
    suspend fun attachLive(entry: PhotoEntry, video: File): PhotoEntry =
        update(entry.id) { it.copy(live = video.name, savedUri = null, versions = it.versions + listOfNotNull(it.live)) }

    suspend fun toggleFavorite(id: String): PhotoEntry =
        update(id) { it.copy(favorite = !it.favorite) }

    /**
     * The current list is read inside the lock, so concurrent updates cannot overwrite each
     * other's changes. An unknown id makes first() throw NoSuchElementException.
     */
    private suspend fun update(id: String, transform: (PhotoEntry) -> PhotoEntry) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val old = state.value.first { it.id == id }
            val new = transform(old)
            write(state.value.map { if (it.id == id) new else it })
            new
        }
    }

    /**
     * The index is written before any file is deleted, so a failed write leaves every file in
     * place. distinct() removes names that appear in several fields, such as live and originalLive
     * right after add.
     */
    suspend fun delete(entry: PhotoEntry) = withContext(Dispatchers.IO) {
        mutex.withLock {
            write(state.value.filterNot { it.id == entry.id })
            (listOfNotNull(entry.original, entry.rendered, entry.live, entry.originalLive) + entry.versions)
                .distinct()
                .forEach { file(it).delete() }
        }
    }

    /** Drops index entries whose photo file is gone, reading the index anew from disk. */
    suspend fun clearDamaged() = withContext(Dispatchers.IO) {
        // Names that file() rejects are treated as missing, so their entries are dropped as well.
        mutex.withLock { write(readIndex().filter { runCatching { file(it.current).isFile }.getOrDefault(false) }) }
    }

    suspend fun exportFile(entry: PhotoEntry, videoOnly: Boolean = false): File = withContext(Dispatchers.IO) {
        // A motion photo is built only when a clip exists and the caller wants the image, not only
        // the video.
        val live = !videoOnly && entry.live != null
        val image = file(entry.current)
        if (live) {
            val directory = File(context.cacheDir, "exports").apply { mkdirs() }
            val output = directory.resolve("${entry.id}-MP.jpg")
            // The current image is re-encoded as JPEG into a staged file with its metadata, and
            // that file is passed with the clip to MotionPhoto.write. The staged file is deleted
            // whether or not this succeeds.
            val staged = temporary("jpg")
            try {
                val bitmap = decode(image)
                try {
                    staged.outputStream().use {
                        check(bitmap.compress(Bitmap.CompressFormat.JPEG, 96, it))
                    }
                    preserveMetadata(image, staged, bitmap.width, bitmap.height)
                } finally {
                    bitmap.recycle()
                }
                MotionPhoto.write(staged, file(requireNotNull(entry.live)), output)
            } finally {
                staged.delete()
            }
            output
        } else if (videoOnly) {
            // Returns the stored clip itself, with no copy; an entry without a clip throws.
            file(entry.live ?: throw IllegalArgumentException("这张照片没有动态片段"))
        } else if (image.extension !in listOf("png", "jpg", "jpeg")) {
            val directory = File(context.cacheDir, "exports").apply { mkdirs() }
            val output = directory.resolve("${entry.id}.jpg")
            val bitmap = decode(image)
            try {
                output.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.JPEG, 96, it)) }
                preserveMetadata(image, output, bitmap.width, bitmap.height)
            } finally {
                bitmap.recycle()
            }
            output
        } else image
    }

    suspend fun saveToGallery(entry: PhotoEntry, videoOnly: Boolean = false): Uri = withContext(Dispatchers.IO) {
        // Only image saves are reused, because savedUri tracks the image copy and not the video.
        if (!videoOnly) entry.savedUri?.let {
            val uri = Uri.parse(it)
            // Reuse the earlier gallery copy while it can still be opened
            val exists = runCatching {
                context.contentResolver.openFileDescriptor(uri, "r")?.use { true } ?: false
            }.getOrDefault(false)
            if (exists) return@withContext uri
        }
        val live = !videoOnly && entry.live != null
        val image = file(entry.current)
        val source = exportFile(entry, videoOnly)
        val type = when {
            videoOnly -> "video/mp4"
            // A live export is always a JPEG, so PNG is used only without a clip. Example: a
            // current "x.png" with a clip is saved as image/jpeg under LC_<timestamp>_MP.jpg.
            image.extension == "png" && !live -> "image/png"
            else -> "image/jpeg"
        }
        val extension = when {
            videoOnly -> "mp4"
            type == "image/png" -> "png"
            else -> "jpg"
        }
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "LC_$timestamp${if (live) "_MP" else ""}.$extension")
            put(MediaStore.MediaColumns.MIME_TYPE, type)
            put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_DCIM}/轻相机")
            // IS_PENDING hides the item from other apps until its bytes are copied; it is cleared
            // once the copy succeeds.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
            put(MediaStore.MediaColumns.DATE_TAKEN, entry.created)
        }
        val resolver = context.contentResolver
        val collection = if (videoOnly) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val destination = resolver.insert(collection, values)
            ?: throw IllegalStateException("无法在系统相册创建文件")
        try {
            resolver.openOutputStream(destination)?.use { output -> source.inputStream().use { it.copyTo(output) } }
                ?: throw IllegalStateException("无法保存到相册")
            resolver.update(destination, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            if (!videoOnly) {
                // update takes the mutex itself; this method does not hold it while copying.
                update(entry.id) { it.copy(savedUri = destination.toString()) }
            }
        } catch (error: Exception) {
            // Removes the inserted row so that a failed copy leaves no empty gallery item.
            resolver.delete(destination, null, null)
            throw error
        }
        destination
    }

    companion object {
        /**
         * Example: a 4000×3000 image with edge 3072 gives scale 0.768 and decodes at 3072×2304.
         * Smaller images keep their size, because scale is capped at 1, and each side is at least
         * 1 pixel. The bitmap is decoded into ordinary software memory and is mutable.
         */
        fun decode(file: File, edge: Int = 3072): Bitmap {
            val source = ImageDecoder.createSource(file)
            return ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                decoder.isMutableRequired = true
                val scale = (edge / maxOf(info.size.width, info.size.height).toFloat()).coerceAtMost(1f)
                decoder.setTargetSize(
                    (info.size.width * scale).toInt().coerceAtLeast(1),
                    (info.size.height * scale).toInt().coerceAtLeast(1)
                )
            }
        }

        fun preserveMetadata(source: File, target: File, width: Int, height: Int) {
            // If the source's EXIF cannot be read, the function returns and leaves the target
            // unchanged.
            val original = runCatching { ExifInterface(source) }.getOrNull() ?: return
            val export = ExifInterface(target)
            listOf(
                ExifInterface.TAG_MAKE,
                ExifInterface.TAG_MODEL,
                ExifInterface.TAG_DATETIME_ORIGINAL,
                ExifInterface.TAG_SUBSEC_TIME_ORIGINAL,
                ExifInterface.TAG_OFFSET_TIME_ORIGINAL,
                ExifInterface.TAG_F_NUMBER,
                ExifInterface.TAG_EXPOSURE_TIME,
                ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY,
                ExifInterface.TAG_FOCAL_LENGTH,
                ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM,
                ExifInterface.TAG_EXPOSURE_BIAS_VALUE,
                ExifInterface.TAG_FLASH,
                ExifInterface.TAG_LENS_MODEL,
                ExifInterface.TAG_GPS_LATITUDE,
                ExifInterface.TAG_GPS_LATITUDE_REF,
                ExifInterface.TAG_GPS_LONGITUDE,
                ExifInterface.TAG_GPS_LONGITUDE_REF,
                ExifInterface.TAG_GPS_ALTITUDE,
                ExifInterface.TAG_GPS_ALTITUDE_REF,
                ExifInterface.TAG_GPS_DATESTAMP,
                ExifInterface.TAG_GPS_TIMESTAMP
            ).forEach { tag ->
                original.getAttribute(tag)?.let { export.setAttribute(tag, it) }
            }
            // XMP is rewritten by XmpMetadata.merge rather than copied as is.
            original.getAttribute(ExifInterface.TAG_XMP)?.let { metadata ->
                export.setAttribute(ExifInterface.TAG_XMP, XmpMetadata.merge(metadata))
            }
            // Orientation and size describe the newly written pixels, so viewers do not rotate or
            // size them by the source's values.
            export.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())
            export.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, width.toString())
            export.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, height.toString())
            export.setAttribute(ExifInterface.TAG_PIXEL_X_DIMENSION, width.toString())
            export.setAttribute(ExifInterface.TAG_PIXEL_Y_DIMENSION, height.toString())
            export.setAttribute(ExifInterface.TAG_SOFTWARE, "轻相机 Android")
            // Rewrites the target file in place with the collected attributes.
            export.saveAttributes()
        }
    }
}
