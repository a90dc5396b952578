/*
 * Keeps composable lambdas as values: one shows the root LightCameraApp, and the rest draw fixed
 * Chinese labels. The RowScope receivers suit slots such as a Button's content, and the plain ones
 * suit title or message slots. Apart from the arrows label, these labels keep the default content
 * color.
 */
package com.c2345.lightcamera

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val mainActivityContent: @Composable () -> Unit = { LightCameraApp() }

internal val gotItButtonContent: @Composable RowScope.() -> Unit = { Text("知道了") }

internal val failedMessageContent: @Composable () -> Unit = { Text("未能完成") }

internal val doneButtonContent: @Composable RowScope.() -> Unit = { Text("完成") }

internal val photoAnalysisTitleContent: @Composable () -> Unit = { Text("照片分析") }

/**
 * Draws nothing, for a slot that needs a RowScope lambda but has no content to show.
 */
internal val emptyRowScopeContent: @Composable RowScope.() -> Unit = {}

/**
 * Unlike the other labels, it sets its own padding, black color and 14 sp size.
 */
internal val arrowsLabelContent: @Composable () -> Unit = {
    Text("‹ ›", modifier = Modifier.padding(horizontal = 7.dp, vertical = 5.dp), color = Color.Black, fontSize = 14.sp)
}

internal val copyButtonContent: @Composable RowScope.() -> Unit = { Text("复制") }

internal val closeButtonContent: @Composable RowScope.() -> Unit = { Text("关闭") }

internal val photoTextTitleContent: @Composable () -> Unit = { Text("照片文字") }
