/*
 * Reads the license text on the IO dispatcher, then stores it into the given Compose state.
 */
package com.c2345.lightcamera

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadNoticeInto(context: Context, state: MutableState<String?>) {
    val text = withContext(Dispatchers.IO) { loadLicenseText(context) }
    state.value = text
}
