/*
 * Motion effects: ordinal picks the shader mode, depth means a depth map is required.
 */
package com.c2345.lightcamera

enum class LiveMotion(val title: String, val depth: Boolean = false) { PARALLAX("空间视差", true), ORBIT("轻微环绕", true), PUSH("缓慢推进"), HANDHELD("自然手持"), FOCUS("柔和合焦", true), SOURCE("原始片段") }
