package com.c2345.lightcamera

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LibraryScreen(
    vm: CameraViewModel,
    photos: List<PhotoEntry>,
    onImport: () -> Unit,
) {
    // This filter lives only in this composition, not in the view model.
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
        val displayed = photos.filter { !favoritesOnly || it.favorite }
        if (displayed.isEmpty()) {
            // The weight takes the height left under the header and chips, so the empty state
            // centres in that space.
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
                    // Importing cannot add favorites, so the import button is offered only in the
                    // full view.
                    if (!favoritesOnly) {
                        OutlinedButton(onClick = onImport) { Text("导入图片") }
                    }
                }
            }
        } else {
            // Column count is however many 110dp cells fit. On a 360dp width, 354dp remains after
            // padding, and (354 + 3) / (110 + 3) gives 3 columns.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(110.dp),
                contentPadding = PaddingValues(3.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // Keys must be unique per grid, so two entries sharing an id would break the grid.
                // The index is a position in the filtered list, so the viewer opens with only the
                // photos currently shown.
                items(displayed, key = { it.id }) { photo ->
                    val index = displayed.indexOfFirst { it.id == photo.id }
                    // The message reads photo.favorite as captured for this item before the
                    // toggle, so a photo that was a favorite reports it was removed.
                    Card(
                        Modifier
                            .aspectRatio(0.78f)
                            .combinedClickable(
                                onClick = { vm.openViewer(displayed, index) },
                                onLongClick = {
                                    vm.toggleFavorite(photo.id)
                                    vm.message = if (photo.favorite) "已取消收藏" else "已收藏"
                                },
                            ),
                        shape = RectangleShape,
                    ) {
                        CameraPhoto(photo.bitmap, Modifier.fillMaxSize(), contentDescription = photo.title)
                    }
                }
            }
        }
    }
}
