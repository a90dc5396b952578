/*
 * Holds the screen state of a camera and photo-editing app in one StudioState flow and turns user
 * actions into calls on the photo store, processor, text recognizer and camera. Long actions go
 * through work, which sets a busy label, shows any failure as an error and clears busy when done,
 * so only one such action runs at a time. Preview rendering runs on its own renderJob, which is
 * debounced and is cancelled by navigation, by cancel and by each new recipe. Most actions read
 * the current photo through selected, so they do nothing when no photo is selected.
 */
package com.c2345.lightcamera

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CameraViewModel(app: Application) : AndroidViewModel(app) {
    val store = PhotoStore(app)
    val photos = store.photos
    val processor = PhotoProcessor(app)
    val intelligence = PhotoIntelligence(app)
    /**
     * The camera gets the same store and processor, plus viewModelScope, so its coroutines are
     * cancelled when this view model is cleared.
     */
    val camera = CameraEngine(app, store, processor, viewModelScope)
    internal val audio = LiveAudio(app)
    val preferences = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * The single source of screen state; ui exposes the same flow as read-only.
     */
    internal val state = MutableStateFlow(StudioState())
    val ui = state.asStateFlow()
    private var job: Job? = null
    private var renderJob: Job? = null

    /**
     * Looked up again on every read, so it turns null once the entry leaves the photo list, for
     * example after delete.
     */
    val selected: PhotoEntry?
        get() = photos.value.firstOrNull { it.id == state.value.selected }

    fun navigate(page: Page) {
        // A page change while a work action runs is dropped, not queued.
        if (state.value.busy != null) return
        // The pending preview is cancelled before the editor fields are reset, so a late render
        // cannot write a result into the new page.
        renderJob?.cancel()
        state.value = state.value.copy(
            page = page,
            base = null,
            result = null,
            message = null,
            textRegions = emptyList(),
            textSize = null,
            compare = false,
            rendering = false
        )
    }

    fun open(entry: PhotoEntry) {
        // Replaces the whole state, so the error, message, recipe and busy label of the previous
        // page are dropped too.
        state.value = StudioState(page = Page.PHOTO, selected = entry.id)
    }

    fun error(message: String) {
        state.value = state.value.copy(error = message)
    }

    fun clearError() {
        state.value = state.value.copy(error = null)
    }

    fun clearMessage() {
        state.value = state.value.copy(message = null)
    }

    fun clearReport() {
        state.value = state.value.copy(report = null)
    }

    /** Clears the error, drops index entries whose photo file is gone and reloads the list. */
    fun clearDamagedAndReload() {
        clearError()
        // Runs outside work, so it is not blocked by a busy action and shows no busy label.
        viewModelScope.launch { runCatching { store.clearDamaged() }.onFailure { error(it.message ?: "无法整理照片") } }
    }

    fun cancel() {
        // Cancelling the work job still runs its finally block, so busy and progress are cleared
        // as well.
        job?.cancel()
        renderJob?.cancel()
        state.value = state.value.copy(rendering = false)
    }

    /**
     * Ignored while another action is busy; progress starts as null so an old value is not shown.
     */
    internal fun work(label: String, block: suspend () -> Unit) {
        if (state.value.busy != null) return
        state.value = state.value.copy(busy = label, progress = null)
        job = viewModelScope.launch {
            try {
                block()
            } catch (failure: CancellationException) {
                // Cancellation is rethrown so that a cancelled action is not reported as an error.
                throw failure
            } catch (failure: Exception) {
                error(failure.message ?: failure.toString())
            } finally {
                // Runs on success, failure and cancellation alike.
                state.value = state.value.copy(busy = null, progress = null)
            }
        }
    }

    fun import(uri: Uri) {
        work("导入照片") {
            val entry = store.import(uri)
            open(entry)
        }
    }

    fun captured(photo: File, video: File?, look: Look) {
        work("保存照片") {
            // The original is stored before rendering, so a render failure still leaves the plain
            // photo saved, as the error text states.
            var entry = store.add(photo, video)
            if (look != Look.original) {
                val rendered = withContext(Dispatchers.Default) {
                    // Both a thrown exception and a null result from capturedRendered end in the
                    // same error.
                    runCatching { capturedRendered(photo, this@CameraViewModel, look) }.getOrNull()
                        ?: throw IllegalStateException("原片已保存，但专业成片渲染失败")
                }
                try {
                    entry = store.edit(entry, rendered)
                } finally {
                    // The rendered bitmap is recycled even when store.edit throws.
                    rendered.recycle()
                }
            }
            // autoSave counts as on until the user has stored a value for it.
            if (preferences.getBoolean("autoSave", true)) store.saveToGallery(entry)
            state.value = state.value.copy(message = "已保存照片")
        }
    }

    fun favorite(entry: PhotoEntry? = selected) {
        // The default reads selected at call time; with no photo the call does nothing.
        entry ?: return
        viewModelScope.launch {
            runCatching { store.toggleFavorite(entry.id) }
                .onFailure { error(it.message ?: "无法收藏") }
        }
    }

    fun delete() {
        val entry = selected ?: return
        work("移除照片") {
            store.delete(entry)
            // A new state without a selection returns to the photo list.
            state.value = StudioState(page = Page.PHOTOS)
        }
    }

    fun save(video: Boolean = false) {
        val entry = selected ?: return
        work("保存到相册") {
            store.saveToGallery(entry, video)
            state.value = state.value.copy(
                message = if (video) "视频已保存到系统相册" else "已保存到系统相册"
            )
        }
    }

    fun beginEdit() {
        val entry = selected ?: return
        work("读取照片") {
            val preview = withContext(Dispatchers.IO) {
                runCatching { beginEditBitmap(this@CameraViewModel, entry) }.getOrNull()
                    ?: throw IllegalStateException("照片无法读取")
            }
            // base and result start as the same bitmap; updateRecipe always renders from base, so
            // edits never stack on an earlier preview.
            state.value = state.value.copy(
                page = Page.EDITOR,
                base = preview,
                result = preview,
                editTitle = "风格",
                recipe = Adjustments(),
                compare = false,
                message = null,
                // A photo kept as PNG, such as a cut-out subject, is saved with its alpha again.
                transparent = store.file(entry.current).extension == "png"
            )
        }
    }

    fun updateRecipe(recipe: Adjustments) {
        // The recipe is stored before the base check, so the controls keep the new values even
        // when there is no base to render.
        state.value = state.value.copy(recipe = recipe, rendering = true)
        val base = state.value.base ?: return
        renderJob?.cancel()
        renderJob = viewModelScope.launch {
            try {
                // Each call cancels the previous job, so while a slider keeps moving faster than
                // every 120 ms, no render starts.
                delay(120)
                val preview = withContext(Dispatchers.Default) {
                    processor.render(base, recipe)
                }
                // Checks for cancellation after the render, so a preview that has been replaced by
                // a newer recipe is never published.
                ensureActive()
                state.value = state.value.copy(result = preview, rendering = false)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                state.value = state.value.copy(
                    error = error.message ?: "无法应用风格",
                    rendering = false
                )
            }
        }
    }

    fun tool(name: String) {
        val entry = selected ?: return
        tool(name, entry)
    }

    fun applyEdit() {
        // Saving is refused while a preview render is still pending.
        if (state.value.rendering) return
        val entry = selected ?: return
        val rendered = state.value.result ?: return
        work("保存修改") {
            // Waits for any render still running; after that the result in state may be newer than
            // the bitmap captured above.
            renderJob?.join()
            val preview = state.value.result ?: rendered
            val saved = store.edit(entry, preview, state.value.transparent)
            if (preferences.getBoolean("autoSave", true)) store.saveToGallery(saved)
            state.value = StudioState(
                page = Page.PHOTO,
                selected = saved.id,
                message = "已另存，原片保留",
                compare = true
            )
        }
    }

    fun recognize() {
        val entry = selected ?: return
        // A second call with regions already shown clears them instead of recognizing again.
        if (state.value.textRegions.isNotEmpty()) {
            state.value = state.value.copy(textRegions = emptyList(), textSize = null)
            return
        }
        work("识别文字") {
            val bitmap = withContext(Dispatchers.IO) {
                runCatching { recognizeBitmap(this@CameraViewModel, entry) }.getOrNull()
                    ?: throw IllegalStateException("照片无法读取")
            }
            try {
                val regions = intelligence.text(bitmap)
                if (regions.isEmpty()) throw IllegalStateException("没有识别到清晰文字")
                state.value = state.value.copy(
                    textRegions = regions,
                    textSize = bitmap.width to bitmap.height,
                    compare = false
                )
            } finally {
                bitmap.recycle()
            }
        }
    }

    fun toggleCompare() {
        state.value = state.value.copy(
            compare = !state.value.compare,
            textRegions = emptyList(),
            textSize = null
        )
    }

    fun buildLive(motion: LiveMotion, layers: List<SoundLayer>, keepOriginal: Boolean) {
        val entry = selected ?: return
        work("生成 Live") {
            val files = mutableListOf<File>()
            // Once the movie is attached, a later failure must not delete it
            var attached = false
            try {
                val visual = store.temporary("mp4")
                files += visual
                withContext(Dispatchers.Default) { buildLive(motion, entry, this@CameraViewModel, visual) }
                // The plain visual movie is used only with no sound layers and either a motion
                // other than SOURCE or keepOriginal set; for example, SOURCE with no layers and
                // keepOriginal false still goes through the sound pass.
                val movie = if (layers.isEmpty() && (motion != LiveMotion.SOURCE || keepOriginal)) visual else {
                    // The busy label changes for the sound pass and progress jumps to 0.85.
                    state.value = state.value.copy(
                        busy = "合成声音",
                        progress = .85f
                    )
                    val output = store.temporary("mp4")
                    files += output
                    withContext(Dispatchers.Default) {
                        buildLiveResult(this@CameraViewModel, visual, layers, keepOriginal, motion, output)
                    }
                    output
                }
                val saved = store.attachLive(entry, movie)
                attached = true
                // Every temporary file except the attached movie is removed, for example the
                // visual file after a sound pass.
                files.filter { it != movie }.forEach { it.delete() }
                state.value = StudioState(
                    page = Page.PHOTO,
                    selected = saved.id,
                    message = "Live 已生成，按住照片播放"
                )
            } catch (error: Throwable) {
                // Before attaching, all temporary files are deleted; after it, the attached movie
                // is kept.
                if (!attached) files.forEach { it.delete() }
                throw error
            }
        }
    }

    override fun onCleared() {
        // The camera is closed before the base class clears the view model.
        camera.close()
        super.onCleared()
    }
}
