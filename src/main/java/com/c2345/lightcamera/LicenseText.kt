/*
 * Concatenates bundled notice and model text files from assets into one string behind a fixed
 * heading.
 */
package com.c2345.lightcamera

import android.content.Context

fun loadLicenseText(context: Context): String {
    val sb = StringBuilder()
    sb.appendLine("轻相机 Android · 第三方资源")
    sb.appendLine()
    for (dir in listOf("notices", "models")) {
        val files = context.assets.list(dir).orEmpty()
            .filter { it.endsWith(".txt") || it.endsWith(".md") || it.contains("LICENSE", true) }
        for (name in files) {
            sb.append("\n—— $name ——\n")
            sb.append(context.assets.open("$dir/$name").bufferedReader().use { it.readText() })
            sb.appendLine()
        }
    }
    return sb.toString()
}
