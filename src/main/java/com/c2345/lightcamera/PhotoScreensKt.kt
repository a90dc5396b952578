package com.c2345.lightcamera

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ── 状态读写（MutableState 标志的读写工具）──
private fun readFlag4(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag5(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlag7(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag8(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlag10(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag11(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlag13(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag14(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlag16(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag17(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlag19(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag20(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlag22(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag23(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Composable
private fun ColumnScope.PhotoScreenMenu(
    model: CameraViewModel,
    entry: PhotoEntry,
    scope: CoroutineScope,
    context: Context,
    favoriteMenuExpanded: MutableState<Boolean>,
    infoVisible: MutableState<Boolean>,
    deleteConfirm: MutableState<Boolean>
) {
    DropdownMenuItem(
        text = { Text(if (entry.favorite) "取消收藏" else "收藏") },
        onClick = { favoriteAction(model, favoriteMenuExpanded) },
        leadingIcon = { Icon(Icons.Default.Favorite, null) }
    )
    DropdownMenuItem(
        text = { Text("保存到相册") },
        onClick = { saveAction(model, favoriteMenuExpanded) },
        leadingIcon = { Icon(Icons.Default.Check, null) }
    )
    // This item appears only when the entry has a live part.
    if (entry.live != null) {
        DropdownMenuItem(
            text = { Text("保存动态照片") },
            onClick = { saveForceAction(model, favoriteMenuExpanded) }
        )
    }
    DropdownMenuItem(
        text = { Text("导出 / 提交") },
        onClick = { exportAction(scope, favoriteMenuExpanded, model, entry, context) },
        leadingIcon = { Icon(Icons.Default.Share, null) }
    )
    // The menu is closed before the details flag is set, so the dialog never opens while the menu
    // is still shown.
    DropdownMenuItem(
        text = { Text("照片详情") },
        onClick = {
            writeFlag5(favoriteMenuExpanded, false)
            writeFlag23(infoVisible, true)
        },
        leadingIcon = { Icon(Icons.Default.Info, null) }
    )
    // Deletion waits for the confirm dialog. Here the flag is only raised; the actual delete
    // happens in deleteAction.
    DropdownMenuItem(
        text = { Text("删除") },
        onClick = {
            writeFlag5(favoriteMenuExpanded, false)
            writeFlag20(deleteConfirm, true)
        },
        leadingIcon = { Icon(Icons.Default.Delete, null) }
    )
}

// 收藏
private fun favoriteAction(model: CameraViewModel, expanded: MutableState<Boolean>) {
    writeFlag5(expanded, false); model.favorite()
}

// 保存到相册
private fun saveAction(model: CameraViewModel, expanded: MutableState<Boolean>) {
    writeFlag5(expanded, false); model.save()
}

// 保存实况照片
private fun saveForceAction(model: CameraViewModel, expanded: MutableState<Boolean>) {
    // Passing true is what separates this from the plain save item above.
    writeFlag5(expanded, false); model.save(true)
}

// 导出 / 提交
private fun exportAction(
    scope: CoroutineScope,
    expanded: MutableState<Boolean>,
    model: CameraViewModel,
    entry: PhotoEntry,
    context: Context
) {
    writeFlag5(expanded, false)
    // Export runs as a coroutine in the caller's scope after the menu has closed. If that scope is
    // cancelled, the export is cancelled with it.
    scope.launch { photoExport(model, entry, context) }
}



// 关闭对应面板，并把错误交给 model 处理
private fun errorAction(
    model: CameraViewModel,
    visible: MutableState<Boolean>,
    msg: String
) {
    // The panel is hidden first, then the message is handed to the model.
    writeFlag11(visible, false); model.error(msg)
}

// 关闭工具选择并切换到所选工具
private fun toolAction(
    model: CameraViewModel,
    name: String,
    showToolPicker: MutableState<Boolean>
) {
    writeFlag8(showToolPicker, false)
    model.tool(name)
}

// 删除照片
private fun deleteAction(model: CameraViewModel, deleteConfirm: MutableState<Boolean>) {
    // The confirm flag is cleared before model.delete(), so the dialog is already dismissed when
    // the entry goes away.
    writeFlag20(deleteConfirm, false); model.delete()
}


// 照片详情弹窗：在 IO 线程读取详情文本
@Composable
private fun PhotoInfo(file: java.io.File, entry: PhotoEntry, onDismiss: () -> Unit) {
    // Keyed on file, so a different file restarts the read. The dialog shows the placeholder until
    // the IO result arrives, and the read is cancelled if the dialog leaves composition first.
    val text by produceState(initialValue = "读取中", key1 = file) {
        // The details are built on the IO dispatcher so the file read does not block the UI
        // thread.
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
