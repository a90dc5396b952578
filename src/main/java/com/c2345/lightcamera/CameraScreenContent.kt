/*
 * Holds two RowScope composable lambdas, kept as values, that each draw a fixed Chinese label in
 * white text.
 */
package com.c2345.lightcamera

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val retryButtonContent: @Composable RowScope.() -> Unit = { Text("重试", color = Color.White) }

internal val pickFromAlbumButtonContent: @Composable RowScope.() -> Unit = {
    Text("从相册选择照片", color = Color.White)
}
