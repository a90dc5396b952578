/*
 * Draws the app's Compose screens: the photo library grid, the single-photo viewer with live-clip
 * playback and its menu, the style editor, the Live composer and settings. Each screen renders
 * from the CameraViewModel, its StudioState and the chosen PhotoEntry, and sends every user action
 * back as a view-model call such as navigate, tool, save or buildLive. Short-lived UI state (open
 * menus, dialogs, playback flags, slider choice) lives in remembered MutableState that the screen
 * owns and hands to small action helpers, which close the menu or dialog before calling the model.
 * Slow work is kept off the main thread: photo details are read on Dispatchers.IO, and sharing and
 * license loading run in coroutines tied to the screen.
 */
package com.c2345.lightcamera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.exifinterface.media.ExifInterface
import kotlin.math.roundToInt
import android.content.Context
import android.graphics.SurfaceTexture
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.AutoFixHigh
import androidx.compose.material.icons.outlined.Compare
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.MotionPhotosOn
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.VolumeOff
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Library grid with an All/Favorites filter. It shows an empty-state prompt when the filtered list
 * is empty, and the import button appears only in the All view, because an empty favorites list is
 * not solved by importing.
 */
@Composable
fun LibraryScreen(
    vm: CameraViewModel,
    photos: List<PhotoEntry>,
    onImport: () -> Unit,
) {
    // The filter resets to All whenever this screen leaves composition, because the flag is held
    // with remember rather than saved.
    var favoritesOnly by remember { mutableStateOf(false) }
    Column(
        Modifier
            .fillMaxSize()
            .navigationBarsPadding(),
    ) {
        WorkspaceHeader("照片", { vm.navigate(Page.CAMERA) }) {
            QuietButton(Icons.Outlined.AddPhotoAlternate, "导入照片", onImport)
            QuietButton(Icons.Outlined.Settings, "设置", { vm.navigate(Page.SETTINGS) })
        }
        Row(
            Modifier.padding(horizontal = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            FilterChip(
                selected = !favoritesOnly,
                onClick = { favoritesOnly = false },
                label = { Text("全部") },
            )
            FilterChip(
                selected = favoritesOnly,
                onClick = { favoritesOnly = true },
                label = { Text("收藏") },
            )
        }
        // Keeps every photo when favoritesOnly is false. Otherwise it keeps only entries whose
        // favorite flag is set, so the list order from the caller is preserved.
        val displayed = photos.filter { !favoritesOnly || it.favorite }
        if (displayed.isEmpty()) {
            Box(Modifier.weight(1f).fillMaxWidth(), Alignment.Center) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Icon(
                        Icons.Outlined.PhotoLibrary,
                        null,
                        Modifier.size(38.dp),
                        tint = MaterialTheme.colorScheme.secondary,
                    )
                    Text(if (favoritesOnly) "还没有收藏的照片" else "从一张照片开始", fontSize = 17.sp)
                    if (!favoritesOnly) {
                        OutlinedButton(onClick = onImport) { Text("导入图片") }
                    }
                }
            }
        } else {
            // Adaptive cells fit as many columns as possible, each at least 110 dp wide. For
            // example, a grid about 360 dp wide minus the 3 dp padding and gaps fits three columns
            // (3 × 110 + 2 × 3 = 336).
            LazyVerticalGrid(
                columns = GridCells.Adaptive(110.dp),
                contentPadding = PaddingValues(3.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // Items are keyed by photo id, so a cell keeps its remembered bitmap when entries
                // are added, removed or refiltered around it.
                items(displayed, key = { it.id }) { photo ->
                    val index = displayed.indexOfFirst { it.id == photo.id }
                    Card(
                        Modifier
                            .aspectRatio(0.78f)
                            .combinedClickable(
                                onClick = { vm.open(displayed[index]) },
                                onLongClick = {
                                    vm.favorite(photo)
                                    vm.state.value = vm.state.value.copy(message = if (photo.favorite) "已取消收藏" else "已收藏")
                                },
                            ),
                        shape = RectangleShape,
                    ) {
                        // The thumbnail is drawn only once rememberPhoto yields a bitmap. Until
                        // then, or after a decode error reported through vm.error, the card stays
                        // blank.
                        rememberPhoto(vm.store.file(photo.current), 512, vm::error)?.let {
                            Image(it.asImageBitmap(), photo.current, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Single-photo viewer. It shows the current image, swaps to the original while compare is on, and
 * plays the live clip while the canvas asks for it. It also offers the overflow menu, the tool row
 * and the delete and details dialogs.
 */
@Composable
fun PhotoScreen(
    vm: CameraViewModel,
    ui: StudioState,
    entry: PhotoEntry?
) {
    // Returning before any remember means no local state is created while no entry is selected.
    if (entry == null) return
    val bitmap = rememberPhoto(vm.store.file(entry.current)) { vm.error(it) }
    // The original file is decoded only while compare mode is on, so normal viewing holds one
    // bitmap.
    val original = if (ui.compare) rememberPhoto(vm.store.file(entry.original)) { vm.error(it) } else null
    val controls = remember { mutableStateOf(false) }
    var smart by remember { mutableStateOf(false) }
    // playing and frameReady are keyed on entry.live, so moving to a photo with a different clip
    // starts from a stopped, not-ready state.
    var playing by remember(entry.live) { mutableStateOf(false) }
    var frameReady by remember(entry.live) { mutableStateOf(false) }
    var muted by remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val info = remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Almost every action is disabled while ui.busy is non-null, which means a tool or export job
    // is running.
    val ready = ui.busy == null
    // Give up on the live clip when no frame shows within five seconds.
    LaunchedEffect(playing) {
        // The effect restarts on every change of playing. Stopping clears frameReady so the next
        // press waits for a fresh first frame, and releasing within five seconds cancels the
        // pending timeout.
        if (!playing) {
            frameReady = false
            return@LaunchedEffect
        }
        delay(5_000)
        if (!frameReady) {
            playing = false
            vm.error("动态片段未能开始播放，请重试")
        }
    }
    Column(
        Modifier.fillMaxSize().navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The title is the entry's creation time shown as month and day in the Chinese pattern, so
        // a photo created on 5 March reads "3月5日".
        WorkspaceHeader(
            SimpleDateFormat("M月d日", Locale.CHINA).format(Date(entry.created)),
            { vm.navigate(Page.PHOTOS) }
        ) {
            // Compare is offered only when a rendered version exists to set against the original.
            if (entry.rendered != null) {
                QuietButton(Icons.Outlined.Compare, "对比", vm::toggleCompare, ready)
            }
            Box {
                QuietButton(Icons.Outlined.MoreHoriz, "更多", { controls.value = true }, ready)
                DropdownMenu(controls.value, { controls.value = false }) {
                    PhotoScreenMenu(vm, entry, scope, context, controls, info, confirmDelete)
                }
            }
        }
        Box(
            Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // The player is composed only while playing, so releasing the hold disposes it. The
            // bitmap is required because its width-to-height ratio sizes the video: a 4000 × 3000
            // still gives 1.333.
            if (playing && entry.live != null && bitmap != null) {
                val source = vm.store.file(entry.live)
                val ratio = bitmap.width.toFloat() / bitmap.height.toFloat()
                LivePlayback(
                    source,
                    muted,
                    ratio,
                    { frameReady = true },
                    {
                        playing = false
                        vm.error(it)
                    }
                )
            }
            // The still stays composed on top of the video and only turns transparent once a frame
            // is ready. This avoids a blank gap before the first frame, and the canvas that drives
            // playing through its callback stays in place.
            val showingStill = !playing || !frameReady
            PhotoCanvas(
                bitmap,
                Modifier.fillMaxSize().graphicsLayer(alpha = if (showingStill) 1f else 0f),
                original,
                ui.compare,
                ui.busy,
                ui.progress,
                ui.textRegions,
                ui.textSize,
                if (entry.live != null && !ui.compare && ready) {
                    { enabled: Boolean -> playing = enabled }
                } else {
                    // Passing null withholds the playback callback, so press-and-hold does nothing
                    // without a clip, in compare mode or while busy.
                    null
                }
            )
            // The LIVE badge and mute toggle overlay the top edge only for entries with a clip and
            // outside compare mode.
            if (entry.live != null && !ui.compare) {
                Row(
                    Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(horizontal = 12.dp),
                    Arrangement.SpaceBetween,
                    Alignment.CenterVertically
                ) {
                    SmallLabel(
                        when {
                            // The badge tracks the two flags: playing with a frame shown, playing
                            // but still waiting for the first frame, or idle.
                            playing && frameReady -> "LIVE · 播放中"
                            playing -> "LIVE · 准备播放"
                            else -> "LIVE · 按住播放"
                        }
                    )
                    QuietButton(
                        if (muted) Icons.Outlined.VolumeOff else Icons.Outlined.VolumeUp,
                        if (muted) "开启声音" else "静音",
                        { muted = !muted }
                    )
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 7.dp),
            Arrangement.SpaceEvenly,
            Alignment.Top
        ) {
            ToolButton("风格", Icons.Outlined.Tune, { vm.beginEdit() }, ready)
            ToolButton("增强", Icons.Outlined.AutoAwesome, { vm.tool("自然增强") }, ready)
            ToolButton("Live", Icons.Outlined.MotionPhotosOn, { vm.navigate(Page.LIVE) }, ready)
            ToolButton("选字", Icons.Outlined.TextFields, { vm.recognize() }, ready)
            Box {
                ToolButton("智能", Icons.Outlined.AutoFixHigh, { smart = true }, ready)
                DropdownMenu(smart, { smart = false }) {
                    // The menu item's text is passed to vm.tool unchanged, so the tool is picked
                    // by this exact string.
                    listOf("人像精调", "自动构图", "提取主体", "自然降噪", "分析照片").forEach { action ->
                        DropdownMenuItem(
                            text = { Text(action) },
                            onClick = {
                                smart = false
                                vm.tool(action)
                            }
                        )
                    }
                }
            }
        }
        // The cancel button appears only while a job runs and stops it through vm.cancel.
        if (ui.busy != null) {
            TextButton(onClick = vm::cancel, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text("取消处理")
            }
        }
    }
    // Confirming deletion hides the dialog and then deletes. The dialog text states that the saved
    // copy and edit history go while the original and the LIVE clip stay.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            confirmButton = {
                TextButton(
                    onClick = { deleteAction(vm, confirmDelete) }
                ) {
                    Text("删除")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete.value = false }) {
                    Text("取消")
                }
            },
            title = { Text("删除这片存片？") },
            text = { Text("存片和编辑记录都会移除。原图和 LIVE 片段保留。") }
        )
    }
    // Details are read from the current file, so they describe the edited image when one exists.
    if (info.value) {
        PhotoInfo(
            vm.store.file(entry.current),
            entry,
            { info.value = false }
        )
    }
}

/**
 * Editor with a before/after canvas. In the style mode it adds a look strip and one slider that
 * edits whichever of intensity, exposure, warmth or saturation is selected. Save is enabled only
 * when a result exists and nothing is running or rendering.
 */
@Composable
fun EditorScreen(vm: CameraViewModel, ui: StudioState) {
    // The adjustment currently edited by the slider in the style panel.
    val selected = remember { mutableStateOf("强度") }; Column(Modifier.fillMaxSize().navigationBarsPadding()) { WorkspaceHeader(ui.editTitle, { vm.navigate(Page.PHOTO) }) { QuietButton(Icons.Outlined.Compare, "对比", vm::toggleCompare, ui.busy == null); TextButton(onClick = vm::applyEdit, enabled = ui.result != null && ui.busy == null && !ui.rendering, modifier = Modifier.testTag("保存修改")) { Text("保存", fontWeight = FontWeight.SemiBold) } }
        // When no job is running but a re-render is in progress, the canvas gets the "调整中" label
        // as its busy text, so slider changes show progress too.
        PhotoCanvas(ui.result, Modifier.weight(1f), ui.base, ui.compare, ui.busy ?: if (ui.rendering) "调整中" else null, ui.progress)
        // The look strip renders thumbnails from ui.base and writes the chosen look into the
        // recipe. The four labels below only change which field the slider shows.
        if (ui.editTitle == "风格") Column(Modifier.heightIn(max = 280.dp).verticalScroll(rememberScrollState())) { StyleStrip(ui.base, ui.recipe.look, vm.processor) { onLookSelected(vm, ui, it) }; Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) { listOf("强度", "曝光", "冷暖", "饱和").forEach { s -> TextButton(onClick = { selected.value = s }) { Text(s, fontWeight = if (selected.value == s) FontWeight.SemiBold else FontWeight.Normal) } } }
            // Each field has its own slider range: exposure −2..2, warmth −1..1, intensity 0..1,
            // saturation 0..2. The readout uses two decimals in the default locale, so 0.5 shows
            // as "0.50".
            val value = when (selected.value) { "强度" -> ui.recipe.intensity; "曝光" -> ui.recipe.exposure; "冷暖" -> ui.recipe.warmth; else -> ui.recipe.saturation }; Row(Modifier.padding(horizontal = 24.dp), verticalAlignment = Alignment.CenterVertically) { Slider(value = value, onValueChange = { onSliderChange(vm, ui, selected, it) }, modifier = Modifier.weight(1f), enabled = ui.busy == null, valueRange = when (selected.value) { "曝光" -> -2f..2f; "冷暖" -> -1f..1f; "强度" -> 0f..1f; else -> 0f..2f }); Text(String.format("%.2f", value), Modifier.width(52.dp).padding(start = 10.dp), fontSize = 12.sp) } }
        else Text("左右拖动查看差异 · 双指放大检查细节", Modifier.align(Alignment.CenterHorizontally).padding(18.dp), color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp); if (ui.busy != null) { TextButton(vm::cancel, modifier = Modifier.align(Alignment.CenterHorizontally)) { Text("取消生成") } } } }

// 选择滤镜后写回配方
private fun onLookSelected(model: CameraViewModel, state: StudioState, look: Look) {
    // A copy of the recipe is made from the state seen at this composition, and only the look
    // field is replaced.
    model.updateRecipe(state.recipe.copy(look = look))
}

// 点击选项即切换为当前选中项
private fun onOptionClick(label: String, selected: MutableState<String>) {
    selected.value = label
}

// 选项标签（选中时高亮）
@Composable
private fun RowScope.editorOptionLabel(label: String, selected: MutableState<String>) {
    val active = selectedValue(selected) == label
    Text(
        text = label, fontSize = 12.sp,
        color = LocalContentColor.current.copy(alpha = if (active) 1f else 0.5f)
    )
}

// 滑杆数值按当前选项写入对应参数，其余选项写入最后一项
private fun onSliderChange(model: CameraViewModel, state: StudioState, selected: MutableState<String>, value: Float) {
    // Labels are matched as exact strings, so any label not listed here, including a misspelled
    // one, writes to saturation.
    when (selectedValue(selected)) {
        "曝光" -> model.updateRecipe(state.recipe.copy(exposure = value))
        "强度" -> model.updateRecipe(state.recipe.copy(intensity = value))
        "冷暖" -> model.updateRecipe(state.recipe.copy(warmth = value))
        else -> model.updateRecipe(state.recipe.copy(saturation = value))
    }
}

private fun selectedValue(state: MutableState<String>): String = state.value

// Live composer: motion choice, ambient sound layers with their levels and the
// keep-original-audio switch; nothing is shown without an entry.
@Composable
fun LiveScreen(model: CameraViewModel, state: StudioState, entry: PhotoEntry?) {
    // The screen draws nothing when no entry is selected. The early return runs before any
    // remember, so no local state is created for that case.
    val item = entry ?: return
    val bitmap = rememberPhoto(model.store.file(item.current), onError = model::error)
    // Motion and sound layers are keyed on the entry id and reset when another photo is opened.
    // The default motion is the recorded clip when the entry has one, otherwise parallax.
    var motion by remember(item.id) { mutableStateOf(if (item.live != null) LiveMotion.SOURCE else LiveMotion.PARALLAX) }
    var layers by remember(item.id) { mutableStateOf(emptyList<SoundLayer>()) }
    // keepOriginal is not keyed on the entry, so its value carries over between photos while this
    // screen stays composed.
    var keepOriginal by remember { mutableStateOf(true) }
    // The source-clip motion is hidden only when the entry has neither a live clip nor an original
    // live clip. Every other motion is always listed.
    val motions = LiveMotion.entries.filterNot { it == LiveMotion.SOURCE && item.originalLive == null && item.live == null }
    val enabled = state.busy == null

    Column(Modifier.fillMaxSize().navigationBarsPadding()) {
        WorkspaceHeader("Live 合成", { model.navigate(Page.PHOTO) }) {
            Button({
                // Layers go out in selection order, each with its level.
                model.buildLive(motion, layers, keepOriginal)
            }, enabled = enabled) { Text("合成") }
        }
        PhotoCanvas(
            bitmap,
            Modifier.weight(1f),
            busy = state.busy,
            progress = state.progress,
        )
        Column(Modifier.heightIn(max = 330.dp).verticalScroll(rememberScrollState()).padding(bottom = 10.dp)) {
            LazyRow(contentPadding = PaddingValues(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(motions) { value ->
                    FilterChip(motion == value, { motion = value }, { Text(value.title) }, enabled = enabled)
                }
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("环境声音", Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.Medium)
                // The counter reflects the three-layer limit enforced by the chip handler below.
                Text("${layers.size} / 3", color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp)
            }
            LazyRow(contentPadding = PaddingValues(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                items(ambientSounds) { sound ->
                    val checked = layers.any { it.id == sound.id }
                    FilterChip(checked, {
                            // Tapping a selected chip removes that sound by id. Tapping an
                            // unselected one appends it only while fewer than three are chosen, so
                            // with three picked a fourth tap does nothing.
                            if (checked) {
                                layers = layers.filterNot { it.id == sound.id }
                            } else if (layers.size < 3) {
                                layers = layers + sound
                            }
                        }, { Text(sound.title) }, enabled = enabled)
                }
            }
            // One level slider per chosen layer, using Slider's default 0..1 range. A change
            // replaces only the layer with the matching id and keeps list order.
            layers.forEach { layer ->
                Row(Modifier.padding(horizontal = 22.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(layer.title, Modifier.width(84.dp), fontSize = 12.sp)
                    Slider(
                        layer.level,
                        { value -> layers = layers.map { if (it.id == layer.id) it.copy(level = value) else it } },
                        enabled = enabled,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            // The keep-original-audio switch appears only for the source-clip motion, but its
            // current value is passed to buildLive whichever motion is chosen.
            if (motion == LiveMotion.SOURCE) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 22.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("保留片段原声", Modifier.weight(1f), fontSize = 13.sp)
                    Switch(keepOriginal, { keepOriginal = it }, enabled = enabled, colors = greenSwitchColors())
                }
            }
            Text(
                if (motion == LiveMotion.SOURCE) "使用已拍摄的动态片段" else "由照片在本机合成轻微运动，原片保留",
                Modifier.padding(horizontal = 22.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.secondary,
                fontSize = 12.sp,
            )
            // Cancel is offered whenever a job is running, which is the same condition that
            // disables the controls.
            if (!enabled) TextButton(model::cancel, Modifier.align(Alignment.CenterHorizontally)) { Text("取消") }
        }
    }
}

@Composable
private fun LiveButton(
    model: CameraViewModel,
    liveMotion: MutableState<LiveMotion>,
    liveSound: MutableState<List<SoundLayer>>,
    enabled: Boolean,
    keepOriginal: MutableState<Boolean>
) {
    TextButton(
        onClick = remember(model, liveMotion, liveSound) {
            { model.buildLive(liveMotion.value, liveSound.value, keepOriginal.value) }
        },
        modifier = Modifier.testTag("生成Live"),
        enabled = enabled,
    ) { Text("生成 Live") }
}

/**
 * Plays a video file in a looping TextureView sized to the photo's aspect ratio. onReady fires
 * when the player is prepared, and onError receives a message for setup or playback failures.
 */
@Composable
private fun LivePlayback(
    file: File,
    muted: Boolean,
    ratio: Float,
    onReady: () -> Unit,
    onError: (String) -> Unit,
) {
    // 预览严格绑定当前生成文件，避免页面重组时重复准备播放器。
    val player = remember(file) { MediaPlayer() }
    // Listeners registered once on the player read these holders, so they always call the latest
    // callbacks passed in rather than those from the first composition.
    val currentError = rememberUpdatedState(onError)
    val currentReady = rememberUpdatedState(onReady)
    val prepared = remember(player) { mutableStateOf(false) }
    // Disposal runs when the player changes (a new file) or playback leaves composition. It stops
    // if needed, resets and releases, wrapped in runCatching because these calls can throw in some
    // player states.
    DisposableEffect(player) {
        onDispose {
            prepared.value = false
            runCatching {
                if (player.isPlaying) player.stop()
                player.reset()
                player.release()
            }
        }
    }
    // Volume is reapplied whenever muted flips. Both channels go to 0 when muted and 1 otherwise.
    LaunchedEffect(player, muted) {
        player.setVolume(if (muted) 0f else 1f, if (muted) 0f else 1f)
    }
    BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // 预览区比目标比例更宽时按高度铺满，否则按宽度铺满。
        val previewFill =
            if (maxWidth / maxHeight > ratio) Modifier.fillMaxHeight() else Modifier.fillMaxWidth()
        AndroidView(
            factory = { viewContext ->
                TextureView(viewContext).apply {
                    tag = "live-preview"
                    surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                        // The player is configured only once the surface exists, because
                        // setSurface needs it. Any exception during setup is reported through the
                        // error callback instead of crashing.
                        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                            runCatching {
                                player.setDataSource(file.absolutePath)
                                player.setAudioAttributes(
                                    AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                                        .setUsage(AudioAttributes.USAGE_MEDIA)
                                        .build()
                                )
                                player.setSurface(Surface(surface))
                                // Ready is signalled before start, so the still can fade out as
                                // playback begins. Looping keeps the clip repeating for as long as
                                // the hold lasts.
                                player.setOnPreparedListener {
                                    prepared.value = true
                                    currentReady.value()
                                    player.isLooping = true
                                    it.start()
                                }
                                player.setOnErrorListener { _, what, extra ->
                                    // 底层返回数字错误码，转成面向用户的失败原因。
                                    currentError.value("静音 Live 预览失败（错误 $what/$extra）")
                                    // Returning true marks the error as handled, so MediaPlayer
                                    // does not go on to call a completion listener.
                                    true
                                }
                                player.prepareAsync()
                            }.onFailure { currentError.value("无法读取生成的静音 Live，请重新生成") }
                        }

                        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = Unit
                        // Returning true lets the TextureView release its SurfaceTexture itself
                        // once it is destroyed.
                        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true
                        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
                    }
                }
            },
            modifier = previewFill.aspectRatio(ratio),
        )
    }
}

/**
 * Switch colours shared by the settings and Live screens: a white thumb on a green track with no
 * border when checked. Unchecked colours stay at the Material defaults.
 */
@Composable
fun greenSwitchColors(): SwitchColors = SwitchDefaults.colors(
    checkedThumbColor = Color.White,
    checkedTrackColor = Color(0xFF34B76C),
    checkedBorderColor = Color.Transparent,
)

@Composable
fun SettingsScreen(vm: CameraViewModel) {
    val context = LocalContext.current
    // The switch starts from the stored preference, defaulting to true. Each toggle updates the
    // local state and persists with apply, which writes asynchronously.
    var autoSave by remember { mutableStateOf(vm.preferences.getBoolean("autoSave", true)) }
    // License text shown in the dialog; null while the dialog is closed
    val licenseState = remember { mutableStateOf<String?>(null) }
    // The delegate reads and writes the same holder that is passed to onLicenseClicked, so loaded
    // text opens the dialog and setting it to null closes it.
    var showLicense by licenseState
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().navigationBarsPadding()) {
        WorkspaceHeader("设置", { vm.navigate(Page.PHOTOS) })
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
            Row(Modifier.fillMaxWidth().padding(vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("自动保存到系统相册", fontSize = 15.sp)
                    Text("拍摄和保存修改时", color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp)
                }
                Switch(
                    autoSave,
                    { autoSave = it; vm.preferences.edit().putBoolean("autoSave", it).apply() },
                    colors = greenSwitchColors(),
                )
            }
            HorizontalDivider()
            SettingRow("外观", "跟随系统", {})
            Spacer(Modifier.height(28.dp))
            Row(Modifier.padding(vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Image(painterResource(R.drawable.brand_icon), null, Modifier.size(52.dp))
                Column { Text("轻相机", fontWeight = FontWeight.SemiBold, fontSize = 20.sp); Text("Android 0.1.0 (1)", color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp) }
            }
            // Each row hands its path segment to onOpenWebsiteClicked.
            listOf("官方网站" to "", "关于我们" to "about/", "联系我们" to "contact/", "使用条款" to "terms/", "隐私政策" to "privacy/").forEach { (title, path) ->
                SettingRow(title, "↗") { onOpenWebsiteClicked(this, context, path, vm) }
            }
            // License text is loaded in the screen's coroutine scope, so leaving the screen
            // cancels a load still in progress.
            SettingRow("第三方许可", "›") { onLicenseClicked(scope, context, licenseState) }
        }
    }
    if (showLicense != null) {
        AlertDialog(
            onDismissRequest = { showLicense = null },
            confirmButton = { TextButton({ showLicense = null }) { Text("关闭") } },
            title = { Text("第三方许可") },
            text = { SelectionContainer { Text(showLicense!!, Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState()), fontSize = 12.sp) } },
        )
    }
}

@Composable
private fun SettingRow(title: String, detail: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 18.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, modifier = Modifier.weight(1f), fontSize = 15.sp)
        Text(detail, color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp)
    }
}

private fun autoSaveValue(s: MutableState<Boolean>): Boolean = s.value

private fun setAutoSave(s: MutableState<Boolean>, value: Boolean) { s.value = value }

private fun settingsTextValue(s: MutableState<String>): String = s.value

private fun setSettingsText(s: MutableState<String>, value: String) { s.value = value }

private fun onAutoSaveToggled(model: CameraViewModel, state: MutableState<Boolean>, value: Boolean) {
    setAutoSave(state, value)
    model.preferences.edit().putBoolean("autoSave", value).apply()
}

// Reports an error when no app can open the link.
private fun onOpenWebsiteClicked(owner: ColumnScope, context: Context, path: String, model: CameraViewModel) {
    // Any failure from openWebsite is reported as the no-browser message.
    runCatching { openWebsite(context, path) }.onFailure { model.error("没有可打开网页的浏览器") }
}

private fun onLicenseClicked(scope: CoroutineScope, context: Context, license: MutableState<String?>) {
    // The coroutine hands the state holder to loadNoticeInto. The dialog opens once that holder is
    // set to non-null text.
    scope.launch { loadNoticeInto(context, license) }
}

private fun photoInfoText(s: State<String>): String = s.value

private fun setEditorText(s: MutableState<String>, value: String) { s.value = value }

fun setLiveMotion(s: MutableState<LiveMotion>, value: LiveMotion) { s.value = value }

fun setSoundLayers(s: MutableState<List<SoundLayer>>, value: List<SoundLayer>) { s.value = value }

fun livePlaybackCallback(s: State<(String) -> Unit>): (String) -> Unit = s.value

fun livePlaybackAction(s: State<() -> Unit>): () -> Unit = s.value

// ── 状态读写（MutableState 标志的读写工具）──
private fun isMenuExpanded(state: MutableState<Boolean>): Boolean = state.value
private fun setMenuExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isToolPickerShown(state: MutableState<Boolean>): Boolean = state.value
private fun setToolPickerShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isPanelVisible(state: MutableState<Boolean>): Boolean = state.value
private fun setPanelVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlag13(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag14(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlag16(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag17(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isDeleteConfirmShown(state: MutableState<Boolean>): Boolean = state.value
private fun setDeleteConfirmShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isInfoVisible(state: MutableState<Boolean>): Boolean = state.value
private fun setInfoVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Composable
private fun ColumnScope.PhotoScreenMenu(
    model: CameraViewModel,
    entry: PhotoEntry,
    scope: CoroutineScope,
    context: Context,
    menuExpanded: MutableState<Boolean>,
    infoVisible: MutableState<Boolean>,
    deleteConfirm: MutableState<Boolean>
) {
    DropdownMenuItem(
        text = { Text(if (entry.favorite) "取消收藏" else "收藏") },
        onClick = { favoriteAction(model, menuExpanded) },
        leadingIcon = { Icon(Icons.Default.Favorite, null) }
    )
    DropdownMenuItem(
        text = { Text("保存到相册") },
        onClick = { saveAction(model, menuExpanded) },
        leadingIcon = { Icon(Icons.Default.Check, null) }
    )
    // Saving the motion photo is offered only when the entry has a live clip.
    if (entry.live != null) {
        DropdownMenuItem(
            text = { Text("保存动态照片") },
            onClick = { saveVideoAction(model, menuExpanded) }
        )
    }
    DropdownMenuItem(
        text = { Text("导出 / 提交") },
        onClick = { exportAction(scope, menuExpanded, model, entry, context) },
        leadingIcon = { Icon(Icons.Default.Share, null) }
    )
    DropdownMenuItem(
        text = { Text("照片详情") },
        onClick = {
            setMenuExpanded(menuExpanded, false)
            setInfoVisible(infoVisible, true)
        },
        leadingIcon = { Icon(Icons.Default.Info, null) }
    )
    DropdownMenuItem(
        text = { Text("删除") },
        onClick = {
            setMenuExpanded(menuExpanded, false)
            setDeleteConfirmShown(deleteConfirm, true)
        },
        leadingIcon = { Icon(Icons.Default.Delete, null) }
    )
}

// 收藏
private fun favoriteAction(model: CameraViewModel, expanded: MutableState<Boolean>) {
    // Favorite is called without an entry argument here, unlike the library's long-press, which
    // passes the photo.
    setMenuExpanded(expanded, false); model.favorite()
}

// 保存到相册
private fun saveAction(model: CameraViewModel, expanded: MutableState<Boolean>) {
    setMenuExpanded(expanded, false); model.save()
}

// 保存实况照片
private fun saveVideoAction(model: CameraViewModel, expanded: MutableState<Boolean>) {
    // Passing true to save selects the motion-photo variant offered by the menu.
    setMenuExpanded(expanded, false); model.save(true)
}

// 导出 / 提交
private fun exportAction(
    scope: CoroutineScope,
    expanded: MutableState<Boolean>,
    model: CameraViewModel,
    entry: PhotoEntry,
    context: Context
) {
    // The menu closes first, then sharing runs in a coroutine so the click handler returns at
    // once.
    setMenuExpanded(expanded, false)
    scope.launch { sharePhoto(model, entry, context) }
}



// 关闭对应面板，并把错误交给 model 处理
private fun errorAction(
    model: CameraViewModel,
    visible: MutableState<Boolean>,
    msg: String
) {
    setPanelVisible(visible, false); model.error(msg)
}

// 关闭工具选择并切换到所选工具
private fun toolAction(
    model: CameraViewModel,
    name: String,
    showToolPicker: MutableState<Boolean>
) {
    setToolPickerShown(showToolPicker, false)
    model.tool(name)
}

// 删除照片
private fun deleteAction(model: CameraViewModel, deleteConfirm: MutableState<Boolean>) {
    // The confirmation flag is cleared before delete runs, so the dialog closes whatever delete
    // does.
    setDeleteConfirmShown(deleteConfirm, false); model.delete()
}


// 照片详情弹窗：在 IO 线程读取详情文本
@Composable
private fun PhotoInfo(file: File, entry: PhotoEntry, onDismiss: () -> Unit) {
    // The placeholder text shows until the IO read finishes. The read is keyed only on file, so a
    // changed entry with the same file is not re-read.
    val text by produceState(initialValue = "读取中", key1 = file) {
        value = withContext(Dispatchers.IO) { photoDetailsText(file, entry) }
    }
    AlertDialog(
        onDismissRequest = onDismiss, confirmButton = { TextButton(onDismiss) { Text("好") } },
        title = { Text("照片详情") },
        text = {
            SelectionContainer { Text(
            text, fontSize = 14.sp,
            lineHeight = 23.sp
        ) } }
    )
}

// 风格条：每种风格一个缩略图，点击即选中
@Composable
fun StyleStrip(sample: Bitmap?, look: Look, processor: PhotoProcessor, onSelect: (Look) -> Unit) {
    // One thumbnail per Look entry, in declaration order. The item equal to the current look is
    // passed as selected, and the sample bitmap may be null.
    LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        items(Look.entries) { item -> StyleStripItem(item, item == look, sample, processor, LookSelector(onSelect, item)) }
    }
}

// 照片详情：文件名、像素尺寸、文件大小、拍摄时间，有则加上相机与曝光，以及是否带 Live
fun photoDetailsText(file: File, entry: PhotoEntry): String {
    // Unreadable EXIF gives null, and every EXIF-derived field below then falls back or is
    // omitted.
    val exif = runCatching { ExifInterface(file) }.getOrNull()
    // Decoding bounds only reads the image header without allocating pixels. If the file cannot be
    // decoded, outWidth and outHeight stay at -1.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(file.path, it) }
    val taken = exif?.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
        ?: SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(Date(entry.created))
    val camera = listOfNotNull(exif?.getAttribute(ExifInterface.TAG_MAKE), exif?.getAttribute(ExifInterface.TAG_MODEL)).joinToString(" ")
    val exposure = listOfNotNull(
        exif?.getAttribute(ExifInterface.TAG_F_NUMBER)?.let { "f/$it" },
        exif?.getAttribute(ExifInterface.TAG_EXPOSURE_TIME)?.toDoubleOrNull()?.let { if (it < 1) "1/${(1 / it).roundToInt()} s" else "$it s" },
        exif?.getAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY)?.let { "ISO $it" },
    ).joinToString(" · ")
    return buildString {
        appendLine("文件：${file.name}")
        appendLine("尺寸：${bounds.outWidth} × ${bounds.outHeight}")
        // Bytes are converted to KB with one decimal in the default locale, so 245760 bytes shows
        // as 240.0 KB.
        appendLine("大小：%.1f KB".format(file.length() / 1024.0))
        appendLine("拍摄时间：$taken")
        if (camera.isNotBlank()) appendLine("相机：$camera")
        if (exposure.isNotBlank()) appendLine("曝光：$exposure")
        // The last line uses append rather than appendLine, so the text ends without a trailing
        // newline.
        append("Live：${if (entry.live != null) "有动态片段" else "无"}")
    }
}
