package com.c2345.lightcamera

import android.graphics.SurfaceTexture
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File

@Composable
private fun LiveButton(
    model: CameraViewModel,
    liveMotion: MutableState<LiveMotion>,
    liveSound: MutableState<List<SoundLayer>>,
    enabled: Boolean,
    busy: MutableState<Boolean>
) {
    TextButton(
        onClick = remember(model, liveMotion, liveSound) {
            { model.buildLive(liveMotion.value, liveSound.value, busy.value) }
        },
        modifier = Modifier.testTag("生成Live"),
        enabled = enabled,
    ) { Text("生成 Live") }
}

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
    // Listeners are registered once in the view factory, so they read these holders to reach the
    // latest callbacks without recreating the player.
    val currentError = rememberUpdatedState(onError)
    val currentReady = rememberUpdatedState(onReady)
    val prepared = remember(player) { mutableStateOf(false) }
    // Runs when the file changes (new player) or the preview leaves composition. The calls are
    // wrapped because the player may be in a state that rejects them.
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
    // Keyed on player as well, so a new player gets the current mute setting.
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
                        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                            runCatching {
                                // The data source must be set before prepareAsync, and it is set
                                // only once a surface exists to draw to.
                                player.setDataSource(file.absolutePath)
                                player.setAudioAttributes(
                                    AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                                        .setUsage(AudioAttributes.USAGE_MEDIA)
                                        .build()
                                )
                                player.setSurface(Surface(surface))
                                player.setOnPreparedListener {
                                    prepared.value = true
                                    currentReady.value()
                                    player.isLooping = true
                                    it.start()
                                }
                                player.setOnErrorListener { _, what, extra ->
                                    // 底层返回数字错误码，转成面向用户的失败原因。
                                    currentError.value("静音 Live 预览失败（错误 $what/$extra）")
                                    // Returning true marks the error handled, so no completion
                                    // callback follows.
                                    true
                                }
                                player.prepareAsync()
                            }.onFailure { currentError.value("无法读取生成的静音 Live，请重新生成") }
                        }

                        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = Unit
                        // Returning true lets the view release the texture. The player itself is
                        // released in onDispose.
                        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true
                        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
                    }
                }
            },
            modifier = previewFill.aspectRatio(ratio),
        )
    }
}

@Composable
fun greenSwitchColors(): SwitchColors = SwitchDefaults.colors(
    checkedThumbColor = Color.White,
    checkedTrackColor = Color(0xFF34B76C),
    checkedBorderColor = Color.Transparent,
)
