/*
 * Draws one clickable style tile for a horizontal strip: a 76dp-wide column holding a square
 * thumbnail and one or two caption lines. The thumbnail state comes from produceState, which calls
 * renderThumbnail with the sample bitmap, processor and look. Until that state holds a bitmap, a
 * camera icon fills the box. The isActive flag only changes the border.
 */
package com.c2345.lightcamera

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun StyleStripItem(
    item: Look,
    isActive: Boolean,
    sample: Bitmap?,
    processor: PhotoProcessor?,
    onClick: () -> Unit,
) {
    // 缩略图：按样片和风格异步生成，生成前显示相机图标
    val preview by produceState<Bitmap?>(null, sample, item) {
        // The producer restarts when sample or item changes. With a null processor nothing is
        // rendered, so the tile keeps the icon.
        if (processor != null) renderThumbnail(sample, processor, item)
    }
    // The test tag is built from item.name, not from the displayed label.
    Column(
        modifier = Modifier
            .width(76.dp)
            .clickable(onClick = onClick)
            .testTag("风格-${item.name}"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The inactive border is both zero width and transparent, so only the selected tile shows
        // an outline.
        val borderColor = if (isActive) LocalContentColor.current else Color.Transparent
        // Modifier order matters here. The border is drawn on the full 72dp square with 6dp
        // corners. Then the 3dp padding insets the clip and the gray background, leaving a 66dp
        // area with 4dp corners inside the outline.
        Box(
            modifier = Modifier
                .size(72.dp)
                .border(if (isActive) 2.dp else 0.dp, borderColor, RoundedCornerShape(6.dp))
                .padding(3.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(Color.Gray.copy(alpha = 0.2f)),
            contentAlignment = Alignment.Center,
        ) {
            if (preview != null) {
                // The !! is needed because a delegated property cannot be smart-cast after the
                // null check.
                Image(
                    bitmap = preview!!.asImageBitmap(),
                    contentDescription = item.label,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Icon(Icons.Outlined.CameraAlt, null)
            }
        }
        Spacer(Modifier.height(4.dp))
        // 两行标题：品牌名 + 描述；无品牌时单行显示描述
        val brandName = item.brand
        // A blank brand gives a single 11sp line with the title. Otherwise the brand is shown at
        // 11sp and the title follows at 10sp with 65% alpha.
        Text(if (brandName.isBlank()) item.title else brandName, fontSize = 11.sp, maxLines = 1)
        if (brandName.isNotBlank()) {
            Text(
                item.title,
                fontSize = 10.sp,
                color = LocalContentColor.current.copy(alpha = 0.65f),
                maxLines = 1,
            )
        }
    }
}
