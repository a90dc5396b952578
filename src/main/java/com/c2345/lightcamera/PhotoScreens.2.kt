package com.c2345.lightcamera

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.AutoFixHigh
import androidx.compose.material.icons.outlined.Compare
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.MotionPhotosOn
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.VolumeOff
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun PhotoScreen(
    vm: CameraViewModel,
    ui: StudioState,
    entry: PhotoEntry?
) {
    // A null entry draws nothing; returning before any remember keeps this call's state slots
    // unchanged whenever an entry is present.
    if (entry == null) return
    val bitmap = rememberPhoto(vm.store.file(entry.current)) { vm.error(it) }
    // The original is decoded only in compare mode, so a second full bitmap is held only while it
    // is needed.
    val original = if (ui.compare) rememberPhoto(vm.store.file(entry.original)) { vm.error(it) } else null
    var controls by remember { mutableStateOf(false) }
    var smart by remember { mutableStateOf(false) }
    // Keyed on entry.live so switching to a photo with a different clip starts stopped and waits
    // for a fresh first frame.
    var playing by remember(entry.live) { mutableStateOf(false) }
    var frameReady by remember(entry.live) { mutableStateOf(false) }
    var muted by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var info by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // No job in progress; every editing and menu action is disabled while one runs.
    val ready = ui.busy == null
    // Give up on the live clip when no frame shows within five seconds.
    LaunchedEffect(playing) {
        // Clearing frameReady on stop makes the next start wait for its own first frame instead of
        // reusing the last one.
        if (!playing) {
            frameReady = false
            return@LaunchedEffect
        }
        // This effect restarts whenever playing changes, so stopping before the five seconds are
        // up cancels the wait.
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
        WorkspaceHeader(
            SimpleDateFormat("M月d日", Locale.CHINA).format(Date(entry.created)),
            { vm.navigate(Page.PHOTOS) }
        ) {
            if (entry.rendered != null) {
                QuietButton(Icons.Outlined.Compare, "对比", { vm.beginEdit() }, ready)
            }
            Box {
                QuietButton(Icons.Outlined.MoreHoriz, "更多", { controls = true }, ready)
                DropdownMenu(controls, { controls = false }) {
                    DropdownMenuItem(
                        text = { Text("另存为") },
                        onClick = {
                            controls = false
                            vm.saveAsProject(entry, context)
                        }
                    )
                    // Without a rendered result there is nothing to copy.
                    DropdownMenuItem(
                        text = { Text("保存副本") },
                        enabled = entry.rendered != null,
                        onClick = {
                            controls = false
                            vm.exportCopy(entry, context)
                        }
                    )
                    HorizontalDivider()
                    DropdownMenuItem(
                        text = { Text("系统分享") },
                        onClick = {
                            controls = false
                            scope.launch { share(context, entry, vm.store) }
                        }
                    )
                    HorizontalDivider()
                    DropdownMenuItem(
                        text = { Text("查看信息") },
                        onClick = {
                            controls = false
                            info = true
                        }
                    )
                    // Deletion goes through the confirmation dialog rather than acting directly.
                    DropdownMenuItem(
                        text = { Text("移到回收站") },
                        onClick = {
                            controls = false
                            confirmDelete = true
                        }
                    )
                }
            }
        }
        Box(
            Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // The clip needs the decoded still to size itself: a 4000×3000 photo gives a ratio of
            // about 1.33.
            if (playing && entry.live != null && bitmap != null) {
                val source = vm.store.file(entry.live)
                val ratio = bitmap.width.toFloat() / bitmap.height.toFloat()
                LivePlayback(
                    source,
                    muted,
                    ratio,
                    { frameReady = true },
                    {
                        // Any playback error drops back to the still and reports the message.
                        playing = false
                        vm.error(it)
                    }
                )
            }
            // The still stays opaque until the clip shows a frame, so a slow start never leaves a
            // blank area. It is hidden with alpha rather than removed, so the canvas stays
            // composed with its hold callback.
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
                    null
                }
            )
            if (entry.live != null && !ui.compare) {
                Row(
                    Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(horizontal = 12.dp),
                    Arrangement.SpaceBetween,
                    Alignment.CenterVertically
                ) {
                    SmallLabel(
                        when {
                            // The label shows three states: held with a frame shown, held but
                            // still waiting, or not held.
                            playing && frameReady -> "LIVE · 播放中"
                            playing -> "LIVE · 准备播放"
                            else -> "LIVE · 按住播放"
                        }
                    )
                    // Muting is left enabled even while a job runs, since it touches only local
                    // playback state.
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
        // Cancel appears only while a job is running.
        if (ui.busy != null) {
            TextButton(onClick = vm::cancel, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text("取消处理")
            }
        }
    }
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmDelete = false
                        vm.deleteActive()
                    }
                ) {
                    Text("删除")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) {
                    Text("取消")
                }
            },
            title = { Text("删除这片存片？") },
            text = { Text("存片和编辑记录都会移除。原图和 LIVE 片段保留。") }
        )
    }
    if (info) {
        PhotoInfo(
            vm.store.file(entry.current),
            entry,
            { info = false }
        )
    }
}
